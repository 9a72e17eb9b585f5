/*
 * Shows a long legal text, as returned by wizardBaseTermsPrivacyGetContent, as a column of HTML
 * labels, one per paragraph separated by a blank line, and sizes the content view to their total
 * height. The tab bar is rebuilt with an agree button that runs the wizard's next command and a
 * disagree button that runs its skip command. Subclasses supply the text, for example by reading
 * an asset file through wizardBaseTermsPrivacyGetTextFromFile.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerWizardBase;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ContainerWizardBaseTermsPrivacyTemplate extends ContainerBaseTemplate {

    private CustomButton _buttonAgree;
    private CustomButton _buttonDisagree;

    public ContainerWizardBaseTermsPrivacyTemplate(ContainerBase container, Context context) {
        super(container, context);
    }

    @Override
    protected void buttonClicked(View view) {
        super.buttonClicked(view);

        // Casts the container held by the base to ContainerWizardBase, so this template needs a
        // wizard container.
        if(view == _buttonAgree) {
            ((ContainerWizardBase)_container).getCommandNext().execute(null);
        }
        else if(view == _buttonDisagree) {
            ((ContainerWizardBase)_container).getCommandSkip().execute(null);
        }
    }

    @Override
    protected void loadView() {
        super.loadView();

        String allText = wizardBaseTermsPrivacyGetContent();
        // Tabs are stripped, then paragraphs are split on an empty line: a text of A, a blank
        // line, then B yields labels A and B, while an empty text yields a single empty label.
        allText = allText.replaceAll("\t", "");
        String[] parts = allText.split("\n\n");

        int y = 0;
        for(String part: parts) {
            y += Styles.marginDefault();
            TextView textView = baseTemplateCreateLabelHTML(_viewContent, part);

            CustomView.Rect rect = CustomView.Rect.fromLayoutParams(textView.getLayoutParams());
            // Each paragraph sits one margin below the previous one's bottom; the first starts one
            // margin from the top.
            rect.origin.y = y;
            textView.setLayoutParams(rect.toLayoutParams());

            y = rect.bottom();
        }

        CustomView.Rect rect = _viewContent.getFrame();
        rect.size.height = y;
        _viewContent.setFrame(rect);
    }

    protected String wizardBaseTermsPrivacyGetContent() {
        return null;
    }

    protected String wizardBaseTermsPrivacyGetTextFromFile(String filePath) {
        StringBuilder builder = new StringBuilder();

        BufferedReader reader = null;
        try {
            // The path is relative to the app's assets, and the file is decoded as UTF-8.
            reader = new BufferedReader(new InputStreamReader(getContext().getAssets().open(filePath), "UTF-8"));

            String mLine = reader.readLine();
            while (mLine != null) {
                // readLine drops line endings, so a newline is put back after every line; this
                // keeps blank lines as the double newline that loadView splits on.
                builder.append(mLine + "\n");
                mLine = reader.readLine();
            }
        } catch (IOException e) {
            // Return whatever was read so far
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }

        return builder.toString();
    }

    @Override
    protected boolean baseTemplateLoadsBarTab() {
        return true;
    }

    @Override
    protected void baseTemplateLoadBarTab() {
        super.baseTemplateLoadBarTab();

        // All children the base put in the tab bar are removed first, leaving only the two buttons
        // made here.
        while(_barTab.getChildCount() > 0) {
            _barTab.removeViewAt(0);
        }

        _barTab.setBackgroundColor(Color.rgb(49, 52, 61));

        _buttonAgree = baseTemplateCreateButton(_barTab, R.string.WizardTermsPrivacyButtonAgree);
        // Right-aligned one margin from the edge: with bar width 320, button width 100 and margin
        // 8 the center x is 320 - 50 - 8 = 262.
        _buttonAgree.setCenter(new CustomView.Point(
                _barTab.getBounds().size.width - _buttonAgree.getFrame().size.width / 2 - Styles.marginDefault(),
                _barTab.getBounds().height() / 2));

        _buttonDisagree = baseTemplateCreateButton(_barTab, R.string.WizardTermsPrivacyButtonDisagree);
        _buttonDisagree.setCenter(new CustomView.Point(
                _buttonDisagree.getFrame().size.width / 2 + Styles.marginDefault(),
                _barTab.getBounds().height() / 2));

        // Only one button: center "agree" and hide "disagree"
        _buttonAgree.setCenter(new CustomView.Point(_barTab.getBounds().width() / 2, _barTab.getBounds().height() / 2));
        _buttonDisagree.setVisibility(View.GONE);
    }
}
