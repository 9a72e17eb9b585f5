/*
 * Covers the newsletter check box shown in the content and logging out from the profile. Each test
 * starts logged in as Anna through @Before, and @After closes the app. The newsletter test taps
 * the box twice and reads the server's metadata 30 for user 1 after each tap: "1", then "0". The
 * logout test first cancels the confirmation, then accepts it, and checks that the login screen
 * shows with the local tables emptied. checkboxBeside finds a check box among a label's siblings.
 */
package com.alsator.p865.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.alsator.p865.AppRun;
import com.alsator.p865.model.Database;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Agree to the newsletter shown in the content, and log out from the profile.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AgreementAndLogoutTest {

	/**
	 * A new AppRun for each test, made in login and closed in close.
	 */
	private AppRun app;

	@Before
	public void login() throws Exception {
		app = new AppRun();
		app.loginAs("anna@example.com", "anna123");
	}

	@After
	public void close() {
		app.close();
	}

	@Test
	public void agreeingToTheNewsletterStoresAndSendsIt() {
		CheckBox agree = checkboxBeside("I would like to receive the Demo Conference newsletter.");
		assertFalse(agree.isChecked());
		app.tap(agree);
		assertTrue(agree.isChecked());
		// The value is read straight after the tap, with no save step, so the tap itself must send
		// it.
		assertEquals("1", app.server.state().metadatas(1).get(30));

		app.tap(agree);
		assertFalse(agree.isChecked());
		assertEquals("0", app.server.state().metadatas(1).get(30));
	}

	@Test
	public void logoutAfterConfirmingShowsLoginWithNoLocalData() {
		app.tap("Profile");
		app.tap("Anna Arnold");
		app.tap("Log Out");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you really want to log out?", shadowOf(dialog).getMessage().toString());

		// The negative button cancels, and the profile stays on screen.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		app.idle();
		assertTrue(app.shows("Allow messages from other attendees"));

		app.tap("Log Out");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.idle();
		assertTrue(app.field("Email or access code").isShown());
		assertFalse(app.clickable("Log In").isEnabled());
		// Logging out must clear the local project and user metadata tables.
		assertTrue(Database.getInstance().select("Projects").isEmpty());
		assertTrue(Database.getInstance().select("UsersMetadata").isEmpty());
		app.type(app.field("Email or access code"), "anna@example.com"); // the old password is not kept
		assertFalse(app.clickable("Log In").isEnabled());
	}

	/**
	 * Scrolls the label into view, then returns the first CheckBox among all of its parent's
	 * children, before or after the label. If there is none, it throws AssertionError, which fails
	 * the test with the label in the message.
	 */
	private CheckBox checkboxBeside(String text) {
		app.scrollTo(text);
		View label = app.texts(text).get(0);
		ViewGroup parent = (ViewGroup) label.getParent();
		for (int i = 0; i < parent.getChildCount(); i++)
			if (parent.getChildAt(i) instanceof CheckBox)
				return (CheckBox) parent.getChildAt(i);
		throw new AssertionError("no check box beside " + text);
	}
}
