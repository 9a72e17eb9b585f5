/*
 * Wizard-style login page that collects a token and a password, copies each edit into the login
 * container, and runs its login, forgot-password, privacy or terms commands.
 * wizardBaseTemplateGetContextAtIndex supplies the header image, token field, password field and
 * forgot-password button for indices 0 to 3, creating those controls, and loadView adds a privacy
 * link label, a logo and a version label beneath the next button. updateState locks input and
 * shows busy buttons while the container is authenticating, and propertyChange reruns it when
 * either authentication flag changes. load registers this template as listener of the login
 * command and unload clears that listener.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsator.p865.R;
import com.alsator.p865.commands.ICommand;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerLogin;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomTextField;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

import java.beans.PropertyChangeEvent;

import me.saket.bettermovementmethod.BetterLinkMovementMethod;

public class ContainerLoginTemplate extends ContainerWizardBaseTemplate
{
	private ContainerLogin		_loginContainer;

	/**
	 * Created in wizardBaseTemplateGetContextAtIndex; afterTextChanged compares the current field
	 * with these to pick which container value to set.
	 */
	private CustomTextField		_textFieldToken;
	private CustomTextField		_textFieldPassword;

	private CustomButton		_buttonPassword;

	private TextView            _labelPrivacy;

	// Initialize the template
		@Override
	protected void initialize(Object context)
	{
		super.initialize(context);

		_loginContainer = (ContainerLogin)context;
	}

	// Update the current state of the view
		@Override
	protected void updateState()
	{
		super.updateState();

		// Relies on the fields and the forgot-password button having been built by
		// wizardBaseTemplateGetContextAtIndex before this runs.
		_textFieldToken.setEnabled(!_loginContainer.getIsAuthenticating());
		_textFieldPassword.setEnabled(!_loginContainer.getIsAuthenticating());

		// The wizard's next button acts as the login button, enabled from the login command's
		// canExecute.
		_buttonNext.setEnabled(_loginContainer.getCommandLogin().canExecute(null));
		_buttonNext.setIsBusy(_loginContainer.getIsAuthenticating());

		_buttonPassword.setEnabled(_loginContainer.getCommandPassword().canExecute(null));
		_buttonPassword.setIsBusy(_loginContainer.getIsAuthenticating());
	}

	// Handle a click on one of the buttons
		@Override
	protected void buttonClicked(View button)
	{
		super.buttonClicked(button);

		if (button == _buttonNext)
		{
			// No canExecute check here; the button's enabled state from updateState carries that
			// condition.
			_loginContainer.getCommandLogin().execute(null);
		}
		else if (button == _buttonPassword)
		{
			_loginContainer.getCommandPassword().execute(null);
		}
	}

	// Load the template
		@Override
	public void load()
	{
		super.load();

		// Transparent bar lets the white template background set in loadView show through.
		_barNavigation.setBackgroundColor(Color.TRANSPARENT);

		// Paired with unload, which sets the listener back to null.
		_loginContainer.getCommandLogin().setListener(this);

		updateState();
	}

		@Override
	public void unload()
	{
		super.unload();

		_loginContainer.getCommandLogin().setListener(null);
	}

	// Create the content view
		@Override
	protected void loadView()
	{
		super.loadView();

		this.setBackgroundColor(Color.WHITE);

		_labelPrivacy = baseTemplateCreateLabelHTML(_viewContent, R.string.LoginPrivacy);
		// Privacy label centered horizontally, two default margins below the next button.
		CustomView.Rect frame = CustomView.Rect.fromLayoutParams(_labelPrivacy.getLayoutParams());
		frame.origin.x = (_viewContent.getBounds().width() - frame.width()) / 2;
		frame.origin.y = _buttonNext.getFrame().bottom() + Styles.marginDefault() * 2;
		_labelPrivacy.setLayoutParams(frame.toLayoutParams());

		// linkifyHtml makes the label's HTML links clickable; the link target "privacy" runs the
		// privacy command and any other target runs the terms command.
		BetterLinkMovementMethod methodMovement = BetterLinkMovementMethod.linkifyHtml(_labelPrivacy);
		methodMovement.setOnLinkClickListener(
			new BetterLinkMovementMethod.OnLinkClickListener()
			{
				@Override
				public boolean onClick(TextView textView, String url)
				{
					if (textView == _labelPrivacy)
					{
						ICommand command;

						if (url.equals("privacy"))
						{
							command = _loginContainer.getCommandPrivacy();
						}
						else
						{
							command = _loginContainer.getCommandTerms();
						}

						// A missing or non-executable command makes the click do nothing.
						if (command != null)
						{
							if (command.canExecute(null))
							{
								command.execute(null);
							}
						}

						// Clicks on this label are reported as handled even when no command ran;
						// returning false for other text views leaves them to the library's own
						// handling.
						return true;
					}

					return false;
				}
			});

		CustomButton buttonLogo = baseViewCreateButtonWithImage(R.drawable.logo_small);
		_viewContent.addView(buttonLogo);
		// Logo centered with its top two default margins below the privacy label: center y = label
		// bottom + 2 margins + half the logo height; it is made non-clickable so it only displays.
		buttonLogo.setCenter(new CustomView.Point(_viewContent.getBounds().size.width / 2, frame.bottom() + Styles.marginDefault() * 2 + buttonLogo.getFrame().size.height / 2));
		buttonLogo.setClickable(false);

		TextView labelVersion = baseTemplateCreateLabelHTML(_viewContent, R.string.LoginVersion);
		CustomView.Rect frameVersion = CustomView.Rect.fromLayoutParams(labelVersion.getLayoutParams());
		frameVersion.origin.x = (_viewContent.getBounds().width() - frameVersion.width()) / 2;
		frameVersion.origin.y = buttonLogo.getFrame().bottom() + Styles.marginDefault();
		labelVersion.setLayoutParams(frameVersion.toLayoutParams());

		// Content height ends at the version label's bottom so scrolling reaches all of it.
		frame = _viewContent.getFrame();
		frame.size.height = frameVersion.bottom();
		_viewContent.setFrame(frame);
	}

		@Override
	protected Object wizardBaseTemplateGetContextAtIndex(int index)
	{
		switch (index)
		{
			case 0:
			{
				// Header image, scaled FIT_XY like every index by
				// wizardBaseTemplateGetScalingModeAtIndex.
				return getContext().getResources().getDrawable(R.drawable.header_wizard);
			}

			case 1:
			{
				_textFieldToken = baseTemplateCreateTextField();
				_textFieldToken.setHint(R.string.LoginLoginToken);
				// Email-address text variation selects the keyboard for the token entry.
				_textFieldToken.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

				return _textFieldToken;
			}

			case 2:
			{
				_textFieldPassword = baseTemplateCreateTextField();
				_textFieldPassword.setHint(R.string.LoginLoginPassword);
				// Password variation masks the typed characters.
				_textFieldPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

				return _textFieldPassword;
			}

			case 3:
			{
				// Passes a null container; the override below places and colors the button.
				_buttonPassword = baseTemplateCreateButton(null, R.string.LoginPasswordForgot);
				return _buttonPassword;
			}
		}

		// Indices past 3 yield null.
		return null;
	}

		@Override
	protected ImageView.ScaleType wizardBaseTemplateGetScalingModeAtIndex(int index)
	{
		return ImageView.ScaleType.FIT_XY;
	}

		@Override
	protected boolean wizardBaseTemplateCustomButtonHandling()
	{
		return true;
	}

		@Override
	protected Integer wizardBaseTemplateGetButtonTextNext()
	{
		return R.string.LoginLogin;
	}

		@Override
	protected Integer wizardBaseTemplateGetButtonTextSkip()
	{
		return null;
	}

		@Override
	protected void baseTemplateSetNavigationTitle()
	{
		_barNavigationLabelTitle.setText(R.string.LoginNavigationTitle);
	}

		@Override
	protected void baseTemplateLoadBarNavigation()
	{
		super.baseTemplateLoadBarNavigation();

		_barNavigationLabelTitle.setTextColor(Styles.colorTextDefault());
	}

		@Override
	protected CustomButton baseTemplateCreateButton(ViewGroup container, int textResId)
	{
		CustomButton button = super.baseTemplateCreateButton(container, textResId);

		// Every button created through this template is centered horizontally at y 0 and gets
		// color1 text.
		button.setCenter(new CustomView.Point(_viewContent.getBounds().width() / 2, 0));

		button.getTextLabel().setTextColor(Styles.color1());

		return button;
	}

	// The text did change
		@Override
	public void afterTextChanged(Editable s)
	{
		super.afterTextChanged(s);

		// The typed text goes to the container value matching whichever field is being edited;
		// other fields change nothing here.
		if (_textFieldCurrent == _textFieldToken)
		{
			_loginContainer.setLoginName(s.toString());
		}
		else if (_textFieldCurrent == _textFieldPassword)
		{
			_loginContainer.setLoginPassword(s.toString());
		}
	}

	// A property of an object did change
	@Override
	public void propertyChange(PropertyChangeEvent event)
	{
		super.propertyChange(event);

		// Only the two authentication flags of this template's own container trigger a refresh.
		if ((event.getSource() == _loginContainer) && (event.getPropertyName().equals("isAuthenticating") || event.getPropertyName().equals("isAuthenticated")))
		{
			updateState();
		}
	}

	// Indicates whether the view can handle the keyboard by itself
	@Override
	public boolean baseViewHandlesKeyboard()
	{
		return true;
	}

	public ContainerLoginTemplate(ContainerBase container, Context context)
	{
		super(container, context);
	}
}
