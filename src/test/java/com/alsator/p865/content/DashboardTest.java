/*
 * Checks, in one pass, the screens reached from the Profile tab. The test first adds a session so
 * that the agenda has an entry. It then checks each part of the dashboard: the rendered QR code,
 * the agenda and contacts tabs, the achievements screen, and the profile.
 */
package com.alsator.p865.content;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.alsator.p865.AppRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The dashboard behind the Profile tab: the user's QR code, the agenda tab, the contacts tab, the
 * achievements entry and the profile behind the user's header.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class DashboardTest {

	private AppRun app;

	@Before
	public void start() throws Exception {
		app = new AppRun();
		app.loginAs("anna@example.com", "anna123");
	}

	@After
	public void close() {
		app.close();
	}

	@Test
	public void dashboardShowsCodeAgendaContactsAchievementsAndProfile() throws Exception {
		app.tap("Programme");
		app.tap("Opening keynote");
		// Adding the keynote here is what makes it appear under My Sessions later.
		app.tap("Add to My Sessions");

		app.tap("Profile");
		assertTrue(app.shows("My Event"));
		assertTrue(app.shows("Anna Arnold"));
		// The code tab is the one selected when the dashboard opens.
		assertTrue(app.texts("My Code").get(0).isSelected());
		ImageView code = (ImageView) Screen.button(app, "_viewImageQRCode");
		// A non-null bitmap shows that the QR code was drawn.
		assertNotNull(((BitmapDrawable) code.getDrawable()).getBitmap());
		app.screenshot("dashboard-code");

		app.tap("My Sessions");
		assertTrue(app.shows("Opening keynote"));
		app.tap("Contacts");
		assertTrue(app.texts("Contacts").get(0).isSelected());

		// The icon has no text, so it is found by the template field that holds it.
		app.tap(Screen.button(app, "_buttonArchievements"));
		assertTrue(app.shows("Achievements"));
		assertTrue(app.shows("Leaderboard"));
		// Back from achievements returns to the dashboard, where the user's name is tapped.
		app.activity.onBackPressed();
		app.idle();

		app.tap("Anna Arnold");
		assertTrue(app.shows("Log Out"));
	}
}
