/*
 * Folder template for an inbox that appends a new-chat button after the folder's children whenever
 * the container's start-chat command can run, and runs that command when the button is clicked.
 * The button is created in loadView and reaches the folder layout as an extra child through the
 * sorted-children hook, which also gives it its own margin rule.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.view.View;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.styles.Styles;

import java.util.ArrayList;

public class ContainerInboxTemplate extends ContainerFolderTemplate
{
	private CustomButton	_buttonChatNew;

	// Handle a click on one of the buttons
		@Override
	protected void buttonClicked(View button)
	{
		super.buttonClicked(button);

		if (button == _buttonChatNew)
		{
			// Goes through executeCommand rather than calling the command directly.
			executeCommand(_container.getCommandStartChat(), null);
		}
	}

	// Create the view
		@Override
	protected void loadView()
	{
		super.loadView();

		_buttonChatNew = baseViewCreateButtonWithText(R.string.InboxNewChat);
	}

	// Override to provide the sorted children
		@Override
	protected ArrayList<Object> folderTemplateGetSortedChilren()
	{
		// A new list, so appending the button leaves the folder container's own children
		// untouched.
		ArrayList<Object> children = new ArrayList<Object>();

		if (_folderContainer.getChildren() != null)
		{
			children.addAll(_folderContainer.getChildren());
		}

		// canExecute is checked each time the list is built, so the button appears or disappears
		// with the command's state.
		if (_container.getCommandStartChat().canExecute(null))
		{
			children.add(_buttonChatNew);
		}

		return children;
	}

		@Override
	protected int folderTemplateMarginBeforeChild(Object child)
	{
		// When the button is the only child, i.e. the folder has no entries, it gets the default
		// margin before it instead of the folder's usual spacing.
		if ((_children.size() == 1) && (child == _buttonChatNew))
		{
			return Styles.marginDefault();
		}

		return super.folderTemplateMarginBeforeChild(child);
	}

		@Override
	protected void baseTemplateSetNavigationTitle()
	{
		_barNavigationLabelTitle.setText(R.string.InboxNavigationTitle);
	}

	public ContainerInboxTemplate(ContainerBase container, Context context)
	{
		super(container, context);
	}
}
