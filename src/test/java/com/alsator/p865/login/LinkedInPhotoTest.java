package com.alsator.p865.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import com.alsator.p865.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Import the profile photo from the business network. The sign-in service can't be reached here: the app's
 * own client opens its sign-in page, and the service's answer that the sign-in was not completed ends it without a
 * crash and without a photo.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class LinkedInPhotoTest {

	@Test
	public void importOpensTheSignInPageAndAnUnfinishedSignInLeavesTheProfile() throws Exception {
		AppRun app = new AppRun();
		app.loginAs("anna@example.com", "anna123");
		app.tap("Profile");
		app.tap("Anna Arnold");
		app.tap("Import from Business Profile");

		WebView page = AppRun.shown(app.root(), WebView.class);
		assertNotNull(page);
		Uri signIn = Uri.parse(shadowOf(page).getLastLoadedUrl());
		assertEquals("www.linkedin.com", signIn.getHost());
		assertEquals("/oauth/v2/authorization", signIn.getPath());
		// The service must send the browser back to this address, which the app then intercepts.
		assertEquals("https://linkedin/oauth", signIn.getQueryParameter("redirect_uri"));

		// The service sends the browser back to the app without a code (the user did not sign in).
		String back = "https://linkedin/oauth?error=user_cancelled_login&state=" + signIn.getQueryParameter("state");
		// True means the app handles the redirect itself instead of loading it.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, back));
		app.idle();
		assertTrue(AppRun.shown(app.root(), WebView.class) == null);
		assertTrue(app.shows("Allow messages from other attendees"));
		// No photo was imported, so there is nothing to remove.
		assertFalse(app.clickable("Remove Photo").isEnabled());
		app.close();
	}
}
