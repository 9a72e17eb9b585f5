package com.alsator.p865;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alsator.p865.globals.Globals;
import com.alsator.p865.model.Model;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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
		server = InterfaceServer.start();
		System.setProperty(Globals.InterfaceURLProperty, server.url());
		controller = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
		activity = controller.get();
		idle();
	}

	/**
	 * Runs the main looper until the screen is laid out and every queued request is answered (at most 20 s).
	 */
	public void idle() {
		long end = System.currentTimeMillis() + 20000;
		int quiet = 0;
		while (System.currentTimeMillis() < end && quiet < 5) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			boolean busy = Model.getInstance().getRequests().size() > 0;
			quiet = busy ? 0 : quiet + 1;
			if (busy)
				sleep(20);
		}
	}

	/**
	 * Lets the app's clock run on, for its delays and timers.
	 */
	public void idleFor(long millis) {
		for (long t = 0; t < millis; t += 200)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		idle();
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
	 * Taps the last shown view with the text (or the nearest clickable view around it) and lets the app answer.
	 */
	public void tap(String text) {
		List<TextView> found = texts(text);
		if (found.isEmpty())
			throw new AssertionError("not on screen: " + text);
		View view = found.get(found.size() - 1);
		while (!view.hasOnClickListeners() && view.getParent() instanceof View)
			view = (View) view.getParent();
		tap(view);
	}

	public void tap(View view) {
		view.performClick();
		idle();
	}

	public void type(TextView field, String text) {
		field.setText(text);
		idle();
	}

	/**
	 * Writes a PNG of the real window to target/screens/NAME.png.
	 */
	public File screenshot(String name) throws IOException {
		View root = root();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/**
	 * Ends the activity as Android does and stops the server.
	 */
	public void close() {
		controller.pause().stop().destroy();
		server.stop();
	}
}
