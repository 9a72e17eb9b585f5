package com.alsator.p865.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alsator.p865.AppRun;
import com.alsator.p865.model.Model;
import com.alsator.p865.view.controls.CustomButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Games: the stand-in server counts the demo booth's beacon (action 1011) for the "Explorer" game, a badge from the
 * first distinct beacon on, 10 points each.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class GamesTest {

	/** Logged in with nearby content on, the booth's beacon found and its dialog dismissed, then back in the app. */
	private static AppRun explorerBadgeEarned() throws Exception {
		// Bluetooth must be on before the wizard, or turning on nearby content has nothing to scan
		// with.
		AppRun app = new AppRun();
		Walk.bluetoothOn(app);
		Walk.loginWithNearbyContent(app, "anna@example.com", "anna123");
		Walk.boothBeaconInRange(app);
		// Declines the dialog the beacon opens, so that only the badge dialog can be open after
		// the return.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Walk.leaveAndReturn(app); // the action goes to the server, the results come back
		return app;
	}

	@Test
	public void aNewBadgeLeadsToTheAchievements() throws Exception {
		AppRun app = explorerBadgeEarned();
		assertTrue(app.shows("Congratulations! New badge"));
		TextView badge = app.texts("Explorer\nBronze").get(0);
		app.screenshot("games-badge");

		// the headline's dialog holds the badge button, which ends at the dialog's bottom
		View headline = app.texts("Congratulations! New badge").get(0);
		ViewGroup dialog = (ViewGroup) headline.getParent();
		// The badge button is the CustomButton whose top touches the headline's bottom. If none
		// matches, getBottom throws NullPointerException.
		View button = null;
		for (int i = 0; i < dialog.getChildCount(); i++)
			if (dialog.getChildAt(i) instanceof CustomButton && dialog.getChildAt(i).getTop() == headline.getBottom())
				button = dialog.getChildAt(i);
		assertEquals(dialog.getHeight(), button.getBottom());

		int[] at = new int[2];
		badge.getLocationInWindow(at);
		// Taps the label's centre column, one label height above its top.
		Walk.tapAt(app, at[0] + badge.getWidth() / 2f, at[1] - badge.getHeight()); // on the badge
		// The tap both closes the dialog and opens the achievements.
		assertNull(Model.getInstance().getDialog());
		assertTrue(app.shows("Achievements"));
		app.tap("Leaderboard");
		app.screenshot("games-leaderboard");
		assertTrue(app.shows("Rank 1"));
		// One distinct beacon at 10 points each.
		assertTrue(app.shows("10 points"));
		assertTrue(app.shows("Ben Baker"));
		assertTrue(app.shows("Carl Clark"));

		app.tap("Ben Baker"); // a user below, with his own rank and points
		assertTrue(app.shows("2/3")); // of the three confirmed users: Anna, Ben and the concierge
		assertTrue(app.server.state().receivedRequests().contains("RequestGames"));
		app.close();
	}

	@Test
	public void aClosedBadgeIsNotShownAgain() throws Exception {
		AppRun app = explorerBadgeEarned();
		assertTrue(app.shows("Congratulations! New badge"));
		// Closing with back must not open the achievements.
		app.activity.onBackPressed(); // closes the dialog
		app.idle();
		assertNull(Model.getInstance().getDialog());
		assertFalse(app.shows("Achievements"));

		Walk.leaveAndReturn(app); // same results again: no higher badge
		assertNull(Model.getInstance().getDialog());
		assertFalse(app.shows("Congratulations! New badge"));
		app.close();
	}
}
