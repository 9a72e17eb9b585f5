/*
 * A wizard step about notifications: an illustration followed by one text paragraph, with its own
 * Next label and navigation title.
 */
package com.alsator.p865.view.templates;

import android.content.Context;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;

public class ContainerWizardPushTemplate extends ContainerWizardBaseTemplate {

    public ContainerWizardPushTemplate(ContainerBase container, Context context) {
        super(container, context);
    }

    @Override
    protected Integer wizardBaseTemplateGetButtonTextNext() {
        return R.string.WizardPushButtonNext;
    }

    @Override
    protected Object wizardBaseTemplateGetContextAtIndex(int index) {
        // Index 0 gives a drawable and 1 a string; null from 2 onward ends the parent's layout
        // loop after two items.
        switch(index) {
            case 0:
                return getContext().getResources().getDrawable(R.drawable.wizard_notifications);

            case 1:
                return getContext().getResources().getString(R.string.WizardPushText);

            default:
                return null;
        }
    }

    @Override
    protected void baseTemplateSetNavigationTitle() {
        if(_barNavigationLabelTitle != null)
            _barNavigationLabelTitle.setText(R.string.WizardPushNavigationTitle);
    }
}
