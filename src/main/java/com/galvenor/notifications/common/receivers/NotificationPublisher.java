/*
 * Receiver that turns a fired alarm into a show command for NotificationsService.
 */
package com.galvenor.notifications.common.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galvenor.notifications.common.CustomNotificationFactory;
import com.galvenor.notifications.common.intent.ShowNotificationActivedByTimerIntent;

/**
 * Fired by the alarms of NotificationsService: hands the notification back to the service to show.
 */
public class NotificationPublisher extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent showIntent = new ShowNotificationActivedByTimerIntent(context);
        // Copies the alarm intent's extras into the new intent so the service gets the
        // notification's data, not only the action.
        CustomNotificationFactory.copyIntentExtras(intent, showIntent);
        context.startService(showIntent);
    }
}
