/*
 * Explicit intent for NotificationsService carrying the after-reboot action; BootReceiver sends it
 * directly or through a scheduled job.
 */
package com.galvenor.notifications.common.intent;

import android.content.Context;
import android.content.Intent;

import com.galvenor.notifications.service.NotificationsService;

/**
 * Starts NotificationsService so that it reschedules after a reboot or shutdown.
 */
public class StartServiceAfterReboot extends Intent {

    public StartServiceAfterReboot(Context context) {
        super(context, NotificationsService.class);
        // Only the action is set; the intent carries no notification extras.
        setAction("com.galvenor.notifications.START_SERVICE_AFTER_REBOOT_ACTION");
    }
}
