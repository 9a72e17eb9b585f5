package com.alsator.p865.people;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsator.p865.AppRun;
import com.alsator.p865.view.controls.BadgeView;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.ObservableScrollView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import server.ServerState;

/**
 * What these runs need beyond AppRun: a user's gestures on image buttons and lists, and the other attendees' devices,
 * which send their requests to the stand-in server as the app does.
 */
final class People {

	static final String Anna = "7f3c2a10-1b2e-4c5d-8e9f-0a1b2c3d4e01", Ben = "7f3c2a10-1b2e-4c5d-8e9f-0a1b2c3d4e02";

	private People() {
	}

	/** The "+" button in the middle of the tab bar, which opens the menu. */
	static View menuButton(AppRun app) {
		View home = app.clickable("Home");
		ViewGroup bar = (ViewGroup) home.getParent();
		// Every CustomButton of Home's own class counts as a tab, so the first CustomButton of
		// another class is taken as the menu button.
		for (int i = 0; i < bar.getChildCount(); i++)
			if (bar.getChildAt(i) instanceof CustomButton && bar.getChildAt(i).getClass() != home.getClass())
				return bar.getChildAt(i);
		throw new AssertionError("no menu button");
	}

	/** The count on the Inbox tab's badge, "" while it is hidden. */
	static String inboxBadge(AppRun app) {
		ViewGroup bar = (ViewGroup) app.clickable("Home").getParent();
		for (int i = 0; i < bar.getChildCount(); i++)
			if (bar.getChildAt(i) instanceof BadgeView) {
				BadgeView badge = (BadgeView) bar.getChildAt(i);
				// A hidden badge ends this loop at once and gives "", even if it holds a TextView.
				// Only the first BadgeView in the bar is looked at.
				for (int j = 0; badge.isShown() && j < badge.getChildCount(); j++)
					if (badge.getChildAt(j) instanceof TextView)
						return ((TextView) badge.getChildAt(j)).getText().toString();
				return "";
			}
		throw new AssertionError("no inbox badge");
	}

	/** The other buttons beside the shown text (or the button showing it), in the same bar or tile. */
	static List<View> buttonsBeside(AppRun app, String text) {
		List<TextView> found = app.texts(text);
		// With several matches the last one is used. None throws IndexOutOfBoundsException.
		View view = found.get(found.size() - 1);
		// A label inside a CustomButton stands for that button, so the siblings are the button's
		// and not the label's.
		if (view.getParent() instanceof CustomButton)
			view = (View) view.getParent();
		ViewGroup parent = (ViewGroup) view.getParent();
		List<View> result = new ArrayList<>();
		for (int i = 0; i < parent.getChildCount(); i++)
			if (parent.getChildAt(i) instanceof CustomButton && parent.getChildAt(i) != view)
				result.add(parent.getChildAt(i));
		return result;
	}

	/** The image buttons of the navigation bar of the screen on top, left to right (back or bell first). */
	static List<View> navigationButtons(AppRun app) {
		// The screen on top is taken as the parent of the scroll view that AppRun.lastScroll
		// finds.
		ViewGroup screen = (ViewGroup) AppRun.lastScroll(app.root()).getParent();
		List<View> result = new ArrayList<>();
		for (int i = 0; i < screen.getChildCount(); i++) {
			View bar = screen.getChildAt(i);
			// Bars are the view groups at top 0 other than the scroll view. With no such bar the
			// list is empty.
			if (bar.getTop() == 0 && bar instanceof ViewGroup && !(bar instanceof ObservableScrollView))
				for (int j = 0; j < ((ViewGroup) bar).getChildCount(); j++)
					if (((ViewGroup) bar).getChildAt(j) instanceof CustomButton)
						result.add(((ViewGroup) bar).getChildAt(j));
		}
		// Children are sorted by their left edge, because the child order need not match the order
		// on screen.
		result.sort(Comparator.comparingInt(View::getLeft));
		return result;
	}

	/** The text field in the navigation bar of the screen on top (the search). */
	static android.widget.EditText searchField(AppRun app) {
		// This needs at least one navigation button, and the field must share that button's
		// parent.
		ViewGroup bar = (ViewGroup) navigationButtons(app).get(0).getParent();
		for (int i = 0; i < bar.getChildCount(); i++)
			if (bar.getChildAt(i) instanceof android.widget.EditText)
				return (android.widget.EditText) bar.getChildAt(i);
		throw new AssertionError("no search field");
	}

	/** Whether the colour is near pure green (JPEG shifts it a little). */
	private static boolean isGreen(int color) {
		// Each channel has a margin. For example, (10, 240, 15) passes and (0, 180, 0) does not.
		return android.graphics.Color.green(color) > 200 && android.graphics.Color.red(color) < 60
				&& android.graphics.Color.blue(color) < 60;
	}

	/** The texts of the shown views that contain one of the texts, top to bottom on screen. */
	static List<String> order(AppRun app, String... texts) {
		List<TextView> found = new ArrayList<>();
		for (String text : texts)
			found.addAll(app.texts(text));
		// The sort is stable, so views at equal y keep the order of the texts given. A view
		// matching two texts appears twice.
		found.sort(Comparator.comparingInt(People::screenY));
		List<String> result = new ArrayList<>();
		for (TextView view : found)
			result.add(view.getText().toString().trim());
		return result;
	}

	private static int screenY(View view) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		return location[1];
	}

	/** Whether a shown bitmap image inside the view is (near) pure green in its middle, as the test photos are. */
	static boolean showsGreenImage(View view) {
		// isShown also checks the ancestors, so a view inside a hidden parent gives false.
		if (!view.isShown())
			return false;
		if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
			// Only the centre pixel is tested, for example (20, 15) of a 40×30 bitmap.
			if (bitmap != null && isGreen(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2)))
				return true;
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (showsGreenImage(((ViewGroup) view).getChildAt(i)))
					return true;
		return false;
	}

	/** A small JPEG of one colour, as a camera or gallery gives it. */
	static byte[] jpeg(int color) {
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** Another attendee's device sends a request to the server, as the app does (keys and values in pairs). */
	static Map<String, Object> send(AppRun app, int userId, String classIdentifier, Object... keysAndValues) {
		return send(app, userId, classIdentifier, null, keysAndValues);
	}

	static Map<String, Object> send(AppRun app, int userId, String classIdentifier, ServerState.Upload upload,
			Object... keysAndValues) {
		// handle is called directly, with no JSON round trip, so numbers are given as Double, as
		// Gson's parse into Object would give them.
		Map<String, Object> request = map("ClassIdentifier", classIdentifier, "UserId", (double) userId, "ProjectId", 1.0);
		// The pairs are put after the defaults, so they override ClassIdentifier, UserId or
		// ProjectId.
		request.putAll(map(keysAndValues));
		// The request goes straight to the state, not over HTTP, so it takes effect at once.
		// message is null for a file reply.
		return app.server.state().handle(request, upload).message;
	}

	static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<>();
		// An odd count throws ArrayIndexOutOfBoundsException, and a key that is not a String
		// throws ClassCastException. A repeated key keeps its last value.
		for (int i = 0; i < keysAndValues.length; i += 2)
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}

	/** The app comes back to the front (the user switches back to it), which makes it sync. */
	static void resume(AppRun app) {
		app.controller.pause().resume();
		app.idle();
	}

	static List<Object> list(Object... items) {
		// This is a mutable copy, since Arrays.asList alone gives a fixed-size list.
		return new ArrayList<>(Arrays.asList(items));
	}

	/**
	 * Waits until the wall clock is past the given epoch second (at most a second or two here): the app shows a
	 * message only from the second after its time on, and orders messages by their second.
	 */
	static void clockPasses(long epochSecond) throws InterruptedException {
		// The check uses <=, so given 1000 it returns only once now reads 1001.
		while (java.time.Instant.now().getEpochSecond() <= epochSecond)
			Thread.sleep(50);
	}

	/** A chat message from another attendee's device, stamped by that device a given number of seconds ago. */
	static void chat(AppRun app, int senderId, String receiver, String text, long secondsAgo) {
		// The stamp goes as both PropertyCreatedOn and VisibleFrom, so the server keeps the
		// device's time rather than its own.
		double stamp = java.time.Instant.now().getEpochSecond() - secondsAgo;
		send(app, senderId, "RequestMessage", "Message", map("Identifier", java.util.UUID.randomUUID().toString(),
				"Receiver", receiver, "Sender", (double) senderId, "Text", text, "SenderRoleId", 0.0, "ReceiverRoleId", 0.0,
				"PropertyCreatedOn", stamp, "VisibleFrom", stamp));
	}
}
