/*
 * A wizard step about storage: an illustration and one text paragraph, with its own Next and Skip
 * labels and navigation title.
 */
package com.alsator.p865.view.templates;

import android.content.Context;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;

public class ContainerWizardStorageTemplate extends ContainerWizardBaseTemplate {

    public ContainerWizardStorageTemplate(ContainerBase container, Context context) {
        super(container, context);
    }

    @Override
    protected Integer wizardBaseTemplateGetButtonTextNext() {
        return R.string.WizardStorageButtonNext;
    }

    /**
     * Only changes the Skip label; the parent still adds the button only when the skip command
     * exists and can execute.
     */
    @Override
    protected Integer wizardBaseTemplateGetButtonTextSkip() {
        return R.string.WizardStorageButtonSkip;
    }

    @Override
    protected Object wizardBaseTemplateGetContextAtIndex(int index) {
        switch(index) {
            case 0:
                return getContext().getResources().getDrawable(R.drawable.wizard_storage);

            case 1:
                return getContext().getResources().getString(R.string.WizardStorageText);

            default:
                return null;
        }
    }

    @Override
    protected void baseTemplateSetNavigationTitle() {
        if(_barNavigationLabelTitle != null)
            _barNavigationLabelTitle.setText(R.string.WizardStorageNavigationTitle);
    }
}
