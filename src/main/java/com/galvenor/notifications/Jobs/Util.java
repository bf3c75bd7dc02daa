/*
 * Turns an Intent into a persisted JobScheduler job for NotificationsJobService. The intent's
 * extras are copied into a PersistableBundle, and its action is stored under the "action" key. The
 * job gets an id one above the highest pending job id. Its latency is one second, or the TIME
 * extra when the action is the delayed-show one. The class is marked for API level M and above,
 * and transformBundle is the only helper scheduleJob calls.
 */
package com.galvenor.notifications.Jobs;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.RequiresApi;

import com.galvenor.notifications.common.Logger;
import com.galvenor.notifications.common.NotificationProperties;
import com.galvenor.notifications.service.NotificationsJobService;

@RequiresApi(api = Build.VERSION_CODES.M)
public class Util {

    public static void scheduleJob(Context context, Intent intent) {

        // Default latency of one second, used for every action except the delayed-show one with a
        // nonzero TIME extra.
        long delayTime = 1000; //miliseconds
        int jobId = 0;
        ComponentName serviceName;
        JobScheduler jobScheduler;
        PersistableBundle extras;
        JobInfo.Builder builder;

        // Only extras of the types handled by transformBundle survive; the action is added
        // separately because an Intent's action is not one of its extras.
        extras = transformBundle(intent.getExtras());
        if (intent.getAction() != null)
            extras.putString("action", intent.getAction());

        // Use an id above every pending job's id
        jobScheduler = context.getSystemService(JobScheduler.class);
        // With no pending jobs the id stays 0 and becomes 1; with pending ids 3 and 7 the new job
        // gets 8, so schedule() does not replace a pending job that shares the id.
        for (JobInfo job : jobScheduler.getAllPendingJobs()) {
            if (jobId < job.getId())
                jobId = job.getId();
        }
        jobId++;

        // The cast expects TIME to hold a long, as CustomNotificationFactory writes it from
        // getTime(); a zero or absent TIME keeps the one-second default.
        if (intent.getAction() != null && intent.getAction().compareToIgnoreCase("com.galvenor.notifications.SHOW_NOW_DELAYED_NOTIFICATION_ACTION") == 0 && extras.get(NotificationProperties.TIME.toString()) != null && (long) extras.get(NotificationProperties.TIME.toString()) != 0) {
            delayTime = (long) extras.get(NotificationProperties.TIME.toString());
        }
        serviceName = new ComponentName(context, NotificationsJobService.class);

        // The deadline is 1.5 times the latency using integer division: 1000 gives 500*3 = 1500
        // ms, and 1001 also gives 1500.
        builder = new JobInfo.Builder(jobId, serviceName).setMinimumLatency(delayTime).setOverrideDeadline(delayTime / 2 * 3);
        // Persisted jobs survive a device reboot, which is why the extras must be a
        // PersistableBundle rather than the Intent's Bundle.
        builder.setPersisted(true);
        builder.setExtras(extras);

        jobScheduler.schedule(builder.build());
        if (intent.getAction() != null)
            Logger.log("JobScheduler", "Job Util - scheduleJob: " + intent.getAction() + " - JobId: " + jobId);
        else
            Logger.log("JobScheduler", "Job Util - scheduleJob: NULL - JobId: " + jobId);
    }

    /**
     * Copies entries whose values are long, int, double, boolean or String, single or array, or a
     * nested PersistableBundle. Null values and every other type, such as float or Parcelable, are
     * left out. A null bundle yields an empty result, so the caller never gets null.
     */
    private static PersistableBundle transformBundle(Bundle bundle) {
        PersistableBundle persistableBundle = new PersistableBundle();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                if (bundle.get(key) != null) {
                    if (bundle.get(key) instanceof long[]) {
                        persistableBundle.putLongArray(key, (long[]) bundle.get(key));
                    } else if (bundle.get(key) instanceof Long) {
                        persistableBundle.putLong(key, (long) bundle.get(key));
                    } else if (bundle.get(key) instanceof int[]) {
                        persistableBundle.putIntArray(key, (int[]) bundle.get(key));
                    } else if (bundle.get(key) instanceof Integer) {
                        persistableBundle.putInt(key, (int) bundle.get(key));
                    } else if (bundle.get(key) instanceof double[]) {
                        persistableBundle.putDoubleArray(key, (double[]) bundle.get(key));
                    } else if (bundle.get(key) instanceof Double) {
                        persistableBundle.putDouble(key, (double) bundle.get(key));
                    } else if (bundle.get(key) instanceof boolean[]) {
                        persistableBundle.putBooleanArray(key, (boolean[]) bundle.get(key));
                    } else if (bundle.get(key) instanceof Boolean) {
                        persistableBundle.putBoolean(key, (boolean) bundle.get(key));
                    } else if (bundle.get(key) instanceof String[]) {
                        persistableBundle.putStringArray(key, (String[]) bundle.get(key));
                    } else if (bundle.get(key) instanceof String) {
                        persistableBundle.putString(key, (String) bundle.get(key));
                    } else if (bundle.get(key) instanceof PersistableBundle) {
                        persistableBundle.putPersistableBundle(key, (PersistableBundle) bundle.get(key));
                    }
                }
            }
        }
        return persistableBundle;
    }
}
