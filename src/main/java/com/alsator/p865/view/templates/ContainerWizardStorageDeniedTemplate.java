/*
 * A wizard step shown for denied storage access: the storage illustration, one text paragraph, its
 * own Next label and navigation title.
 */
package com.alsator.p865.view.templates;

import android.content.Context;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;

public class ContainerWizardStorageDeniedTemplate extends ContainerWizardBaseTemplate {

    public ContainerWizardStorageDeniedTemplate(ContainerBase container, Context context) {
        super(container, context);
    }

    @Override
    protected Integer wizardBaseTemplateGetButtonTextNext() {
        return R.string.WizardStorageDeniedButtonNext;
    }

    @Override
    protected Object wizardBaseTemplateGetContextAtIndex(int index) {
        // Index 0 gives the drawable and 1 the string; null from 2 onward ends the parent's layout
        // loop after two items.
        switch(index) {
            case 0:
                return getContext().getResources().getDrawable(R.drawable.wizard_storage);

            case 1:
                return getContext().getResources().getString(R.string.WizardStorageDeniedText);

            default:
                return null;
        }
    }

    @Override
    protected void baseTemplateSetNavigationTitle() {
        if(_barNavigationLabelTitle != null)
            _barNavigationLabelTitle.setText(R.string.WizardStorageDeniedNavigationTitle);
    }
}
