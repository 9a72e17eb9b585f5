package com.alsator.p865;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alsator.p865.controller.BaseHandler;
import com.alsator.p865.globals.Globals;
import com.alsator.p865.model.Database;
import com.alsator.p865.model.Model;
import com.alsator.p865.view.controls.CustomButton;

import org.altbeacon.beacon.service.MonitoringStatus;
import org.altbeacon.beacon.service.ScanJobScheduler;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.InterfaceServer;

/**
 * Does the host's part for a run of the app: starts the local stand-in server, points the app at it, builds the real
 * MainActivity as Android does and lets the main looper run; finds views on screen and taps them as a user does.
 */
public class AppRun {

	public final InterfaceServer server;
	public final ActivityController<MainActivity> controller;
	public final MainActivity activity;

	public AppRun() throws IOException {
		// Runs before the server and the activity start, so that neither finds the earlier run's
		// model, database or handlers.
		freshProcess();
		server = InterfaceServer.start();
		// Set before the activity is built, so the app's first requests already go to this server.
		System.setProperty(Globals.InterfaceURLProperty, server.url());
		// Drives the lifecycle all the way to a visible window, as a launch does.
		controller = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
		activity = controller.get();
		// Lets the startup requests and the layout finish before the caller looks at the screen.
		idle();
	}

	/**
	 * A start is a new process on a device: the app's singletons kept in static fields by an earlier run in this
	 * JVM (the model, the database helper over that run's files, the handlers' list, the file provider's folders, the
	 * beacon library's monitoring) are dropped, as a process end drops them.
	 */
	private static void freshProcess() {
		try {
			Field database = Database.class.getDeclaredField("_instance");
			database.setAccessible(true);
			// Closed before it is dropped, so its hold on the earlier run's files is released.
			if (database.get(null) != null)
				((Database) database.get(null)).close();
			database.set(null, null);
			Field model = Model.class.getDeclaredField("_instance");
			model.setAccessible(true);
			model.set(null, null);
			Field handlers = BaseHandler.class.getDeclaredField("_handlers");
			handlers.setAccessible(true);
			((List<?>) handlers.get(null)).clear();
			Field fileProviderPaths = FileProvider.class.getDeclaredField("sCache"); // the earlier run's folders
			fileProviderPaths.setAccessible(true);
			((Map<?, ?>) fileProviderPaths.get(null)).clear();
			for (Class<?> beaconSingleton : new Class<?>[] { MonitoringStatus.class, ScanJobScheduler.class })
				ReflectionHelpers.setStaticField(beaconSingleton, "sInstance", null); // the earlier run's monitored regions
		} catch (ReflectiveOperationException e) {
			// A renamed field makes every run fail here at once, rather than letting state leak
			// between runs.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Runs the main looper until the screen is laid out and every queued request is answered (at most 20 s).
	 */
	public void idle() {
		long end = System.currentTimeMillis() + 20000;
		int quiet = 0;
		// Five quiet steps in a row (1 s of looper time) count as idle. Any pending request resets
		// the count.
		while (System.currentTimeMillis() < end && quiet < 5) {
			step();
			boolean busy = Model.getInstance().getRequests().size() > 0;
			quiet = busy ? 0 : quiet + 1;
			// The sleep gives real time to work done off the main looper, which looper time alone
			// does not advance.
			if (busy)
				sleep(20);
		}
	}

	/**
	 * Lets the app's clock run on, for its delays and timers.
	 */
	public void idleFor(long millis) {
		// Works in 200 ms steps: 1000 gives five steps, a value under 200 gives one, and 0 gives
		// none.
		for (long t = 0; t < millis; t += 200)
			step();
		idle();
	}

	/**
	 * Lets 200 ms pass on the main looper. Robolectric runs view animations outside of drawing, so a view removed
	 * when its fade ends stays among its parent's disappearing children, drawn forever; a device drops it at the next
	 * frame, which is done here.
	 */
	private void step() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// Done after every step, because a fade can end during any step.
		clearDisappearing(root());
	}

	private static void clearDisappearing(View view) {
		if (view instanceof ViewGroup) {
			((ViewGroup) view).clearDisappearingChildren();
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				clearDisappearing(((ViewGroup) view).getChildAt(i));
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public View root() {
		return activity.getWindow().getDecorView();
	}

	/**
	 * The shown text views whose text contains the given text.
	 */
	public List<TextView> texts(String text) {
		List<TextView> result = new ArrayList<>();
		collect(root(), text, result);
		return result;
	}

	private static void collect(View view, String text, List<TextView> result) {
		// Invisible or fully transparent subtrees are skipped, as a user would not see them.
		if (!view.isShown() || view.getAlpha() == 0)
			return;
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text))
			result.add((TextView) view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), text, result);
	}

	public boolean shows(String text) {
		return !texts(text).isEmpty();
	}

	/**
	 * Taps the shown button with the text (else the last shown view with it, or the nearest clickable view around
	 * it) and lets the app answer.
	 */
	public void tap(String text) {
		View view = clickable(text);
		if (view == null)
			throw new AssertionError("not on screen: " + text);
		tap(view);
	}

	/**
	 * The view a tap on the text reaches: a button showing it if there is one, else the last shown view with it.
	 */
	public View clickable(String text) {
		View result = null;
		for (TextView found : texts(text)) {
			View view = found;
			// Walks up to the first ancestor that has a click listener; if none has one, it stops
			// at the root.
			while (!view.hasOnClickListeners() && view.getParent() instanceof View)
				view = (View) view.getParent();
			// A later match replaces the earlier one unless the earlier one is a CustomButton, so
			// the first button found is kept.
			if (result == null || !(result instanceof CustomButton))
				result = view;
		}
		return result;
	}

	public void tap(View view) {
		// performClick calls the listener directly, with no touch events or hit testing.
		view.performClick();
		idle();
	}

	/**
	 * The shown text field with the hint.
	 */
	public EditText field(String hint) {
		List<TextView> found = new ArrayList<>();
		collectFields(root(), hint, found);
		if (found.isEmpty())
			throw new AssertionError("no field: " + hint);
		// When several fields have the hint, the first in tree order is returned.
		return (EditText) found.get(0);
	}

	private static void collectFields(View view, String hint, List<TextView> result) {
		if (!view.isShown())
			return;
		if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint())))
			result.add((TextView) view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectFields(((ViewGroup) view).getChildAt(i), hint, result);
	}

	/**
	 * Answers the system's permission dialog for the app's last request as the user does.
	 */
	public void answerPermissions(boolean grant) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (request == null)
			throw new AssertionError("no permission asked");
		int[] results = new int[request.requestedPermissions.length];
		for (int i = 0; i < results.length; i++)
			results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
		// The shadow application is updated to match, so later permission checks agree with the
		// answer given.
		if (grant)
			shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
		else
			shadowOf(activity.getApplication()).denyPermissions(request.requestedPermissions);
		// The result is delivered to the activity by hand, because no real dialog is shown.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		idle();
	}

	/**
	 * Goes from the first start through the wizard as a user does: agrees to the privacy policy, allows storage,
	 * logs in (the one project is chosen by itself and synchronised), skips push and nearby content and saves the
	 * profile, which leads to the event's home.
	 */
	public void loginAs(String login, String password) {
		tap("Agree");
		tap("Allow");
		// Answers the request made by the tap on Allow, which is the last one.
		answerPermissions(true);
		type(field("Email or access code"), login);
		type(field("Password"), password);
		tap("Log In");
		// Leaves time for the login, the project choice and its synchronisation.
		idleFor(4000);
		tap("Skip");
		tap("Skip");
		tap("Save");
		idleFor(1000);
	}

	/**
	 * Scrolls the list on top down, half a page at a time, until the text is on screen; fails when it never shows.
	 */
	public void scrollTo(String text) {
		if (!scrollUntil(() -> shows(text)))
			throw new AssertionError("not on screen after scrolling: " + text);
	}

	/**
	 * Scrolls the list on top down, half a page at a time, until done or the list's end; tells whether done.
	 */
	public boolean scrollUntil(BooleanSupplier done) {
		// Capped at 30 half-pages, so a list that keeps growing cannot loop forever.
		for (int page = 0; page < 30 && !done.getAsBoolean(); page++) {
			// Looked up again on each pass, because a scroll can change which list is on top.
			ScrollView list = lastScroll(root());
			if (list == null)
				break;
			int before = list.getScrollY();
			list.scrollBy(0, list.getHeight() / 2);
			idle();
			// An unchanged offset means the list's end has been reached.
			if (list.getScrollY() == before)
				break;
		}
		return done.getAsBoolean();
	}

	/**
	 * The first shown view of the class in the view, or null.
	 */
	public static <T extends View> T shown(View view, Class<T> type) {
		if (!view.isShown())
			return null;
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T result = shown(((ViewGroup) view).getChildAt(i), type);
				if (result != null)
					return result;
			}
		return null;
	}

	/**
	 * The last shown vertical list in the view: the list of the screen on top.
	 */
	public static ScrollView lastScroll(View view) {
		if (!view.isShown())
			return null;
		// Deeper and later lists replace earlier ones, so the last one in drawing order wins.
		ScrollView found = view instanceof ScrollView ? (ScrollView) view : null;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ScrollView inner = lastScroll(((ViewGroup) view).getChildAt(i));
				if (inner != null)
					found = inner;
			}
		return found;
	}

	/**
	 * Focuses the field as a tap does, then types the text into it.
	 */
	public void type(TextView field, String text) {
		// Focus is requested first, so focus listeners on the field run as they would on a device.
		field.requestFocus();
		field.setText(text);
		idle();
	}

	/**
	 * Writes a PNG of the real window to target/screens/NAME.png.
	 */
	public File screenshot(String name) throws IOException {
		View root = root();
		// Running view animations draw at the frame's time, which here no frame sets: give them the clock's time.
		ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
		// Needs a laid-out root, because createBitmap throws for a width or height of 0.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory of the test run.
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/**
	 * Ends the activity as Android does and stops the server.
	 */
	public void close() {
		// The activity is stopped first, so nothing it does while stopping finds the server
		// already gone.
		controller.pause().stop().destroy();
		server.stop();
	}
}
