/*
 * Integer codes for application lifecycle events, matching the int parameter of
 * NotificationCenter.sendNotification.
 */
package com.alsator.p865.notificationCenter;

public final class Notifications {
    public static final int ApplicationDidPause = 1;
    public static final int ApplicationDidStop = 2;
    public static final int ApplicationDidStart = 3;
    public static final int ApplicationDidResume = 4;
}
