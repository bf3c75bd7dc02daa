/*
 * Notifications are added as full records keyed by integer id, then listed, removed singly or
 * cleared, and switched active or inactive one at a time or all together.
 */
package com.galvenor.notifications;

import com.galvenor.notifications.common.CustomNotification;

import java.util.Vector;

/**
 * The storage that the notification services keep their notifications in.
 */
public interface INotificationServiceManager {

    /**
     * The parameters match the NOTIFICATIONS table's columns, though not in the same order.
     */
    void addNotification(int id, String name, String title,
            String message, String tickerText, boolean exactTime, long time,
            int priority, int repeats, long repeatTime, String iconName, String soundName,
            long[] vibrationPattern, int color, int showedCounter, long lastTimeShowed,
            boolean scheduled, boolean active);

    void clearNotifications();

    Vector<CustomNotification> getNotificationsList();

    void removeNotification(int id);

    void setNotificationsActive(int id, boolean active);

    void setNotificationsActive(boolean active);
}
