/*
 * Covers the login screen: identifier and password, the synchronisation that follows a login,
 * failures from a wrong password or a stopped server, and the password reset. @Before brings each
 * test to the login screen by agreeing to the policy and granting storage, and @After closes the
 * app. Outcomes are read from the screen, from the latest toast or dialog, and from app.server's
 * recorded requests and password resets.
 */
package com.alsator.p865.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.util.List;

import com.alsator.p865.AppRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Log in with identifier and password, reset the password, the project chosen by itself and the
 * synchronisation.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class LoginTest {

	private AppRun app;

	@Before
	public void toLoginScreen() throws Exception {
		app = new AppRun();
		app.tap("Agree");
		app.tap("Allow");
		app.answerPermissions(true);
	}

	@After
	public void close() {
		app.close();
	}

	@Test
	public void loginChoosesTheOneProjectAndSynchronises() throws Exception {
		app.type(app.field("Email or access code"), "anna@example.com");
		// Log In stays disabled until both the identifier and the password are filled in.
		assertFalse(app.clickable("Log In").isEnabled());
		app.type(app.field("Password"), "anna123");
		assertTrue(app.clickable("Log In").isEnabled());

		app.tap("Log In");
		assertTrue(app.shows("Loading event data, please wait."));
		// The loading screen shows a progress counter of digits around a slash, such as "3/12".
		assertTrue(app.texts("/").stream().anyMatch(text -> text.getText().toString().matches("\\d+/\\d+")));
		app.screenshot("synchronisation");

		// Waits 4000 ms for the synchronisation to finish and the notification step to follow.
		app.idleFor(4000);
		assertTrue(app.shows("Allow notifications to get news and messages during the event."));
		// containsAll only checks that both requests arrived, not their order.
		assertTrue(app.server.state().receivedRequests().containsAll(List.of("RequestLogin", "RequestUser")));
	}

	@Test
	public void wrongPasswordShowsWrongDataAndStaysOnLogin() {
		app.type(app.field("Email or access code"), "anna@example.com");
		app.type(app.field("Password"), "wrong");
		app.tap("Log In");
		assertEquals("Wrong login or password.", ShadowToast.getTextOfLatestToast());
		// After a failed login the button is enabled again, so the user can retry.
		assertTrue(app.clickable("Log In").isEnabled());
		assertFalse(app.shows("Loading event data, please wait."));
	}

	@Test
	public void noServerShowsServerNotAvailable() {
		app.type(app.field("Email or access code"), "anna@example.com");
		app.type(app.field("Password"), "anna123");
		// The server is stopped only after the fields are filled, so the only thing that fails is
		// the login request itself.
		app.server.stop();
		app.tap("Log In");
		assertEquals("The server cannot be reached. Please try again later.", ShadowToast.getTextOfLatestToast());
		assertTrue(app.clickable("Log In").isEnabled());
	}

	@Test
	public void resetPasswordSendsTheMailAndReturnsToLogin() throws Exception {
		app.tap("Forgot your password?");
		assertTrue(app.shows("Enter your email address and we will send you a link to reset your password."));
		assertFalse(app.clickable("Reset Password").isEnabled());
		app.type(app.field("Email"), "anna@example.com");
		assertTrue(app.clickable("Reset Password").isEnabled());

		app.tap("Reset Password");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("If the address is known, we sent you an email to reset your password.",
				shadowOf(dialog).getMessage().toString());
		// Exactly one reset was asked for, with the typed address.
		assertEquals(List.of("anna@example.com"), app.server.state().passwordResets());
		// After the dialog the app is back on the login screen.
		assertTrue(app.field("Email or access code").isShown());
	}
}
