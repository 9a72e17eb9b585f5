/*
 * Keeps beacon-region state in the private preferences file "BeaconHandlerSharedPreferencesKey"
 * and turns a beacon sighting into a user notification. Handled regions live under "regionHandled"
 * as one string of entries joined by ";", each entry holding up to three identifiers joined by
 * ",". saveRegionAsHandled appends to that list and isBeaconHandledAlready reads it back, both
 * through getRegionsHandledFromSettings. handleBeacon reads three parallel ";" lists, stores the
 * matched container as "beaconLastInside" and posts a notification that opens MainActivity.
 */
package com.alsator.p865;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.alsator.p865.view.styles.Styles;

import java.util.ArrayList;
import java.util.Arrays;

public class BeaconsBaseUtil {
    /**
     * Returns true when a stored entry covers the given identifiers: its first field must equal
     * id1, and any further fields it has must equal id2 and id3. An entry "A" covers (A, any,
     * any), "A,B" covers (A, B, any) and "A,B,C" needs all three; comparison is case-sensitive.
     */
    public static boolean isBeaconHandledAlready(Context activity, String id1, String id2, String id3)
    {
        SharedPreferences preferences = activity.getSharedPreferences("BeaconHandlerSharedPreferencesKey", Context.MODE_PRIVATE);
        ArrayList<String>regionsHandled = getRegionsHandledFromSettings(preferences);
        for(String region:regionsHandled)
        {
            ArrayList<String> regionArray = new ArrayList<String>(Arrays.asList(TextUtils.split(region, ",")));
            if(id1.equals(regionArray.get(0)))
            {
                if(regionArray.size() <= 1 || (regionArray.get(1).equals(id2) && (regionArray.size() <= 2 || regionArray.get(2).equals(id3))))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds the entry in the shape isBeaconHandledAlready reads; id3 is appended only when id2 is
     * present, so (A, null, C) is stored as just "A". An entry already in the list is not added
     * twice.
     */
    public static void saveRegionAsHandled(Context activity, String id1, String id2, String id3)
    {
        SharedPreferences preferences = activity.getSharedPreferences("BeaconHandlerSharedPreferencesKey", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        ArrayList<String> regionsHandled = getRegionsHandledFromSettings(preferences);
        if(id2!=null)
        {
            id1 += "," + id2;
            if(id3!=null)
            {
                id1 += "," + id3;
            }
        }
        if (!regionsHandled.contains(id1))
        {
            regionsHandled.add(id1);
            editor.putString("regionHandled", TextUtils.join(";", regionsHandled));
        }
        // commit writes synchronously, so a check made right after this call already sees the new
        // entry.
        editor.commit();
    }

    public static void handleBeacon(Context activity, String beaconId) {
        SharedPreferences preferences = activity.getSharedPreferences("BeaconHandlerSharedPreferencesKey", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        String regionIdentifiersString = preferences.getString("regionIdentifiers", null);
        ArrayList<String> regionIdentifiers;
        if (regionIdentifiersString != null) {
            regionIdentifiers = new ArrayList<String>(Arrays.asList(TextUtils.split(regionIdentifiersString, ";")));
        } else {
            regionIdentifiers = new ArrayList<String>();
        }
        String notificationMessagesString = preferences.getString("notificationTexts", null);
        ArrayList<String> notificationMessages;
        if (notificationMessagesString != null) {
            notificationMessages = new ArrayList<String>(Arrays.asList(TextUtils.split(notificationMessagesString, ";")));
        } else {
            notificationMessages = new ArrayList<String>();
        }
        String parentContainerIdsString = preferences.getString("beaconContainerParentIds", null);
        ArrayList<String> parentContainerIds;
        if (parentContainerIdsString != null) {
            parentContainerIds = new ArrayList<String>(Arrays.asList(TextUtils.split(parentContainerIdsString, ";")));
        } else {
            parentContainerIds = new ArrayList<String>();
        }

        String notificationMessage = "";
        String containerId = "";
        // Takes the first stored region whose first identifier equals beaconId ignoring case, then
        // the message and container id at the same index, since the three lists line up only by
        // position. With no match both stay empty.
        for (int i = 0; i < regionIdentifiers.size(); i++) {
            ArrayList<String> regionArray = new ArrayList<String>(Arrays.asList(TextUtils.split(regionIdentifiers.get(i), ",")));
            if (beaconId != null && regionArray.size() != 0 && regionArray.get(0) != null && beaconId.toLowerCase(Styles.locale()).equals(regionArray.get(0).toLowerCase(Styles.locale()))) {
                notificationMessage = notificationMessages.get(i);
                containerId = parentContainerIds.get(i);
                break;
            }
        }

        // Stored even when empty, so a beacon with no configured region clears the previous
        // last-inside container.
        editor.putString("beaconLastInside", containerId);
        editor.commit();

        // The same hash is the notification id and the PendingIntent request code, so a repeat
        // sighting of one beacon replaces its earlier notification while beacons with different
        // hashes get separate ones.
        int notificationId = beaconId.hashCode();
        // Open the activity when click on notification
        Intent intent = new Intent(activity, MainActivity.class);
        // Reset the task if needed when the activity is launched
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Put some value into the intent to know which beacon caused the start of activity
        intent.putExtra("beaconIdentifier", beaconId);
        PendingIntent pending = PendingIntent.getActivity(activity, notificationId, intent, 0);

        // Show notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(activity)
                .setLargeIcon(BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(activity.getText(R.string.main_application_name))
                .setAutoCancel(true)
                .setContentText(notificationMessage);
        builder.setContentIntent(pending);
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Returns a new mutable list on each call, empty when the key is absent, so callers can add to
     * it before writing it back.
     */
    private static ArrayList<String> getRegionsHandledFromSettings(SharedPreferences preferences) {
        String regionsString = preferences.getString("regionHandled", null);
        ArrayList<String> regions = null;
        if (regionsString != null) {
            regions = new ArrayList<String>(Arrays.asList(TextUtils.split(regionsString, ";")));
        } else {
            regions = new ArrayList<String>();
        }
        return regions;
    }
}
