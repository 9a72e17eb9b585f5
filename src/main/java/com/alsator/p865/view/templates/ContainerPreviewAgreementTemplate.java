/*
 * Shows an agreement container as one horizontal row: an optional HTML label on the left, a
 * checkbox, and an optional HTML label on the right, all centered vertically, with the template's
 * height fitted to that row. The checkbox and the container's hasAgreed value stay in sync both
 * ways. Ticking the box writes to the container through onCheckedChanged, and a "hasAgreed"
 * property change from the container calls updateState, which sets the box. loadView reads the
 * container that initialize stores, and updateState needs the checkbox that loadView creates.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.alsator.p865.valueObjects.ContainerAgreement;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

import java.beans.PropertyChangeEvent;

public class ContainerPreviewAgreementTemplate extends ContainerPreviewBaseTemplate implements CompoundButton.OnCheckedChangeListener {

	// ==================================================
	// Private Fields (ContainerPreviewAgreementTemplate)
	// ==================================================

	private ContainerAgreement _agreementContainer;
	/**
	 * Created in loadView and null until then; updateState dereferences it, so updateState may
	 * only run after loadView.
	 */
	private CheckBox _checkboxAgreement;

	// =========================================================
	// Constructor & Initializer (ContainerPreviewAgreementTemplate)
	// =========================================================

    public ContainerPreviewAgreementTemplate(ContainerBase containerBase, Context context) {
        super(containerBase, context);
    }

    // =============================================
	// Protected Methods (ContainerPreviewAgreementTemplate)
	// =============================================
	
	@Override
	protected void initialize(Object object) {
		super.initialize(object);
		
		// A non-ContainerAgreement argument fails here with a ClassCastException.
		_agreementContainer = (ContainerAgreement)object;
	}
	
	@Override
	protected void updateState() {
		super.updateState();
		
		// The listener is detached while the state is set from code, so that setChecked does not
		// fire onCheckedChanged and call setHasAgreed with the value just read.
		_checkboxAgreement.setOnCheckedChangeListener(null);
		_checkboxAgreement.setChecked(_agreementContainer.getHasAgreed());
		_checkboxAgreement.setOnCheckedChangeListener(this);
	}
	
	// ================================================
	// Super Implementation (ContainerPreviewAgreementTemplate)
	// ================================================

	@Override
	public void load() {
		super.load();
		
		// Runs after base loading so the checkbox shows the container's current hasAgreed value.
		updateState();
	}
	
	@Override
	protected void loadView() {
		super.loadView();
		
		// The x cursor starts at two margins, and each placed view moves it to its right edge plus
		// one margin. For example, with a margin of 8 the cursor starts at 16, and a 100-wide left
		// label puts the checkbox at x 124.
		int previous = Styles.marginDefault() * 2;

		if (_agreementContainer.getTextLeft() != null && _agreementContainer.getTextLeft().length() > 0) {
			TextView labelLeft = baseTemplateCreateLabelHTML(_viewContent, _agreementContainer.getTextLeft());
			CustomView.Rect frameLeft = CustomView.Rect.fromLayoutParams(labelLeft.getLayoutParams());
			frameLeft.origin.x = previous;
			labelLeft.setLayoutParams(frameLeft.toLayoutParams());
			previous = frameLeft.right() + Styles.marginDefault();
		}
		
		_checkboxAgreement = new CheckBox(getContext());
		_viewContent.addView(_checkboxAgreement);
		
		_checkboxAgreement.setOnCheckedChangeListener(this);
		
		// The checkbox is measured without a width limit so it keeps its natural size.
		CustomView.Size size = customViewMeasureViewWithMaxWidth(_checkboxAgreement, Integer.MAX_VALUE);
		CustomView.Rect frameCheckbox = new CustomView.Rect();
		frameCheckbox.size = size;
		frameCheckbox.origin.x = previous;
		_checkboxAgreement.setLayoutParams(frameCheckbox.toLayoutParams());
		previous = frameCheckbox.right() + Styles.marginDefault();

		if (_agreementContainer.getTextRight() != null && _agreementContainer.getTextRight().length() > 0) {
			TextView labelRight = baseTemplateCreateLabelHTML(_viewContent, _agreementContainer.getTextRight());
			CustomView.Rect frameRight = CustomView.Rect.fromLayoutParams(labelRight.getLayoutParams());
			frameRight.origin.x = previous;
			labelRight.setLayoutParams(frameRight.toLayoutParams());
		}
		
		CustomView.Rect frame = _viewContent.getFrame();
		// The height is reset so that the max below reflects only this row's children.
		frame.size.height = 0;

		// Content height is the tallest child; all children are then centered vertically
		for (int item = 0; item < _viewContent.getChildCount(); item++) {
			frame.size.height = Math.max(frame.size.height, _viewContent.getChildAt(item).getLayoutParams().height);
		}

		for (int item = 0; item < _viewContent.getChildCount(); item++) {
			View viewItem = _viewContent.getChildAt(item);
			CustomView.Rect frameItem = CustomView.Rect.fromLayoutParams(viewItem.getLayoutParams());
			// Each child is centered in the tallest height. For example, a 48-high row and a
			// 32-high checkbox give y = 8.
			frameItem.origin.y = (frame.height() - frameItem.height()) / 2;
			viewItem.setLayoutParams(frameItem.toLayoutParams());
		}
		
		_viewContent.setFrame(frame);
		
		frame = getFrame();
		// The template ends at the content's bottom, so any offset of the content from the top is
		// included.
		frame.size.height = _viewContent.getFrame().bottom();

		setFrame(frame);
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only changes from the agreement checkbox are written back to the container.
		if (buttonView == _checkboxAgreement) {
			_agreementContainer.setHasAgreed(isChecked);
		}
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent pEvent) {
		super.propertyChange(pEvent);
		
		if (pEvent.getSource() == _agreementContainer) {
			// Only "hasAgreed" on this template's own container refreshes the checkbox; other
			// events are left to the base class.
			if (pEvent.getPropertyName().equals("hasAgreed")) {
				updateState();
			}
		}
	}
	
	@Override
	protected boolean previewBaseTemplateHasColoredBar() {
		// Without the bar, the content is not shifted down and starts at the top of the template.
		return false;
	}

}
