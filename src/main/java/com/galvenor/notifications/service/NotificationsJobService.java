/*
 * Runs as a JobService that takes commands from job extras, keeps notification records in a
 * NotificationsManager store, and posts Android notifications or schedules later jobs that post
 * them. onStartJob copies the job's extras into an Intent and passes it to receiveCommands.
 * receiveCommands dispatches on the action and then, while the service is active, sends due
 * exact-time and inexact notifications through SendExactTimeNotification. Posting a notification
 * marks its record as shown and then walks its dependency records to post or schedule the
 * notifications it unlocks. onCreate must run first because it creates manager, and the static
 * flags are shared by every instance and by the inner background task.
 */
package com.galvenor.notifications.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.galvenor.notifications.Jobs.Util;
import com.galvenor.notifications.common.CustomNotification;
import com.galvenor.notifications.common.CustomNotificationFactory;
import com.galvenor.notifications.common.Logger;
import com.galvenor.notifications.common.NotificationDependency;
import com.galvenor.notifications.common.NotificationDependencyFactory;
import com.galvenor.notifications.common.Tools;
import com.galvenor.notifications.common.intent.ShowNotificationActivedByTimerIntent;
import com.galvenor.notifications.common.intent.StartServiceAfterReboot;
import com.galvenor.notifications.common.receivers.NotificationPublisher;
import com.galvenor.notifications.storage.NotificationsManager;
import com.galvenor.notifications.wrapper.AbstractNotificationsWrapper;

import java.util.List;
import java.util.Random;
import java.util.Vector;

/**
 * Needs API 23 because stopScheduledNotification and getActiveNotifications query JobScheduler
 * pending jobs and active status bar notifications.
 */
@RequiresApi(api = Build.VERSION_CODES.M)
public class NotificationsJobService extends JobService {

    private static final int ONE_MIN = 1000 * 60;
    private static final int JOB_ID = 1;
    public  static final String TAG = "JobService";
    /**
     * The same id in every process, so onCreate finds the channel it made before on Android O and
     * later, and buildFrom posts to it.
     */
    public  static final String CHANNEL_ID = "com.galvenor.notifications.CHANNEL";
    public  static final String CHANNEL_NAME = "ANDROID CHANNEL";

    /**
     * Chooses the log text in onStartJob and decides in WaitToProgramExit whether manager is
     * disposed and whether the service is started again; onDestroy resets it to false.
     */
    private        static boolean             serviceStarted = false;
    /**
     * Stops showInexactNotificationsAsync from starting a second background task, and makes
     * onDestroy keep manager alive while the task may still use it; the task's finally block
     * clears it.
     */
    private        static boolean             taskStarted = false;
    /**
     * In-memory copy of the NOTIFICATION_SERVICE_ACTIVE preference, loaded in onCreate and written
     * by setServiceActive. It gates sendNotificationsWaitingToSendNow, sendNow and
     * SendInexactNotifications, so nothing is sent until an ACTIVATE command has set it.
     */
    private static boolean serviceActive = false;
    /**
     * Holds the parameters of the most recent job received by onStartJob.
     */
    private static JobParameters _mParams = null;

    private static int               sendNotificationID = 1;
    /**
     * Polling interval of WaitToProgramExit in seconds; the value 5 gives a sleep of 1000 * 5 =
     * 5000 ms per check.
     */
    private        static long              secondsToFindGameState = 5;
    /**
     * The single background task, shared across instances; showInexactNotificationsAsync replaces
     * it only when it is finished or not working.
     */
    private static WaitToProgramExit task = null;
    /**
     * Store of notification and dependency records; created in onCreate and released in onDestroy
     * or by WaitToProgramExit, so every command handler depends on onCreate having run.
     */
    private NotificationsManager manager = null;
    private static final String NOTIFICATION_SERVICE_ACTIVE_KEY = "NOTIFICATION_SERVICE_ACTIVE";

    /**
     * Posts a fixed test notification that opens the app's launch activity. getIdentifier returns
     * 0 for a missing name rather than throwing, so the app_icon lookup runs only if the first
     * lookup throws.
     */
    private void SendTestNotification(){
        String packageName = getPackageName();
        int icon = 0;
        try{
            icon = getResources().getIdentifier("ic_stat_notify_msg", "drawable", packageName);
        }catch (Exception ex){
            icon = getResources().getIdentifier("app_icon", "drawable", packageName);
        }

        long when = System.currentTimeMillis();

        CharSequence contentTitle = "test notif";
        CharSequence contentText  = "test notif content";
        CharSequence ticker       = "test ticker";
        String name = "test notification";
        int num = 2;

        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
        // Request code 0 with no flags, so every call shares one PendingIntent for the launch
        // intent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launchIntent, 0);

        NotificationManager notManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setTicker(ticker)
                .setWhen(when)
                .setNumber(num)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(contentIntent);

        Notification not = builder.build();
        // Posts with tag "test notification" and id 2; a second call replaces the first, because
        // Android keys notifications by tag and id, and num also sets the badge count.
        notManager.notify(name, num, not);
    }

    /**
     * Inserts or updates a record. manager.contains returns the stored id or -1. For example, a
     * stored id of 7 is copied onto the incoming notification, its pending jobs are cancelled, and
     * the record is updated. A stored id of 0 updates the record without cancelling jobs. -1
     * inserts it as new.
     */
    private void addNotification(Intent intent) {
        CustomNotification notification = CustomNotificationFactory.convertNotificationFromIntent(intent);
        int id = manager.contains(notification);
        if (id != -1) {
            notification.setId(id);
            if (id > 0) {
                // Pending jobs are matched by name, so changing a notification cancels the job
                // that would post the old version before the new data is saved.
                stopScheduledNotification(notification);
            }
            manager.updateNotification(notification);
        } else {
            manager.addNotification(notification);
        }
    }

    private void addNotificationDependency(Intent intent) {
        NotificationDependency notification = NotificationDependencyFactory.convertNotificationFromIntent(intent);
        manager.addNotificationDependency(notification);
    }

    /**
     * Turns a record into a platform Notification, or throws a RuntimeException when the icon or
     * the text is missing. The exception is not caught here, so it reaches whichever caller is
     * sending the notification. The icon name falls back to "ic_launcher_round" when it is null,
     * empty or "-".
     */
    private Notification buildFrom(CustomNotification customNotification) {
        String iconName = "";
        if (customNotification.getIconName() != null && !customNotification.getIconName().isEmpty() && !customNotification.getIconName().equals("-")) {
            iconName = customNotification.getIconName();
        } else {
            iconName = "ic_launcher_round";
        }
        int icon = 0;
        try {
            icon = getResources().getIdentifier(iconName, "drawable", getPackageName());
        }catch(Exception ex){
            icon = getResources().getIdentifier("app_icon", "drawable", getPackageName());
        }
        if (checkRequirementsSatisfiedForNotification(icon, customNotification)) {
            CharSequence ticker         = customNotification.getTickerText();
            CharSequence contentTitle   = customNotification.getTitle();
            CharSequence contentText    = customNotification.getMessage();

            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());

            // An id of 0 means the record has no id assigned yet. The stored id is looked up and
            // saved so that the PendingIntent request code and the notify id below match the
            // record.
            if(customNotification.getId() == 0) {
                customNotification.setId(manager.contains(customNotification));
                manager.updateNotificationId(customNotification.getName(), customNotification.getId());
            }

            // The launch intent carries the notification name, so the opened activity can tell
            // which notification was tapped. SINGLE_TOP reuses an activity that is already on top
            // instead of stacking a new one.
            intent.setType("text/plain");

            intent.putExtra(AbstractNotificationsWrapper.OnStartActivityNotificationNameArgument, customNotification.getName());
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Intents that differ only in extras count as the same PendingIntent. Using the
            // notification id as the request code keeps one PendingIntent per notification, and
            // FLAG_UPDATE_CURRENT refreshes its extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, customNotification.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Priority is applied only in the pre-O branch; on O and later the importance of the
            // CHANNEL_ID channel takes its place.
            int priority = customNotification.getPriorityInt();

            // O and later require a channel id, and onCreate creates CHANNEL_ID before any command
            // can reach this method.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder builder2 = new Notification.Builder(getApplicationContext(), CHANNEL_ID)
                        .setContentTitle(contentTitle)
                        .setContentText(contentText)
                        .setTicker(ticker)
                        .setColor(customNotification.getColor())
                        .setOnlyAlertOnce(true)
                        .setAutoCancel(true)
                        .setGroup(getApplicationContext().getApplicationInfo().name)
                        .setContentIntent(pendingIntent);

                if (icon != 0) {
                    builder2.setSmallIcon(icon);
                }

                if (customNotification.getSoundName() != null) {
                    int soundID = getResources().getIdentifier(customNotification.getSoundName(), "raw", getPackageName());

                    if(soundID != 0) {
                        Uri sound = Uri.parse("android.resource://" + this.getPackageName() + "/" + soundID);

                        customNotification.setSoundUri(sound);
                        builder2.setSound(sound);
                    } else {
                        customNotification.setSoundUri(null);
                    }
                }

                // The default flags depend on what the record supplies. With neither sound nor
                // vibration the value is 23, with vibration but no sound it is 21, and a custom
                // sound sets no defaults, so that sound is kept. In this branch the vibration
                // pattern only affects this choice and is never applied to the builder itself.
                if(customNotification.getSoundUri() == null && customNotification.getVibrationPattern() == null) {
                    builder2.setDefaults(23);
                } else if(customNotification.getSoundUri() == null) {
                    builder2.setDefaults(21);
                }

                return builder2.build();
            } else {
                // The pre-O builder applies the vibration pattern and the priority directly,
                // because there is no channel to carry them.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                        .setContentTitle(contentTitle)
                        .setContentText(contentText)
                        .setTicker(ticker)
                        .setVibrate(customNotification.getVibrationPattern())
                        .setColor(customNotification.getColor())
                        .setOnlyAlertOnce(true)
                        .setAutoCancel(true)
                        .setGroup(getApplicationContext().getApplicationInfo().name)
                        .setPriority(priority)
                        .setContentIntent(pendingIntent);

                if (icon != 0) {
                    builder.setSmallIcon(icon);
                }

                if (customNotification.getSoundName() != null) {
                    int soundID = getResources().getIdentifier(customNotification.getSoundName(), "raw", getPackageName());

                    if(soundID != 0) {
                        Uri sound = Uri.parse("android.resource://" + this.getPackageName() + "/" + soundID);

                        customNotification.setSoundUri(sound);
                        builder.setSound(sound);
                    } else {
                        customNotification.setSoundUri(null);
                    }
                }

                if(customNotification.getSoundUri() == null && customNotification.getVibrationPattern() == null) {
                    builder.setDefaults(23);
                } else if(customNotification.getSoundUri() == null) {
                    builder.setDefaults(21);
                }

                return builder.build();
            }
        } else {
            // Reached when the icon resolved to 0 or the title or message is null or empty.
            throw new RuntimeException("Required resources missing for notifications!!");
        }
    }
    /**
     * Nos aseguramos de que estén definidos los parametros necesarios para
     * mostrar la notificación.
     * @param iconId       Identificador del ícono que se mostrará.
     * @param notification Notificación
     */
    private boolean checkRequirementsSatisfiedForNotification(int iconId, CustomNotification notification){
        // The null checks come first, so isEmpty is never called on null. Any failure makes
        // buildFrom throw.
        return iconId != 0 &&
        notification.getTitle() != null && !notification.getTitle().isEmpty() && !notification.getTitle().equals("") &&
        notification.getMessage() != null && !notification.getMessage().isEmpty() && !notification.getMessage().equals("");
    }

    /**
     * Reschedules every stored notification if either a boot or a shutdown flag was recorded, then
     * clears both flags. Example: BootCompleted true and ShutDownReceived false cause one
     * reschedule, and both flags are false afterwards, so the next START_SERVICE_AFTER_REBOOT
     * command does nothing. apply writes asynchronously.
     */
    private void checkStatus(Intent intent) {
        boolean completed = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("BootCompleted", false);
        boolean shutdown = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("ShutDownReceived", false);
        Logger.log(TAG, "checkStatus: Rebooted: " + completed + " Shutdown: " + shutdown);
        if(completed || shutdown) {
            rescheduleNotifications();
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putBoolean("BootCompleted", false);
        editor.putBoolean("ShutDownReceived", false);
        editor.apply();
    }

    private void configureService(Intent intent) {
    }

    /**
     * Cancels the notification's pending jobs by name, then marks the stored record inactive using
     * the id found by manager.contains.
     */
    private void deactivateNotification(Intent intent) {
        CustomNotification notification = CustomNotificationFactory.convertNotificationFromIntent(intent);
        int id = manager.contains(notification);
        notification.setId(id);
        stopScheduledNotification(notification);
        manager.setNotificationsActive(notification.getId(), false);
    }

    /**
     * Returns a value from 0 to 99999 inclusive, from a new Random each call.
     */
    public static int getRandomNumber() {
        Random rn = new Random();
        return rn.nextInt(100000);
    }

    /**
     * Reads the persisted flag, defaulting to false. This works without a running service
     * instance, and showNotification(Intent) uses it instead of the static copy.
     */
    public static boolean isServiceActive(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(NOTIFICATION_SERVICE_ACTIVE_KEY, false);
    }

    /**
     * Método que se encarga de recibir y ejecutar los comandos que llegan al servicio.
     * @param intent Intent cuya acción indica el comando a ejecutar.
     */
    private void receiveCommands(Intent intent) {
        String action = intent.getAction();
        Logger.log(TAG, "Action: " + action);
        // A job without an action only flushes pending notifications.
        if(action == null) {
            sendNotificationsWaitingToSendNow();
            SendInexactNotifications();
        } else {
            Logger.log(TAG, "Action service arrived: " + action);
            switch(action){
                case "com.galvenor.notifications.CONFIGURE_SERVICE_ACTION":
                    configureService(intent);
                    break;
                case "com.galvenor.notifications.ACTIVATE_SERVICE_ACTION":
                    setServiceActive(true);
                    break;
                case "com.galvenor.notifications.DEACTIVATE_SERVICE_ACTION":
                    setServiceActive(false);
                    // Returns before the flush, because deactivation has just cancelled every
                    // scheduled job and the flush would send nothing while inactive.
                    return;
                case "com.galvenor.notifications.ADD_NOTIFICATION_ACTION":
                    addNotification(intent);
                    break;
                case "com.galvenor.notifications.REMOVE_NOTIFICATION_ACTION":
                    removeNotification(intent);
                    break;
                case "com.galvenor.notifications.ADD_NOTIFICATION_DEPENDENCY_ACTION":
                    addNotificationDependency(intent);
                    break;
                case "com.galvenor.notifications.REMOVE_NOTIFICATION_DEPENDENCY_ACTION":
                    removeNotificationDependency(intent);
                    break;
                case "com.galvenor.notifications.DEACTIVATE_NOTIFICATION_ACTION":
                    deactivateNotification(intent);
                    break;
                case "com.galvenor.notifications.UPDATE_NOTIFICATION_ACTION":
                    updateNotification(intent);
                    break;
                case "com.galvenor.notifications.SHOW_NOW_DELAYED_NOTIFICATION_ACTION":
                    showNotification(intent);
                    // A timer-fired job posts just that one notification and skips the general
                    // flush.
                    return;
                case "com.galvenor.notifications.START_SERVICE_AFTER_REBOOT_ACTION":
                    checkStatus(intent);
                    break;
                default:

            }
            sendNotificationsWaitingToSendNow();
            SendInexactNotifications();
        }
    }

    /**
     * Checks every scheduled record after the service starts and schedules again any whose alarm
     * check fails. The logged flag is false if at least one was rescheduled.
     */
    private void recoveryFromCrash() {
        Vector<CustomNotification> scheduledNotifications = manager.getScheduledNotifications();
        boolean ok = true;
        for(int i = 0; i < scheduledNotifications.size(); i++) {
            if(!isAlarmWorking(scheduledNotifications.get(i))) {
                scheduleNotification(scheduledNotifications.get(i));
                ok = false;
            }
        }
        Logger.log(TAG, "Everything is fine?: " + ok);
    }

    /**
     * Cancels the notification's pending jobs and persists its sent data with both flags false,
     * through the record's name.
     */
    private void removeNotification(Intent intent) {
        CustomNotification notification = CustomNotificationFactory.convertNotificationFromIntent(intent);
        int id = manager.contains(notification);
        notification.setId(id);
        stopScheduledNotification(notification);
        notification.setActive(false);
        manager.updateNotificationSentData(notification.getName(), false, false);
    }

    private void removeNotificationDependency(Intent intent) {
        NotificationDependency notification = NotificationDependencyFactory.convertNotificationFromIntent(intent);
        manager.removeNotificationDependency(notification);
    }

    /**
     * Handles the notifications unlocked by the one just sent. Only active records that have not
     * been shown yet are considered. Unscheduled exact-time records are sent with the dependency's
     * time-between as their minimum delay. Unscheduled inexact records trigger a pass over the
     * whole inexact list, once for each such dependency. Scheduled records have their job
     * cancelled and their delay recomputed.
     */
    private void rescheduleDependencyNotification(CustomNotification notificationSended) {
        Vector<NotificationDependency> dependencies = manager.getUnlockedNotificationsBy(notificationSended.getName());
        if(!dependencies.isEmpty()) {
            for(int j = 0; j < dependencies.size(); j++) {
                CustomNotification unlockedNotification = manager.getNotification(dependencies.get(j).getNotificationNameID());
                if(unlockedNotification != null) {
                    if(unlockedNotification.isActive() && !unlockedNotification.wasShowed()) {
                        if(!unlockedNotification.isScheduled()) {
                            if(unlockedNotification.isExactTime()) {
                                // Sends only if the name is still in one of the manager's two due
                                // lists.
                                if(canBeShowed(unlockedNotification.getName())) {
                                    sendNow(unlockedNotification, dependencies.get(j).getTimeBetween());
                                }
                            } else {
                                SendInexactNotifications();
                            }
                        } else {
                            if(unlockedNotification.isScheduled()) {
                                stopScheduledNotification(unlockedNotification);
                                Log.w(TAG, "rescheduleDependencyNotification");
                                // The delay is the larger of the dependency gap and the time still
                                // left. Example: a gap of 60000 and 10000 ms left give 60000 ms,
                                // and the timestamp is reset to now, so the new due moment is now
                                // plus 60000.
                                long milis = getTimeToShowNotification(unlockedNotification, dependencies.get(j).getTimeBetween());
                                if(milis > 0) {
                                    unlockedNotification.setTime(milis);
                                    unlockedNotification.setTimestamp(System.currentTimeMillis());
                                    scheduleNotification(unlockedNotification);
                                    Logger.log(TAG, "Scheduled notification to show in " + (milis / 1000) + "s");
                                } else {
                                    // Posts immediately only when the gap is not positive and the
                                    // original due time has already passed. Posting can unlock
                                    // further dependencies in turn.
                                    showNotification(unlockedNotification, buildFrom(unlockedNotification));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void rescheduleNotifications() {
        manager.rescheduleNotifications();
        Logger.log(TAG, "rescheduled Notifications");
    }

    /**
     * Copies the notification's extras, with the SHOW_NOW_DELAYED action, into a timer intent and
     * passes it to Util.scheduleJob. stopScheduledNotification recognises these jobs by the
     * "action" and "NAME" extras, so the action string must stay the same in both places. getTime
     * holds the remaining delay that callers set just before calling. The record is then marked
     * scheduled and saved.
     */
    private void scheduleNotification(CustomNotification notification) {
        Logger.log(TAG, "scheduleNotification: " + notification.getName() + "ID: " + notification.getId());
        Intent notificationIntent = new Intent(this, NotificationPublisher.class);
        notificationIntent = CustomNotificationFactory.createIntentForNotification(notification, notificationIntent);
        notificationIntent.setAction("com.galvenor.notifications.SHOW_NOW_DELAYED_NOTIFICATION_ACTION");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, notification.getId(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        long futureInMillis = SystemClock.elapsedRealtime() + notification.getTime();
        ShowNotificationActivedByTimerIntent jobIntent = new ShowNotificationActivedByTimerIntent(getApplicationContext());
        CustomNotificationFactory.copyIntentExtras(notificationIntent, jobIntent);
        Util.scheduleJob(getApplicationContext(), jobIntent);

        notification.setScheduled(true);
        manager.updateNotification(notification);
    }

    /**
     * Does nothing while inactive. Each due record goes through SendExactTimeNotification with no
     * extra delay, which posts it if its time has passed and schedules it otherwise.
     */
    private void sendNotificationsWaitingToSendNow() {
        if(serviceActive) {
        Vector<CustomNotification> notificationsToSend = manager.getNotificationsToShowNow();
        for(int i = 0; i < notificationsToSend.size(); i++) {
            CustomNotification notification = notificationsToSend.get(i);
                if(notification != null) {
                    SendExactTimeNotification(notification, 0);
                }
            }
        }
    }

    /**
     * Same gate as the flush, for one notification with a dependency delay as the minimum wait.
     */
    private void sendNow(CustomNotification notification, long extraTimestamp) {
        if(serviceActive) {
            if(notification != null){
                SendExactTimeNotification(notification, extraTimestamp);
            }
        }
    }

    /**
     * Updates the static flag and the persisted preference together, so isServiceActive agrees
     * with it. Deactivating also cancels every scheduled job and clears their scheduled flags.
     */
    private void setServiceActive(boolean active) {
        serviceActive = active;
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean(NOTIFICATION_SERVICE_ACTIVE_KEY, serviceActive).apply();
        if (!serviceActive) {
            stopSchedulingNotifications();
        }
    }

    /**
     * Starts a WaitToProgramExit at most once until that task's finally block clears taskStarted.
     * A finished task is dropped and a new one started. A task that exists but is not working is
     * cancelled and replaced, and a working task is left alone.
     */
    @Deprecated
    private void showInexactNotificationsAsync() {
        if(!taskStarted) {
            taskStarted = true;
            if(task != null && task.getStatus().equals(AsyncTask.Status.FINISHED)) {
                task = null;
            }
            if(task == null) {
                task = new WaitToProgramExit(this);
                task.execute("", "");
            } else if(!task.isWorking()) {
                task.cancel(true);
                task = new WaitToProgramExit(this);
                task.execute("", "");
            }
        }
    }

    /**
     * Método que se ejecuta cuando al reprogramar o cancelar una notificación
     * es necesario detener el timer que la despierta.
     */
    private void stopScheduledNotification(CustomNotification notification) {
        Logger.log(TAG, "stopScheduledNotification: " + notification.getName());
        int id = notification.getId();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            JobScheduler scheduler = getApplicationContext().getSystemService(JobScheduler.class);
            List<JobInfo> jobInfoList = scheduler.getAllPendingJobs();
            // Scans every pending job of the app. It cancels those whose "action" extra equals
            // SHOW_NOW_DELAYED and whose "NAME" extra equals the notification's name, both
            // compared ignoring case, so duplicate jobs for one name are all removed.
            for (JobInfo jobInfo : jobInfoList) {
                if(jobInfo.getExtras().get("action") != null && "com.galvenor.notifications.SHOW_NOW_DELAYED_NOTIFICATION_ACTION".compareToIgnoreCase((String) jobInfo.getExtras().get("action")) == 0) {
                   if(jobInfo.getExtras().get("NAME") != null && notification.getName().compareToIgnoreCase((String) jobInfo.getExtras().get("NAME")) == 0) {
                       Logger.log("JobScheduler", "NotificationsJobService - Job stopped: " + jobInfo.getExtras().get("NAME"));
                       scheduler.cancel(jobInfo.getId());
                   }
                }
            }
        }
    }

    /**
     * Updating uses the same insert-or-update path as adding.
     */
    private void updateNotification(Intent intent) {
        addNotification(intent);
    }

    /**
     * Builds the Notification first, so an invalid record throws before anything is scheduled. A
     * positive delay is stored as the new time, with now as the new timestamp, which keeps time
     * plus timestamp equal to the absolute due moment. Example: time 300000, timestamp T, now
     * T+120000 give 180000 ms, stored as time 180000 and timestamp T+120000, still due at
     * T+300000.
     */
    public void SendExactTimeNotification(CustomNotification notification, long extraTime) {
        Notification not = buildFrom(notification);
        long milis = getTimeToShowNotification(notification, extraTime);
        if (milis > 0) {
            notification.setTime(milis);
            notification.setTimestamp(System.currentTimeMillis());
            scheduleNotification(notification);
            Logger.log(TAG, "Scheduled notification to show in " + (milis / 1000) + "s");
        } else {
            showNotification(notification, not);
        }
    }

    /**
     * While active, sends each record from the manager's later list through the same exact-time
     * path with no extra delay.
     */
    public void SendInexactNotifications() {
        if(serviceActive) {
            Vector<CustomNotification> notificationsToSend = manager.getNotificationsToShowLater();
            if (notificationsToSend.isEmpty()) {
                Logger.log(TAG, "No scheduled notifications to show");
            } else {
                for (int i = 0; i < notificationsToSend.size(); i++) {
                    CustomNotification notification = notificationsToSend.get(i);
                    SendExactTimeNotification(notification, 0);
                    Logger.log(TAG, "showInexactNotificationsAsync " + notification.getName());
                }
            }
        }

    }

    /**
     * Returns true if the name appears in either the later list or the now list; the name
     * comparison is case-sensitive.
     */
    public boolean canBeShowed(String name) {
        boolean shown = false;
        Vector<CustomNotification> inexactTimeNotifications = manager.getNotificationsToShowLater();
        Vector<CustomNotification> exactTimeNotifications = manager.getNotificationsToShowNow();
        for(int i = 0; i < inexactTimeNotifications.size(); i++) {
            if(inexactTimeNotifications.get(i).getName().equals(name)) {
                shown = true;
                break;
            }
        }
        for(int i = 0; i < exactTimeNotifications.size(); i++) {
            if(exactTimeNotifications.get(i).getName().equals(name)) {
                shown= true;
                break;
            }
        }
        Logger.log(TAG, "canBeShowed " + name + " " + shown);
        return shown;

    }

    /**
     * Defers the final decision to the store. It logs the same text as canBeShowed.
     */
    public boolean canBeShowedFinally(String name) {
        boolean shown = manager.canBeShowedFinally(name);
        Logger.log(TAG, "canBeShowed " + name + " " + shown);
        return shown;

    }

    /**
     * Called on every onCreate. The platform keeps an existing channel with the same id, so the
     * importance, lights and vibration set here take effect only when the channel is first
     * created.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void createChannels(){
        // create android channel
        NotificationChannel androidChannel = new NotificationChannel(CHANNEL_ID,
                CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        // Sets whether notifications posted to this channel should display notification lights
        androidChannel.enableLights(true);
        // Sets whether notification posted to this channel should vibrate.
        androidChannel.enableVibration(true);
        // Sets the notification light color for notifications posted to this channel
        androidChannel.setLightColor(Color.GREEN);
        // Sets how notifications posted to this channel appear on the lockscreen
        androidChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(androidChannel);

    }

    /**
     * A null packageName includes every active status bar notification. Otherwise only those from
     * that package are included. Each one is mapped to a stored record through its notify id,
     * which showNotification sets to the record id.
     */
    public Vector<CustomNotification> getActiveNotifications(String packageName) {
        Vector<CustomNotification> notifications = new Vector<CustomNotification>();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager notificationsManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            StatusBarNotification[] sbns = notificationsManager.getActiveNotifications();
            for(int i = 0; i < sbns.length; i++) {
                if(packageName == null || (packageName != null && sbns[i].getPackageName().equals(packageName))) {
                    notifications.add(manager.getNotification(sbns[i].getId()));
                }
            }
        }
        return notifications;
    }

    /**
     * Método que se encarga de calcular el tiempo que falta para disparar la notificación.
     * @param notification Instancia de clase CustomNotification que contiene el tiempo a evaluar.
     * @param extraTime    Tiempo agregado por dependencia, 0 si no lo tiene.
     * @return long        Tiempo en milisegundos que queda para mostrar la notificación.
     */
    public long getTimeToShowNotification(CustomNotification notification, long extraTime) {
        long now = System.currentTimeMillis();
        long comparision = notification.getTime() + notification.getTimestamp();
        // Example: time 600000, timestamp T and now T+700000 give -100000. With extraTime 0 the
        // result is 0, so the notification is posted now. With extraTime 30000 it waits 30000 ms.
        // The result is negative only if extraTime is negative.
        long milis = Math.max(extraTime, comparision - now);
        Logger.log(TAG, "rescheduleDependencyNotification for:" + notification.getName() + " | now: " + now + " | ExtraTime: " + extraTime + " | TimeToShow: " + (milis / 1000) + "s | oldTimestamp: " + notification.getTimestamp());
        return milis;
    }

    /**
     * Método que informa si un alarm timer se encuentra corriendo.
     * Actualmente siempre lo considera activo.
     * @param notification Instancia de CustomNotification con el id y el tiempo esperado.
     * @return boolean     Resultado de la verificación.
     */
    public boolean isAlarmWorking(CustomNotification notification) {
        boolean workingAlarm = true;
        Intent intent = new Intent(this, NotificationPublisher.class);
        intent = CustomNotificationFactory.createIntentForNotification(notification, intent);
        Logger.log(TAG, "alarm is " + (workingAlarm ? "" : "not") + " working...");
        return workingAlarm;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (manager == null) {
            Logger.log("Notifications", "On Create. Library Version: 0.5.410 (410)");
            manager = new NotificationsManager(getApplicationContext());
            serviceActive = isServiceActive(getApplicationContext());
        }
        recoveryFromCrash();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){ // Build.VERSION_CODES.O:26
            createChannels();
        }
    }

    @Override
    public void onDestroy() {
        // Keeps manager while the background task is running, because that task still calls
        // SendInexactNotifications and releases the manager itself in its cancel and finish
        // callbacks.
        if (!taskStarted){
            manager.dispose();
            manager = null;
        }
        serviceStarted = false;
        Logger.log(TAG, "service done");
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        if(params.getExtras().get("action") != null && params.getExtras().get("NAME") != null) {
            Logger.log("JobScheduler", "NotificationsJobService OnStartJob (" + params.getJobId() + ") for " + params.getExtras().get("NAME") + ": " + params.getExtras().get("action"));
        } else if(params.getExtras().get("action") != null) {
            Logger.log("JobScheduler", "NotificationsJobService OnStartJob (" + params.getJobId() + "): " + params.getExtras().get("action"));
        } else {
            Logger.log("JobScheduler", "NotificationsJobService OnStartJob (" +params.getJobId() + "): NULL");
        }
        // Keeps the parameters of the latest job.
        _mParams = params;
        // Copy the job extras into an intent so they can be handled like a service command
        Intent intent = new Intent();
        Bundle bu = new Bundle();
        if(params.getExtras() != null) {
            for (String key : params.getExtras().keySet()) {
                Object value = params.getExtras().get(key);
                if (key.compareToIgnoreCase("action") == 0) {
                    intent.setAction((String) value);
                } else if(value instanceof long[]) {
                    bu.putLongArray(key, (long[]) value);
                } else if(value instanceof Long) {
                    bu.putLong(key, ((Long) value).longValue());
                } else if(value instanceof int[]) {
                    bu.putIntArray(key, (int[]) value);
                } else if(value instanceof Integer) {
                    bu.putInt(key, ((Integer) value).intValue());
                } else if(value instanceof double[]) {
                    bu.putDoubleArray(key, (double[])value);
                } else if(value instanceof Double) {
                    bu.putDouble(key, ((Double) value).doubleValue());
                } else if(value instanceof boolean[]) {
                    bu.putBooleanArray(key, (boolean[]) value);
                } else if(value instanceof Boolean) {
                    bu.putBoolean(key, ((Boolean) value).booleanValue());
                } else if(value instanceof String[]) {
                    bu.putStringArray(key, (String[]) value);
                } else if(value instanceof String) {
                    bu.putString(key, (String) value);
                } else if(value instanceof Bundle) {
                    bu.putBundle(key, (Bundle) value);
                }
            }
        }

        intent.putExtras(bu);

        if (!serviceStarted) {
            Logger.log(TAG, "Initializing service...");
        } else {
            Logger.log(TAG, "The service is currently running, receiving new intent..");
        }
        if (intent == null) {
            return true;
        } else {
            // Returning false tells JobScheduler the work is already done, so jobFinished is never
            // needed.
            receiveCommands(intent);
            return false;
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks JobScheduler to reschedule a job that the system stopped early.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Logger.log(TAG, "Task Removed!");
        try {
            StartServiceAfterReboot restartServiceTask = new StartServiceAfterReboot(getApplicationContext());
            restartServiceTask.setPackage(getPackageName());
        } catch (Exception e) {
            // Logs the exception message under the literal tag "TAG".
            Log.e("TAG", e.getMessage());
        }
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Method that start and displays notification actived by timer or by service or any
     * other mode.
     * @param intent Contiene la información que se cristaliza en un objeto,
     *               que instancia una notificación que se le enviará a Android.
     */
    public void showNotification(Intent intent) {
        // Acts only while the persisted flag is on. It continues only when the stored record with
        // the same name has the same id as the fired job, so a job left over from a replaced
        // record is ignored. A record with no repeats left that has already been shown just has
        // its remaining jobs cancelled.
        boolean active = isServiceActive(getApplicationContext());
        if(active) {
            CustomNotification notification = CustomNotificationFactory.convertNotificationFromIntent(intent);
            CustomNotification notificationDB = manager.getNotification(notification.getName());
            if (notificationDB != null && notificationDB.getId() == notification.getId()) {
                if (notificationDB.getRepeats() <= 0 && notificationDB.wasShowed()) {
                    stopScheduledNotification(notificationDB);
                } else {
                    if(canBeShowedFinally(notificationDB.getName())) {
                        // Content comes from the intent's copy, but the stored record is the one
                        // marked shown and saved.
                        showNotification(notificationDB, buildFrom(notification));
                    } else {
                        // If the store refuses the final showing, the record is left unscheduled
                        // and saved with its current active state, repeats and time.
                        notificationDB.setScheduled(false);
                        manager.updateNotificationSentData(notificationDB.getName(), notificationDB.isScheduled(), notificationDB.isActive(), notificationDB.getRepeats(), notificationDB.getTime());
                    }
                }
            }
        }
    }

    /**
     * Posts with the record name as tag and the record id as notify id, so the same pair replaces
     * an earlier posting. It then saves the record as shown and not scheduled and cancels leftover
     * jobs for inactive records. Finally it hands off to the dependency walk, which can post
     * further notifications in a chain.
     */
    public void showNotification(CustomNotification notification, Notification not) {
        NotificationManager notManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Logger.log(TAG, "Displaying notification " + notification.getName() + " ID:" + notification.getId());
        notManager.notify(notification.getName(), notification.getId(), not);
        notification.setScheduled(false);
        notification.setShowed(true);
        manager.updateNotification(notification);
        if (!notification.isActive()) {
            stopScheduledNotification(notification);
        }
        rescheduleDependencyNotification(notification);
    }

    /**
     * For each scheduled record, cancels its jobs, clears the scheduled flag and saves it with its
     * current active state, repeats and time.
     */
    public void stopSchedulingNotifications() {
        Vector<CustomNotification> scheduledNotifications = manager.getScheduledNotifications();
        for (CustomNotification notification : scheduledNotifications) {
            stopScheduledNotification(notification);
            notification.setScheduled(false);
            manager.updateNotificationSentData(notification.getName(), notification.isScheduled(), notification.isActive(), notification.getRepeats(), notification.getTime());
        }
    }

    /**
     * Background task that uses the enclosing service's manager and static flags. It polls
     * Tools.isAppRunning until the app reports not running, then sends inexact notifications. If
     * the task ends without result "Executed" and serviceStarted is false, it starts the service
     * again: as a job on O and later, or through startService before that.
     */
    public class WaitToProgramExit extends AsyncTask<String, Void, String> {
        private boolean isWorking = false;
        private String result;
        private Context context;

        public WaitToProgramExit(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... strings) {
            Logger.log(TAG, "showInexactNotificationsAsync");
            try {
                isWorking = true;
                while(Tools.isAppRunning(context)) {
                    // Sleeps 1000 * secondsToFindGameState ms between checks; an interrupt leaves
                    // the loop through the InterruptedException handler.
                    Thread.sleep(1000L * secondsToFindGameState);
                }

                Logger.log(TAG, "APP closed.");
                // Runs on the background thread, not the main thread, and only while the service
                // is active.
                SendInexactNotifications();
                Logger.log(TAG, "showInexactNotificationsAsync task closed");
                this.result = "Executed";
            } catch (InterruptedException ex) {
                taskStarted = false;
                isWorking = false;
                Logger.log(TAG, "showInexactNotificationsAsync task interrupted!! " + ex.getMessage());
                this.result = "Interrupted";
            } catch (IllegalStateException illegalEx) {
                Logger.log(TAG, "IllegalStateException: " + illegalEx.getMessage());
                this.result = "Interrupted";
            } catch (RuntimeException runtimeEx) {
                Logger.log(TAG, "RuntimeException: " + runtimeEx.getMessage());
                this.result = "Interrupted";
            } finally {
              // Cleared in every outcome, so showInexactNotificationsAsync can start a new task.
              taskStarted = false;
              isWorking = false;
              // The restart is skipped after a normal run or while serviceStarted is true.
              if (!result.equals("Executed") && !serviceStarted) {
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                      Logger.log("JobScheduler", "NotificationsService - scheduleJob");
                      Util.scheduleJob(context, new StartServiceAfterReboot(context));
                  } else {
                      Logger.log("JobScheduler", "NotificationsService - startService");
                      startService(new StartServiceAfterReboot(context));
                  }
              }
              return result;
            }

        }

        /**
         * True only between the start of doInBackground and its finally block.
         */
        public boolean isWorking() {
            return this.isWorking;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // On cancellation, releases the store unless serviceStarted is set, and clears the
            // field so it is not released twice.
            if (!serviceStarted && (manager != null)) {
                manager.dispose();
                manager = null;
            }
        }

        @Override
        protected void onCancelled(String s) {
            super.onCancelled(s);
            // Same release as the no-argument onCancelled, for the variant that receives the
            // result.
            if (!serviceStarted && (manager != null)) {
                manager.dispose();
                manager = null;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // After a completed run, disposes the store when serviceStarted is false but leaves
            // the field set.
            if (!serviceStarted && (manager != null)) {
                manager.dispose();
            }
        }
    }
}
