/*
 * Builds a bottom-anchored stack of full-width buttons, one per picker item in list order,
 * followed by a Cancel button, and turns taps into state changes on the list dialog. A tapped item
 * button's position in _buttons selects the item at the same index and marks the dialog saved.
 * Cancel marks it cancelled instead.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.DialogBase;
import com.alsator.p865.valueObjects.DialogPickerList;
import com.alsator.p865.valueObjects.DialogPickerListItem;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

import java.util.ArrayList;

public class DialogPickerListTemplate extends DialogBaseTemplate {
	private CustomView _viewButtons;
	/**
	 * Holds every added button, with item buttons first and Cancel last. Item buttons share their
	 * index with getItems, which buttonClicked relies on.
	 */
	private ArrayList<CustomButton> _buttons;
	private CustomButton _buttonCancel;
	private DialogPickerList _listDialog;

	public DialogPickerListTemplate(ContainerBase container, Context context) {
		super(container, context);
	}

	protected void initialize(Object data) {
		super.initialize(data);

		_listDialog = (DialogPickerList)data;
		_buttons = new ArrayList<CustomButton>();
	}

	protected void buttonClicked(View view) {
		super.buttonClicked(view);

		// Cancel is also in _buttons, so it must be checked first. Otherwise its index, one past
		// the last item, would be passed to getItems().get.
		if (view == _buttonCancel) {
			_listDialog.setState(DialogBase.StateCancelled);
		}
		else if (_buttons.contains(view)) {
			int indexItem = _buttons.indexOf(view);

			_listDialog.setSelectedItem(_listDialog.getItems().get(indexItem));
			_listDialog.setState(DialogBase.StateSaved);
		}
	}

	protected void loadView() {
		super.loadView();

		_viewButtons = new CustomView(getContext());
		addView(_viewButtons);
		// The height is 0 for now; the final height and y are set after all buttons are added.
		_viewButtons.setFrame(new CustomView.Rect(Styles.marginDefault(), 0, getBounds().width() - 2 * Styles.marginDefault(), 0));

		for (DialogPickerListItem item : _listDialog.getItems()) {
			addButtonWithTextAndIcon(item.getName(), item.getImageResIdIcon());
		}

		_buttonCancel = addButtonWithTextAndIcon(getContext().getResources().getString(R.string.Cancel), 0);
		// Moves Cancel by marginDefault minus marginSeparator, so the gap above it becomes
		// marginDefault instead of the separator.
		_buttonCancel.setFrame(_buttonCancel.getFrame().offset(new CustomView.Point(0, -Styles.marginSeparator() + Styles.marginDefault())));

		CustomView.Rect rectButtons = _viewButtons.getFrame();
		// The height reaches the Cancel button's bottom plus a bottom margin, and y then places
		// the block's bottom at the container's bottom.
		rectButtons.size.height = _buttonCancel.getFrame().bottom();
		rectButtons.size.height += Styles.marginDefault();
		rectButtons.origin.y = getBounds().height() - rectButtons.height();
		_viewButtons.setFrame(rectButtons);
	}

	private CustomButton addButtonWithTextAndIcon(String text, int iconResId) {
		CustomButton button = baseViewCreateButtonWithText(text);
		_viewButtons.addView(button);
		_buttons.add(button);
		// y uses the child count after addView, so the first button starts one step (height plus
		// separator) from the top, not at 0; with 50 px buttons and 10 px separators the tops are
		// 60, 120, 180.
		button.setFrame(new CustomView.Rect(0, _viewButtons.getChildCount() * (button.getFrame().height() + Styles.marginSeparator()), _viewButtons.getBounds().width(), button.getFrame().height()));
		button.setBackgroundColor(Styles.colorButtons());
		button.getTextLabel().setTextColor(Styles.colorBackgroundDefault());
		button.getTextLabel().setTypeface(Styles.fontDefault());
		button.getTextLabel().setPadding(Styles.marginDefault(), 0, Styles.marginDefault(), 0);
		button.getTextLabel().setSingleLine(false);
		button.getTextLabel().setGravity(Gravity.CENTER);

		// Passing 0 skips the icon, as done for Cancel.
		if (iconResId > 0) {
			button.setIconImage(iconResId);
		}

		return button;
	}
}
