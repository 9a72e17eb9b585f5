/*
 * Base for dialog templates: it keeps the dialog value object passed to initialize and turns off
 * the navigation and tab bars. It dims the container with a translucent black backdrop while
 * shown, and clears the backdrop on load and hide.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Color;

import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.DialogBase;

public class DialogBaseTemplate extends ContainerBaseTemplate {
	private DialogBase _dialog;

	public DialogBaseTemplate(ContainerBase container, Context context) {
		super(container, context);
	}

	protected void initialize(Object data) {
		super.initialize(data);

		_dialog = (DialogBase)data;
	}

	@Override
	public void load() {
		super.load();

		setBackgroundColor(Color.TRANSPARENT);
	}

	@Override
	public void show() {
		super.show();
		
		// Alpha 178 of 255 gives black at roughly 70 percent opacity.
		setBackgroundColor(Color.argb(178, 0, 0, 0));
	}

	@Override
	public void hide() {
		super.hide();
		
		setBackgroundColor(Color.TRANSPARENT);
	}

	public DialogBase getDialog() {
		return _dialog;
	}

	protected boolean baseTemplateLoadsBarNavigation() {
		return false;
	}

	protected boolean baseTemplateLoadsBarTab() {
		return false;
	}

	public long getDefaultAnimationDuration() {
		return 300;
	}

	/**
	 * Empty hook; subclasses override it to start their entrance work.
	 */
	public void showCompleted(boolean animated) {
	}
}
