package com.alsator.p865.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.app.JobIntentService;

import com.alsator.p865.AppRun;
import com.alsator.p865.GcmIntentService;
import com.alsator.p865.MainActivity;
import com.alsator.p865.globals.Globals;
import com.alsator.p865.model.Database;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * A push reaches GcmBroadcastReceiver, which hands it to GcmIntentService; in the foreground the app syncs
 * its messages, in the background the payload is kept and a notification posted, and opening the app acts on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ReceivePushTest {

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
	public void inTheForegroundThePushSyncsTheMessages() {
		// The message is posted before the push, so the sync the push starts has something to
		// fetch.
		app.server.postMessage(2, app.server.state().userIdentifier(1), "See you at the keynote");
		// The count is taken first because logging in may already have sent RequestMessages.
		int before = count(app.server.state().receivedRequests(), "RequestMessages");
		push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "Ben Baker")
				.putExtra("text", "See you at the keynote"));
		assertTrue(count(app.server.state().receivedRequests(), "RequestMessages") > before);
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
		assertEquals("See you at the keynote", Database.getInstance().select("Messages").get(0).getAsString("text"));
	}

	@Test
	public void inTheBackgroundANotificationIsPostedAndOpeningTheAppActsOnIt() {
		// Pausing first puts the app in the background when the push arrives.
		app.controller.pause();
		push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "Event news")
				.putExtra("text", "Meet the speakers").putExtra(Globals.notificationDataKey(), "{\"2\":\"speakers\"}"));

		List<Notification> posted = shadowOf(notifications()).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("Event news", shadowOf(posted.get(0)).getContentTitle().toString());
		assertEquals("Meet the speakers", shadowOf(posted.get(0)).getContentText().toString());
		Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertNotNull(app.activity.getSharedPreferences(Globals.sharedPreferencesKey(), Context.MODE_PRIVATE)
				.getString(Globals.notificationDataKey(), null));

		// The user taps the notification: the app comes to the front.
		app.controller.resume();
		app.idle();
		assertTrue(app.shows("Speakers"));
		assertFalse(app.shows("Recommended for you"));
		// Once it has been acted on, the kept payload is gone.
		assertNull(app.activity.getSharedPreferences(Globals.sharedPreferencesKey(), Context.MODE_PRIVATE)
				.getString(Globals.notificationDataKey(), null));
	}

	/**
	 * Does the system's part for a push: finds the receiver the manifest declares for it and hands it the intent,
	 * then runs the job that receiver enqueued (starts GcmIntentService and gives it the work).
	 */
	private void push(Intent intent) {
		// With the package set, the query looks only at this app's receivers.
		intent.setPackage(app.activity.getPackageName());
		// This must run before onReceive. Otherwise an enqueuer from an earlier test could keep
		// its old JobScheduler, and getPendingJob below would find nothing.
		forgetWorkEnqueuers();
		List<ResolveInfo> receivers = app.activity.getPackageManager().queryBroadcastReceivers(intent, 0);
		// Exactly one receiver must be declared for the action.
		assertEquals(1, receivers.size());
		try {
			// The receiver is built from the manifest's class name with its no-argument
			// constructor, so the test follows what the manifest declares.
			BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name)
					.getDeclaredConstructor().newInstance();
			receiver.onReceive(app.activity.getApplication(), intent);
			JobInfo job = ((JobScheduler) app.activity.getSystemService(Context.JOB_SCHEDULER_SERVICE))
					.getPendingJob(GcmIntentService.SERVICE_JOB_ID);
			assertEquals(GcmIntentService.class.getName(), job.getService().getClassName());
			GcmIntentService service = Robolectric.setupService(GcmIntentService.class);
			// onHandleWork is not public, so it is called by reflection and given the push intent
			// itself.
			Method work = GcmIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
			work.setAccessible(true);
			work.invoke(service, intent);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		app.idle();
	}

	/**
	 * JobIntentService keeps the enqueuer of each service, with the JobScheduler it got, in a static map; a new
	 * process starts without it, so an earlier run's one in this JVM is dropped.
	 */
	private static void forgetWorkEnqueuers() {
		try {
			// This is a private field of the support library, so a different name there makes this
			// throw AssertionError.
			Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
			enqueuers.setAccessible(true);
			((Map<?, ?>) enqueuers.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static int count(List<String> list, String item) {
		int n = 0;
		for (String s : list)
			if (s.equals(item))
				n++;
		return n;
	}
}
