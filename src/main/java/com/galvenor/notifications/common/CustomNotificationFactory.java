/*
 * Moves a CustomNotification in and out of Intent extras keyed by NotificationProperties names,
 * and writes NotificationDependency fields under DependencyProperties keys. The create methods
 * fill an Intent from a model, and convertNotificationFromIntent rebuilds the model with defaults
 * for missing extras. The check logs sound or vibration settings that the chosen priority will not
 * play. Only content and schedule fields travel: active, lastShowedTime, scheduled, showedCounter
 * and timestamp are not written, so a round trip resets them to constructor defaults.
 */
package com.galvenor.notifications.common;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class CustomNotificationFactory {
    /* Configuration and check methods */
    private static void checkForWrongConfiguration(CustomNotification notification) {
        //WARNING: checking for not valid values
        if (notification.getPriority() != NotificationsPriority.MAX && notification.getPriority() != NotificationsPriority.HIGH) {
            // Uses Log.e directly rather than Logger, so these messages appear even when Logger is
            // not debuggable; only MAX and HIGH pass without warnings.
            if (notification.getVibrationPattern() != null)
                Log.e("Notification", "The vibration pattern will not reproduce within the notification because the priority is not set as high!");
            if (notification.getSoundName() != null)
                Log.e("Notification", "The sound will not reproduce within the notification because the priority is not set as high!");
        }
    }
    private static void configureIntentWithNotification(Intent intent, CustomNotification notification) {
        intent.putExtra(NotificationProperties.ID.toString(), notification.getId());
        intent.putExtra(NotificationProperties.TITLE.toString(), notification.getTitle());
        intent.putExtra(NotificationProperties.MESSAGE.toString(), notification.getMessage());
        intent.putExtra(NotificationProperties.TICKER.toString(), notification.getTickerText());
        intent.putExtra(NotificationProperties.EXACT_TIME.toString(), notification.isExactTime());
        intent.putExtra(NotificationProperties.TIME.toString(), notification.getTime());
        // Stored as the enum name, such as "HIGH", which convertNotificationFromIntent reads back
        // with valueOf.
        intent.putExtra(NotificationProperties.PRIORITY.toString(), notification.getPriorityString());
        intent.putExtra(NotificationProperties.REPEAT.toString(), notification.getRepeats());
        intent.putExtra(NotificationProperties.REPEAT_TIME.toString(), notification.getRepeatTime());
        intent.putExtra(NotificationProperties.ICON_NAME.toString(), notification.getIconName());
        intent.putExtra(NotificationProperties.NAME.toString(), notification.getName());
        intent.putExtra(NotificationProperties.COLOR.toString(), notification.getColor());

        // SOUND_NAME is written only when present, while the vibration pattern is written even
        // when null.
        if (notification.getSoundName() != null) {
            intent.putExtra(NotificationProperties.SOUND_NAME.toString(), notification.getSoundName());
        }
        intent.putExtra(NotificationProperties.VIBRATION_PATTERN.toString(), notification.getVibrationPattern());
    }

    /**
     * Missing extras take defaults: id, repeats, color and time 0, exactTime false, and strings
     * null. A null iconName then becomes "-" in the constructor.
     */
    public static CustomNotification convertNotificationFromIntent(Intent intent) {

        int id = intent.getIntExtra(NotificationProperties.ID.toString(), 0);
        String name = intent.getStringExtra(NotificationProperties.NAME.toString());
        String title = intent.getStringExtra(NotificationProperties.TITLE.toString());
        String message = intent.getStringExtra(NotificationProperties.MESSAGE.toString());
        String tickerText = intent.getStringExtra(NotificationProperties.TICKER.toString());

        boolean exactTime = intent.getBooleanExtra(NotificationProperties.EXACT_TIME.toString(), false);
        long time = intent.getLongExtra(NotificationProperties.TIME.toString(), 0);
        String priority = intent.getStringExtra(NotificationProperties.PRIORITY.toString());
        int repeats = intent.getIntExtra(NotificationProperties.REPEAT.toString(), 0);
        long repeatTime = intent.getLongExtra(NotificationProperties.REPEAT_TIME.toString(), 0);

        String iconName = intent.getStringExtra(NotificationProperties.ICON_NAME.toString());
        String soundName = intent.getStringExtra(NotificationProperties.SOUND_NAME.toString());
        long[] vibrationPattern = intent.getLongArrayExtra(NotificationProperties.VIBRATION_PATTERN.toString());
        int color = intent.getIntExtra(NotificationProperties.COLOR.toString(),0);

        NotificationsPriority notificationPriority = NotificationsPriority.DEFAULT;
        // valueOf is case-sensitive, so "HIGH" matches, while "high" or an absent value leaves
        // DEFAULT.
        if (priority != null) {
            try {
                notificationPriority = NotificationsPriority.valueOf(priority);
            } catch (Exception e) {
                notificationPriority = NotificationsPriority.DEFAULT;
            }
        }

        // The enum-priority constructor is used, so the priority parsed above is kept as is.
        CustomNotification notification = new CustomNotification(name, title, message, tickerText, exactTime, time, notificationPriority, repeats, repeatTime, iconName, soundName, vibrationPattern, color);
        notification.setId(id);
        if (soundName != null)
            notification.setSoundName(soundName);
        if (vibrationPattern != null)
            notification.setVibrationPattern(vibrationPattern);

        //Check for wrong data and pop out logs for errors
        checkForWrongConfiguration(notification);

        return notification;
    }

    /* Create intents methods */
    public static void copyIntentExtras(Intent old_intent, Intent new_intent) {
        // Extras from the old intent are added to the new one, replacing entries with the same
        // key.
        new_intent.putExtras(old_intent.getExtras());
    }

    /**
     * Writes name, dependency and time but not the dependency id, and returns the same intent it
     * was given.
     */
    public static Intent createIntentForDependency(NotificationDependency notification, Intent intent) {
        intent.putExtra(DependencyProperties.NAME.toString(), notification.getNotificationNameID());
        intent.putExtra(DependencyProperties.DEPENDENCY.toString(), notification.getDependsOnNameID());
        intent.putExtra(DependencyProperties.TIME.toString(), notification.getTimeBetween());
        return intent;
    }

    public static Intent createIntentForNotification(Activity context, Class receiverClass, CustomNotification notification) {
        // The Activity serves as the Context for an explicit intent aimed at receiverClass.
        Intent intent = new Intent(context, receiverClass);
        configureIntentWithNotification(intent, notification);
        return intent;
    }

    /**
     * Fills and returns the caller's intent, keeping any action or extras it already has.
     */
    public static Intent createIntentForNotification(CustomNotification notification, Intent intent) {
        configureIntentWithNotification(intent, notification);
        return intent;
    }
}
