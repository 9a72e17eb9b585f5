/*
 * Broadcasts integer notifications to observers kept in one static list shared across the process.
 * addObserver ignores an observer already present, and sendNotification calls each observer in the
 * order it was added.
 */
package com.alsator.p865.notificationCenter;

import java.util.ArrayList;

public class NotificationCenter {

    private static ArrayList<INotificationCenterObserver> _observers =
            new ArrayList<INotificationCenterObserver>();

    public static void addObserver(INotificationCenterObserver observer) {
        if (!_observers.contains(observer))
            _observers.add(observer);
    }

    public static void removeObserver(INotificationCenterObserver observer) {
        if (_observers.contains(observer))
            _observers.remove(observer);
    }

    /**
     * Walks the live list, so observers must not add or remove observers from inside
     * notificationReceived.
     */
    public static void sendNotification(int notification) {
        for (INotificationCenterObserver observer : _observers) {
            observer.notificationReceived(notification);
        }
    }

    public interface INotificationCenterObserver {
        void notificationReceived(int notification);
    }

}
