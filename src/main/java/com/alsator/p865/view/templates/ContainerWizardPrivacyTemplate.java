/*
 * A terms-and-privacy step that reads its paragraphs from the privacy asset file and sets the
 * privacy navigation title, keeping the parent's tab bar with its agree button.
 */
package com.alsator.p865.view.templates;

import android.content.Context;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;

public class ContainerWizardPrivacyTemplate extends ContainerWizardBaseTermsPrivacyTemplate {

    public ContainerWizardPrivacyTemplate(ContainerBase container, Context context) {
        super(container, context);
    }

    @Override
    protected void baseTemplateSetNavigationTitle() {
        if(_barNavigationLabelTitle != null)
            _barNavigationLabelTitle.setText(R.string.WizardPrivacyNavigationTitle);
    }

    @Override
    protected String wizardBaseTermsPrivacyGetContent() {
        return wizardBaseTermsPrivacyGetTextFromFile("privacy.html");
    }
}
