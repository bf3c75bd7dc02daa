/*
 * Receiver whose one flag write marks which broadcast arrived; only a boot leads on to the restart
 * intent.
 */
package com.galvenor.notifications.common.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;

import com.galvenor.notifications.Jobs.Util;
import com.galvenor.notifications.common.intent.StartServiceAfterReboot;

/**
 * Records a boot or a shutdown for the services' checkStatus, and after a boot starts the service
 * so that it reschedules.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any action other than BOOT_COMPLETED is treated as a shutdown.
        boolean boot = Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction());
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(boot ? "BootCompleted" : "ShutDownReceived", true).apply();
        if (boot) {
            // From Android O a background app may not start services freely, so the intent goes to
            // Util.scheduleJob instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Util.scheduleJob(context, new StartServiceAfterReboot(context));
            } else {
                context.startService(new StartServiceAfterReboot(context));
            }
        }
    }
}
