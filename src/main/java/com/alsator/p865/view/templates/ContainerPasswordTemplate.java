/*
 * Password reset screen built on the wizard template, with three pages: a header image, an
 * explanatory text and an email field. Typing copies the mail into the container and refreshes the
 * Next button, which is enabled by the reset command's canExecute and runs that command when
 * pressed. While the container's isLoading flag is set, the field is disabled and the button shows
 * as busy. updateState runs again whenever that flag changes.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.widget.ImageView;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerPassword;
import com.alsator.p865.view.controls.CustomTextField;

import java.beans.PropertyChangeEvent;

public class ContainerPasswordTemplate extends ContainerWizardBaseTemplate {
    public ContainerPasswordTemplate(ContainerBase container, Context context) {
        super(container, context);
    }

    @Override
    protected void updateState() {
        super.updateState();

        // The field is locked while a request is loading, so the mail cannot change mid-request.
        _textFieldMail.setEnabled(_passwordContainer.getIsLoading() == false);
        // Queries the command with null, the same argument that buttonClicked passes to execute.
        _buttonNext.setEnabled(_passwordContainer.getCommandReset().canExecute(null));

        _buttonNext.setIsBusy(_passwordContainer.getIsLoading());
    }
    @Override
    protected  void buttonClicked(View sender) {
        super.buttonClicked(sender);

        if (sender == _buttonNext) {
            _passwordContainer.getCommandReset().execute(null);
        }
    }

    @Override
    public void load() {
        super.load();
        // Applies the initial enabled and busy states after the base load.
        this.updateState();
    }

    protected Object wizardBaseTemplateGetContextAtIndex(int iIndex) {
        // Index 0 returns the header drawable, 1 the text string and 2 the email field. Any other
        // index returns null.
        if (iIndex == 0) {
            return getContext().getResources().getDrawable(R.drawable.header_wizard);
        } else if (iIndex == 1) {
            return getContext().getResources().getString(R.string.PasswordText);
        } else if (iIndex == 2) {
            // Each call at index 2 creates a new field and stores it, so afterTextChanged compares
            // against the latest one.
            _textFieldMail = this.baseTemplateCreateTextField();
            _textFieldMail.setHint(R.string.PasswordMail);
            _textFieldMail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            return _textFieldMail;
        }
        return null;
    }
    protected ImageView.ScaleType wizardBaseTemplateGetScalingModeAtIndex(int iIndex) { return ImageView.ScaleType.FIT_XY; }
    protected Integer wizardBaseTemplateGetButtonTextNext() { return R.string.PasswordReset; }
    protected Integer wizardBaseTemplateGetButtonTextSkip() { return null; }
    protected boolean wizardBaseTemplateCustomButtonHandling() { return true; }

    @Override
    protected void baseTemplateSetNavigationTitle() {
        _barNavigationLabelTitle.setText(R.string.PasswordNavigationTitle);
    }
    @Override
    public void afterTextChanged(Editable sender) {
        super.afterTextChanged(sender);
        // Only edits in the mail field reach the container. The refresh that follows lets Next
        // track the command's canExecute.
        if (_textFieldCurrent == _textFieldMail) {
            _passwordContainer.setMail(sender.toString());
            this.updateState();
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        super.propertyChange(e);
        if (e.getSource() == _passwordContainer) {
            // Only isLoading changes from the password container trigger a refresh.
            if (e.getPropertyName().equals("isLoading")) {
                this.updateState();
            }
        }
    }

    // Inherited Observer
    @Override
    protected void initialize(Object propertyNewValue) {
        super.initialize(propertyNewValue);
        _passwordContainer = (ContainerPassword) propertyNewValue;
    }
    @Override
    public boolean baseViewHandlesKeyboard() {
        return true;
    }
    private CustomTextField _textFieldMail;
    private ContainerPassword _passwordContainer;
}
