/*
 * Copies a NotificationDependency to and from Intent extras under DependencyProperties keys. The
 * create methods write id, time, name and dependency, and convertNotificationFromIntent reads them
 * back.
 */
package com.galvenor.notifications.common;

import android.app.Activity;
import android.content.Intent;

public class NotificationDependencyFactory {
    /* Configuration and check methods */
    private static void configureIntentWithNotification(Intent intent, NotificationDependency notificationDependency) {
        // ACTIVE is never written, so the active flag does not travel with the intent.
        intent.putExtra(DependencyProperties.ID.toString(), notificationDependency.getId());
        intent.putExtra(DependencyProperties.TIME.toString(), notificationDependency.getTimeBetween());
        intent.putExtra(DependencyProperties.NAME.toString(), notificationDependency.getNotificationNameID());
        intent.putExtra(DependencyProperties.DEPENDENCY.toString(), notificationDependency.getDependsOnNameID());
    }

    /**
     * Missing id and time read as 0 and missing names as null; the result is always marked active,
     * whatever the sender had.
     */
    public static NotificationDependency convertNotificationFromIntent(Intent intent) {

        int id = intent.getIntExtra(DependencyProperties.ID.toString(), 0);
        String name = intent.getStringExtra(DependencyProperties.NAME.toString());
        String dependency = intent.getStringExtra(DependencyProperties.DEPENDENCY.toString());
        long time = intent.getLongExtra(DependencyProperties.TIME.toString(), 0);

        NotificationDependency notificationDependency = new NotificationDependency(name, dependency, time, true);
        notificationDependency.setId(id);

        return notificationDependency;
    }

    /* Create intents methods */
    public static void copyIntentExtras(Intent old_intent, Intent new_intent) {
        // Same-named keys in the new intent are overwritten by the old intent's values.
        new_intent.putExtras(old_intent.getExtras());
    }

    public static Intent createIntentForNotification(Activity context, Class receiverClass, NotificationDependency notificationDependency) {
        Intent intent = new Intent(context, receiverClass);
        configureIntentWithNotification(intent, notificationDependency);
        return intent;
    }

    /**
     * Unlike createIntentForDependency in CustomNotificationFactory, this also writes the ID
     * extra.
     */
    public static Intent createIntentForNotification(NotificationDependency notificationDependency, Intent intent) {
        configureIntentWithNotification(intent, notificationDependency);
        return intent;
    }
}
