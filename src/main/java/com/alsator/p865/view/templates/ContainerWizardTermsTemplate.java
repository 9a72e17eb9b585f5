/*
 * A terms-and-privacy step that reads its paragraphs from the terms asset file and sets the terms
 * navigation title.
 */
package com.alsator.p865.view.templates;

import android.content.Context;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;

public class ContainerWizardTermsTemplate extends ContainerWizardBaseTermsPrivacyTemplate {

    public ContainerWizardTermsTemplate(ContainerBase container, Context context) {
        super(container, context);
    }

    @Override
    protected void baseTemplateSetNavigationTitle() {
        if(_barNavigationLabelTitle != null)
            _barNavigationLabelTitle.setText(R.string.WizardTermsNavigationTitle);
    }

    /**
     * Returns false where the parent returns true, so this screen does not request the tab bar
     * that the parent fills with agree and disagree buttons.
     */
    @Override
    protected boolean baseTemplateLoadsBarTab() {
        return false;
    }

    @Override
    protected String wizardBaseTermsPrivacyGetContent() {
        return wizardBaseTermsPrivacyGetTextFromFile("terms.html");
    }
}
