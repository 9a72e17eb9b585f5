/*
 * Turns the full container template into a compact, tappable preview that does not scroll.
 * loadView optionally adds a colored bar at the top and pushes the content below it. It then
 * removes the scroll view and moves the content view, and the social bar if one exists, directly
 * into this view. Subclasses lay out inside _viewContent afterwards and size the template
 * themselves. While shown, a tap runs the container's select command. Subclasses can turn off
 * selection or the bar through the two hook methods.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

public class ContainerPreviewBaseTemplate extends ContainerBaseTemplate {

	// ==================================================
	// Protected Fields (ContainerPreviewBaseTemplate)
	// ==================================================
	
	protected CustomView _viewColoredBar;
	
	// =========================================================
	// Constructor & Initializer (ContainerPreviewBaseTemplate)
	// =========================================================

    public ContainerPreviewBaseTemplate(ContainerBase containerBase, Context context) {
        super(containerBase, context);
    }

    // =============================================
    // Protected Methods (ContainerPreviewBaseTemplate)
    // =============================================

    protected boolean previewBaseTemplateCanSelect() {
		// Read in show; returning false leaves the template without a click listener, so taps do
		// nothing.
		return true;
	}
	
	/**
	 * Read in loadView to decide whether the colored bar is created and the content shifted below
	 * it.
	 */
	protected boolean previewBaseTemplateHasColoredBar() {
		return true;
	}
	
	// =============================================
	// Super Implementation (ContainerPreviewBaseTemplate)
	// =============================================
	
	@Override
	protected void buttonClicked(View button) {
		super.buttonClicked(button);
		
		// Only taps on the template itself trigger selection, and the command runs only when
		// canExecute allows it.
		if (button == this) {
			if (_container.getCommandSelect().canExecute(_container)) {
				_container.getCommandSelect().execute(_container);
			}
		}
	}

	@Override
	protected boolean baseTemplateLoadsBarNavigation() {
		return false;
	}

	@Override
	protected boolean baseTemplateLoadsBarTab() {
		return false;
	}

	@Override
	public void show() {
		super.show();

		if (previewBaseTemplateCanSelect()) {
			setOnClickListener(this);
		}
	}
	
	@Override
	public void hide() {
		super.hide();
		
		// The listener is cleared on hide whatever the hook returns.
		setOnClickListener(null);
	}
	
	@Override
	protected void loadView() {
		super.loadView();
		
		_viewContent.setBackgroundColor(Styles.colorBackgroundDefault());
		_viewContent.setPadding(0, 0, 0, 0);
		
		if (previewBaseTemplateHasColoredBar()) {
			_viewColoredBar = new CustomView(getContext());
			addView(_viewColoredBar);
			// The bar is inset one margin on each side and is marginSeparator high. For example, a
			// content width of 320 and a margin of 8 give x 8 and width 304.
			_viewColoredBar.setFrame(new CustomView.Rect(Styles.marginDefault(), 0, _viewContent.getBounds().width() - (Styles.marginDefault() * 2), Styles.marginSeparator()));
			// A preview color of 0 counts as unset and falls back to the separator color.
			_viewColoredBar.setBackgroundColor(_container.getColorPreview() != 0 ? _container.getColorPreview() : Styles.colorSeparator());
			// The content moves down by the bar's bottom so it starts just below the bar.
			_viewContent.setFrame(_viewContent.getFrame().offset(new CustomView.Point(0, _viewColoredBar.getFrame().bottom())));
		}

		// Previews are not scrollable: move the content directly into this view
		((ViewGroup)_viewScroll.getParent()).removeView(_viewScroll);
		_viewScroll = null;
		
		((ViewGroup)_viewContent.getParent()).removeView(_viewContent);
		addView(_viewContent);
		
		if (_barSocial != null) {
			// The social bar is re-added after the content, so it follows the content in this
			// view's children.
			_barSocial.removeFromSuperview();
			addView(_barSocial);
		}
	}
	
}
