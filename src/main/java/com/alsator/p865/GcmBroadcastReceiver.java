package com.alsator.p865;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the push messages and hands them to GcmIntentService, which releases the wake lock when done.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Nothing is done here beyond handing the intent on, because onReceive has to return
        // quickly.
        GcmIntentService.enqueueWork(context, intent);
    }
}
