/*
 * Handles incoming GCM messages as queued background work: enqueueWork schedules the intent,
 * onHandleWork passes it on, and only regular messages with extras are processed. The JSON payload
 * under Globals.notificationDataKey() is parsed into a map. If MainActivity exists and is in the
 * foreground, the map goes straight to it; otherwise the payload is saved to shared preferences
 * and sendNotification posts a system notification that opens MainActivity.
 */
package com.alsator.p865;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;

import com.alsator.p865.globals.Globals;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

public class GcmIntentService extends JobIntentService {

    /**
     * Incremented after each posted notification so each gets its own id and none replaces an
     * earlier one; being static, it starts again at 1 whenever the process restarts.
     */
    public static int NOTIFICATION_ID = 1;
    /**
     * JobIntentService needs the same job id for every enqueue of this service class.
     */
    public static final int SERVICE_JOB_ID = 10117;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, GcmIntentService.class, SERVICE_JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        onHandleIntent(intent);
    }

    private void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // Only regular GCM messages are handled, other message types are ignored
        if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {  // has effect of unparcelling Bundle

            // Need to parse notification data from json
            HashMap<String, Object> notificationData = null;
            if (extras.get(Globals.notificationDataKey()) != null) {
                // If the JSON cannot be parsed, the exception is only printed and processing
                // continues with notificationData left null.
                try {
                    notificationData =
                            new Gson().fromJson(extras.getString(Globals.notificationDataKey()),
                                    new TypeToken<HashMap<String, Object>>() {
                                    }.getType());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // If application is running, call event in controller directly, otherwise store data in shared preferences and show local notification
            if ((MainActivity.getSharedActivity() != null) && (MainActivity.getSharedActivity().getIsForeground())) {
                // The activity posts the map to its UI thread itself, so calling it from this
                // worker thread is allowed.
                MainActivity.getSharedActivity().onDidReceiveRemoteNotification(notificationData);
            } else {
                // Store received data to shared preferences
                if (extras.getString(Globals.notificationDataKey()) != null) {
                    SharedPreferences preferences = getSharedPreferences(Globals.sharedPreferencesKey(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    // The parsed map is serialised again instead of storing the raw extra, and
                    // each new message overwrites any payload stored earlier under the same key.
                    String data = new Gson().toJson(notificationData);
                    if (data != null) {
                        editor.putString(Globals.notificationDataKey(), data);
                        editor.commit();
                    }
                }
                // Send notification
                sendNotification(extras.getString("title"), extras.getString("text"));
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    private void sendNotification(String title, String message) {

        // A missing title falls back to the app name, while a missing text is passed on as null.
        if (title == null) {
            title = getApplicationContext().getResources().getString(R.string.main_application_name);
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        // Lollipop and later get the dedicated notification icon, older versions the launcher
        // icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setSmallIcon(R.mipmap.ic_notification);
        } else {
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        }
        mBuilder.setContentTitle(title);
        mBuilder.setContentText((message));
        mBuilder.setTicker((message));
        mBuilder.setAutoCancel(true);

        // Open the activity when click on notification
        PendingIntent pending = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // Request code 0 with FLAG_UPDATE_CURRENT makes all these notifications share one
        // PendingIntent, refreshed on each post; it carries no message data.
        mBuilder.setContentIntent(pending);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // API 26 notification channel
            NotificationChannel mNotificationChannel = mNotificationManager.getNotificationChannel(getPackageName());
            // The channel uses the package name as its id and is created only on first use, with
            // high importance; later calls reuse whatever channel already exists.
            if (mNotificationChannel == null) {
                mNotificationChannel = new NotificationChannel(getPackageName(), getApplicationContext().getResources().getString(R.string.main_application_name), NotificationManager.IMPORTANCE_HIGH);
                mNotificationManager.createNotificationChannel(mNotificationChannel);
            }

            if (mNotificationChannel != null) {
                mBuilder.setChannelId(mNotificationChannel.getId());
            }
        }

        mNotificationManager.notify(NOTIFICATION_ID++, mBuilder.build());
    }
}
