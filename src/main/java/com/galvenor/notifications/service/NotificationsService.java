/*
 * Runs as a background service that keeps a persistent store of custom notifications, schedules
 * them with AlarmManager and posts them to the status bar. Each started intent reaches
 * onHandleIntent, and receiveCommands dispatches on its action string to add, update, remove,
 * deactivate or show a notification, or to change service settings. Most actions then sweep the
 * store for notifications that are due now or deferred. Alarms fire a broadcast at
 * NotificationPublisher using the notification id as the request code; a SHOW_NOW_DELAYED action
 * later displays the notification and releases the notifications that depend on it. onCreate has
 * to run first, because it creates the store and reloads the active flag and the alarm type from
 * preferences.
 */
package com.galvenor.notifications.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.galvenor.notifications.Jobs.Util;
import com.galvenor.notifications.common.CustomNotification;
import com.galvenor.notifications.common.CustomNotificationFactory;
import com.galvenor.notifications.common.Logger;
import com.galvenor.notifications.common.NotificationDependency;
import com.galvenor.notifications.common.NotificationDependencyFactory;
import com.galvenor.notifications.common.Tools;
import com.galvenor.notifications.common.intent.StartServiceAfterReboot;
import com.galvenor.notifications.common.receivers.ConfigurationsProperties;
import com.galvenor.notifications.common.receivers.NotificationPublisher;
import com.galvenor.notifications.storage.NotificationsManager;
import com.galvenor.notifications.wrapper.AbstractNotificationsWrapper;

import java.util.Random;
import java.util.Vector;

public class NotificationsService extends IntentService {
    public final static String TAG = "Notifications";
    /**
     * Converted from a random number between 0 and 99999 when the class loads, so the value can
     * differ each time the process starts.
     */
    public final static String CHANNEL_ID = String.valueOf(getRandomNumber());
    public static final String CHANNEL_NAME = "ANDROID CHANNEL";
    private static final String NOTIFICATION_SERVICE_ACTIVE_KEY = "NOTIFICATION_SERVICE_ACTIVE";
    private static final int ONE_MIN = 60 * 1000;
    /**
     * These static flags are shared by every instance in the process and go back to false when the
     * process restarts. serviceStarted tracks onStartCommand/onDestroy, and taskStarted keeps
     * onDestroy from disposing the store while the background poller may still use it.
     */
    private static boolean serviceStarted = false;
    private static boolean taskStarted = false;
    /**
     * Gates every send path. It is mirrored in preferences by setServiceActive and reloaded in
     * onCreate, so a fresh process reads the last value.
     */
    private static boolean serviceActive = false;
    private static int sendNotificationID = 1;
    /**
     * Polling interval of the background poller, in seconds; 5 gives a sleep of 1000 * 5 = 5000 ms
     * between checks.
     */
    private static long secondsToFindGameState = 5;
    /**
     * Single poller kept in a static field so that a later instance can see whether it is still
     * running.
     */
    private static WaitToProgramExit task = null;
    private static final int JOB_ID = 1;

    /**
     * Per-instance pair that scheduleNotification combines into one of four alarm types; both
     * false, the default, gives RTC with no wakeup.
     */
    private boolean wakeUpAlarm = false;
    private boolean realTimeAlarm = false;

    /**
     * Created in onCreate and disposed in onDestroy, or by the poller's cancel paths when the
     * service is no longer started.
     */
    private NotificationsManager manager = null;

    public static int getRandomNumber() {
        Random random = new Random();
        return random.nextInt(100000);
    }

    /**
     * Reads the persisted flag rather than the static field, so it works before onCreate has run;
     * false when the flag was never written.
     */
    public static boolean isServiceActive(Context applicationContext) {
        return PreferenceManager.getDefaultSharedPreferences(applicationContext).getBoolean(NOTIFICATION_SERVICE_ACTIVE_KEY, false);
    }

    public NotificationsService() {
        super(TAG);
    }

    /**
     * Upserts a notification from intent extras. contains returns -1 for an unknown notification,
     * which is inserted; a known one takes the stored id, and only a positive id has its pending
     * alarm cancelled before the store is updated, so an id of 0 keeps any alarm.
     */
    private void addNotification(Intent intent) {
        CustomNotification notification = CustomNotificationFactory.convertNotificationFromIntent(intent);
        int notificationId = manager.contains(notification);
        if (notificationId != -1) {
            notification.setId(notificationId);//We are updating an existing notification
            //If its id is > 0 its scheduled event is stopped before the notification is updated
            if (notificationId > 0) {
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
     * Builds the platform Notification for display. It picks an icon, validates the icon, title
     * and message, resolves a stored id when the id is still 0, attaches a content intent that
     * relaunches the app with the notification name, and applies sound and vibration defaults. It
     * throws RuntimeException when the requirements fail, and this propagates to every caller.
     */
    private Notification buildFrom(CustomNotification customNotification) {
        String icon = "ic_launcher_round";
        // The default icon is kept when the name is null, empty or the literal "-".
        if (customNotification.getIconName() != null && !customNotification.getIconName().isEmpty() && !customNotification.getIconName().equals("-")) {
            icon = customNotification.getIconName();
        }
        int resourceID;
        try {
            // getIdentifier returns 0 for an unknown name instead of throwing, so the fallback
            // only runs on an exception; a 0 id is rejected by the check below.
            resourceID = getResources().getIdentifier(icon, "drawable", getPackageName());
        } catch (Exception e) {
            resourceID = getResources().getIdentifier("app_icon", "drawable", getPackageName());
        }
        if (!checkRequirementsSatisfiedForNotification(resourceID, customNotification)) {
            throw new RuntimeException("Required resources missing for notifications!!");
        }

        String ticker = customNotification.getTickerText();
        String title = customNotification.getTitle();
        String message = customNotification.getMessage();


        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        //Look up the stored id when it has not been set yet
        if (customNotification.getId() == 0) {
            customNotification.setId(manager.contains(customNotification));
            manager.updateNotificationId(customNotification.getName(), customNotification.getId());
        }

        launchIntent.setType("text/plain");
        launchIntent.putExtra(AbstractNotificationsWrapper.OnStartActivityNotificationNameArgument, customNotification.getName());
        // FLAG_UPDATE_CURRENT below replaces the extras of an existing PendingIntent with the same
        // request code, so the relaunch always carries the newest notification name.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);//Set to only singleTop

        // The notification id is the request code, so each notification gets its own content
        // intent instead of sharing one.
        PendingIntent intent = PendingIntent.getActivity(this, customNotification.getId(), launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        int notificationPriority = customNotification.getPriorityInt();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle(title).setContentText(message)
                .setTicker(ticker)
                .setVibrate(customNotification.getVibrationPattern())
                .setColor(customNotification.getColor())
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setGroup(getApplicationContext().getApplicationInfo().name)
                .setPriority(notificationPriority)
                .setContentIntent(intent);

        if (resourceID != 0) {
            builder.setSmallIcon(resourceID);
        }
        // The sound name refers to a raw resource; a missing resource clears the stored URI so
        // that the defaults branch below treats the notification as silent.
        if (customNotification.getSoundName() != null) {
            int sound = getResources().getIdentifier(customNotification.getSoundName(), "raw", getPackageName());
            if (sound != 0) {
                Uri path = Uri.parse("android.resource://" + getPackageName() + "/" + sound);
                customNotification.setSoundUri(path);
                builder.setSound(path);
            } else {
                customNotification.setSoundUri(null);//Does not have a sound set
            }
        }

        //Fall back to default flags when no sound or vibration is set
        if (customNotification.getSoundUri() != null || customNotification.getVibrationPattern() != null) {
            // Sound and vibration are checked together: when only vibration is set, one default
            // set is added; when both are set, no defaults are applied.
            if (customNotification.getSoundUri() == null) {
                builder.setDefaults(21);
            }

        } else {
            // Neither sound nor vibration is set, so a different default set is applied.
            builder.setDefaults(23);
        }
        return builder.build();
    }

    /**
     * Requires a nonzero icon resource and a title and message that are neither null nor empty.
     */
    private boolean checkRequirementsSatisfiedForNotification(int resourceID, CustomNotification customNotification) {
        return resourceID != 0 && customNotification.getTitle() != null && !customNotification.getTitle().isEmpty() && !customNotification.getTitle().equals("") && customNotification.getMessage() != null && !customNotification.getMessage().isEmpty() && !customNotification.getMessage().equals("");
    }

    /**
     * Reads the boot and shutdown flags that are cached in preferences elsewhere and reschedules
     * the whole store if either one is set.
     */
    private void checkStatus(Intent intent) {
        //Check cached status
        boolean rebooted = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getBoolean("BootCompleted", false);
        boolean shutdown = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getBoolean("ShutDownReceived", false);
        Logger.log(TAG, "checkStatus: Rebooted: " + rebooted + " Shutdown: " + shutdown);
        if (rebooted || shutdown) {//Run rescheduling on reboots and shutdowns
            rescheduleNotifications();
        }
        //reset status cache
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit();
        // Clearing both flags means a later START_SERVICE_AFTER_REBOOT action does not reschedule
        // again unless a flag has been set anew.
        editor.putBoolean("BootCompleted", false);
        editor.putBoolean("ShutDownReceived", false);
        editor.apply();
    }

    /**
     * Persisted, so a new service instance reads the same alarm type in onCreate. Until this
     * action first arrives, alarms are RTC with no wakeup.
     */
    private void configureService(Intent intent) {
        // Missing extras default to false, so a configure intent without them switches the service
        // back to RTC alarms with no wakeup.
        wakeUpAlarm = intent.getBooleanExtra(ConfigurationsProperties.WAKEUP.toString(), false);
        realTimeAlarm = intent.getBooleanExtra(ConfigurationsProperties.REAL_TIME.toString(), false);
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean(ConfigurationsProperties.WAKEUP.toString(), wakeUpAlarm).putBoolean(ConfigurationsProperties.REAL_TIME.toString(), realTimeAlarm).apply();
    }

    /**
     * Unlike removeNotification, this marks the stored notification inactive by id after its alarm
     * is cancelled, so it is kept but no longer sent.
     */
    private void deactivateNotification(Intent intent) {
        CustomNotification notification = CustomNotificationFactory.convertNotificationFromIntent(intent);
        notification.setId(manager.contains(notification));
        stopScheduledNotification(notification);
        manager.setNotificationsActive(notification.getId(), false);
    }

    /**
     * Dispatches on the action string; a null action does nothing. Unknown actions fall through to
     * the two sweeps at the end.
     */
    private void receiveCommands(Intent intent) {
        String action = intent.getAction();
        Logger.log(TAG, "Action: " + action);

        if (action != null) {
            Logger.log(TAG, "Action service arrived: " + action);

            switch (action) {
                case "com.galvenor.notifications.CONFIGURE_SERVICE_ACTION":
                    configureService(intent);
                    break;
                case "com.galvenor.notifications.ACTIVATE_SERVICE_ACTION":
                    setServiceActive(true);
                    break;
                case "com.galvenor.notifications.DEACTIVATE_SERVICE_ACTION":
                    setServiceActive(false);
                    // Deactivation returns before the sweeps, which would do nothing anyway
                    // because serviceActive is now false.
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
                    // Returns early because displaying the notification already reschedules its
                    // dependents.
                    return;
                case "com.galvenor.notifications.START_SERVICE_AFTER_REBOOT_ACTION":
                    checkStatus(intent);
                    break;
            }
            // After each handled action, due notifications are sent or scheduled first, then the
            // deferred ones; both sweeps do nothing while the service is inactive.
            sendNotificationsWaitingToSendNow();
            SendInexactNotifications();
        }
    }

    /**
     * Runs on every onCreate. Any notification that the store marks as scheduled but that has no
     * matching PendingIntent gets its alarm re-registered.
     */
    private void recoveryFromCrash() {
        Vector<CustomNotification> scheduledNotifications = manager.getScheduledNotifications();
        boolean everythingIsFine = true;
        for (int i = 0; i < scheduledNotifications.size(); i++) {
            if (!isAlarmWorking(scheduledNotifications.get(i))) {
                scheduleNotification(scheduledNotifications.get(i));
                everythingIsFine = false;
            }
        }
        Logger.log(TAG, "Everything is fine?: " + everythingIsFine);
    }

    /**
     * Cancels the alarm and records the notification as neither scheduled nor active in the store
     * by name. The setActive call only changes the local copy.
     */
    private void removeNotification(Intent intent) {
        CustomNotification notification = CustomNotificationFactory.convertNotificationFromIntent(intent);
        notification.setId(manager.contains(notification));
        stopScheduledNotification(notification);
        notification.setActive(false);
        manager.updateNotificationSentData(notification.getName(), false, false);
    }

    private void removeNotificationDependency(Intent intent) {
        NotificationDependency notificationDependency = NotificationDependencyFactory.convertNotificationFromIntent(intent);
        manager.removeNotificationDependency(notificationDependency);
    }

    /**
     * Sends, schedules or shows the notifications unlocked by this notification
     */
    private void rescheduleDependencyNotification(CustomNotification baseNotification) {
        // The dependencies come from the store by the base notification's name; each dependent
        // must exist, be active and not yet shown. An unscheduled exact dependent is sent with
        // timeBetween as its minimum delay, an unscheduled inexact one triggers the deferred
        // sweep, and a scheduled one has its alarm replaced with a recomputed delay.
        Vector<NotificationDependency> dependencyInfo = manager.getUnlockedNotificationsBy(baseNotification.getName());
        if (!dependencyInfo.isEmpty()) {//This notification has dependencies
            for (int i = 0; i < dependencyInfo.size(); i++) {
                CustomNotification notification = manager.getNotification(dependencyInfo.get(i).getNotificationNameID());
                if (notification != null && notification.isActive() && !notification.wasShowed()) {
                    if (!notification.isScheduled()) {
                        if (notification.isExactTime()) {
                            // canBeShowed only passes when the dependent appears in the store's
                            // now or later lists.
                            if (canBeShowed(notification.getName())) {
                                sendNow(notification, dependencyInfo.get(i).getTimeBetween());
                            }
                        } else {
                            // Runs the full deferred sweep once for each inexact dependent found,
                            // not only for this one.
                            SendInexactNotifications();
                        }
                    } else if (notification.isScheduled()) {
                        stopScheduledNotification(notification);
                        Log.w(TAG, "rescheduleDependencyNotification");
                        // timeBetween is the lower bound, so a dependent that is already due is
                        // still pushed back by at least timeBetween milliseconds.
                        long timeToShowNotification = getTimeToShowNotification(notification, dependencyInfo.get(i).getTimeBetween());
                        if (timeToShowNotification > 0) {
                            notification.setTime(timeToShowNotification);
                            notification.setTimestamp(System.currentTimeMillis());
                            scheduleNotification(notification);
                            Logger.log(TAG, "Scheduled notification to show in " + (timeToShowNotification / 1000) + "s");
                        } else {
                            // Reached only when the computed time is 0 or less. Showing it here
                            // calls back into this method for its own dependents, so chains of due
                            // dependents show in one pass.
                            showNotification(notification, buildFrom(notification));
                        }
                    }
                }
            }
        }
    }

    /**
     * Delegates all rescheduling to the store, which does it without going through
     * scheduleNotification here.
     */
    private void rescheduleNotifications() {
        manager.rescheduleNotifications();
        Logger.log(TAG, "rescheduled Notifications");
    }

    /**
     * The notification id is the request code, so scheduling the same id again replaces the
     * earlier alarm. The alarm type depends on realTimeAlarm and wakeUpAlarm. RTC triggers are the
     * absolute wall-clock time timestamp + time, for example 1000000 + 60000 = 1060000 ms since
     * the epoch; ELAPSED_REALTIME triggers are time after the elapsed realtime of now.
     */
    private void scheduleNotification(CustomNotification notification) {
        Logger.log(TAG, "scheduleNotification: " + notification.getName() + "ID: " + notification.getId());
        Intent notificationIntent = new Intent(this, NotificationPublisher.class);
        notificationIntent = CustomNotificationFactory.createIntentForNotification(notification, notificationIntent);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, notification.getId(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Used only by the two ELAPSED_REALTIME branches; for example, an elapsed realtime of
        // 500000 ms with a time of 60000 gives a trigger at 560000.
        long futureInMillis = SystemClock.elapsedRealtime() + notification.getTime();
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // Repeating notifications use setInexactRepeating with getRepeatTime as the interval;
        // one-shot ones use set.
        if (realTimeAlarm && !wakeUpAlarm) { //Real time no wake up
            if (notification.getRepeats() > 0) {
                alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, futureInMillis, notification.getRepeatTime(), pendingIntent);
            } else {
                //this alarm does not wake up the device and in case of notifications dependencies might not run until next device is woken up
                alarmManager.set(AlarmManager.ELAPSED_REALTIME, futureInMillis, pendingIntent);
            }
        } else if (realTimeAlarm && wakeUpAlarm) {//Real time wake up
            if (notification.getRepeats() > 0) {
                alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, notification.getRepeatTime(), pendingIntent);
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
            }
        } else if (!realTimeAlarm && !wakeUpAlarm) {//RTC time no wakeup

            if (notification.getRepeats() > 0) {
                alarmManager.setInexactRepeating(AlarmManager.RTC, notification.getTimestamp() + notification.getTime(), notification.getRepeatTime(), pendingIntent);
            } else {
                //this alarm does not wake up the device
                alarmManager.set(AlarmManager.RTC, notification.getTimestamp() + notification.getTime(), pendingIntent);
            }
        } else if (!realTimeAlarm && wakeUpAlarm) {//RTC Wake up

            if (notification.getRepeats() > 0) {
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, notification.getTimestamp() + notification.getTime(), notification.getRepeatTime(), pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, notification.getTimestamp() + notification.getTime(), pendingIntent);
            }
        }
        // Marking it scheduled and persisting it is what lets recoveryFromCrash and
        // stopSchedulingNotifications find this alarm later.
        notification.setScheduled(true);
        manager.updateNotification(notification);
    }

    /**
     * Each notification the store reports as due now goes through SendExactTimeNotification with
     * no extra delay; null entries are skipped.
     */
    private void sendNotificationsWaitingToSendNow() {
        if (serviceActive) {
            Vector<CustomNotification> notificationsToSendNow = manager.getNotificationsToShowNow();
            for (int i = 0; i < notificationsToSendNow.size(); i++) {
                CustomNotification notification = notificationsToSendNow.get(i);
                if (notification != null)
                    SendExactTimeNotification(notification, 0);
            }
        }
    }

    /**
     * Entry point for dependents, which adds the serviceActive gate that SendExactTimeNotification
     * lacks.
     */
    private void sendNow(CustomNotification notification, long delay) {
        if (serviceActive && notification != null)
            SendExactTimeNotification(notification, delay);
    }

    /**
     * Updates both the static flag and the preference so that new processes agree. Turning the
     * service off also cancels every scheduled alarm.
     */
    private void setServiceActive(boolean serviceActive) {
        NotificationsService.serviceActive = serviceActive;
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean(NOTIFICATION_SERVICE_ACTIVE_KEY, NotificationsService.serviceActive).apply();

        if (!NotificationsService.serviceActive) {
            stopSchedulingNotifications();
        }
    }

    /**
     * Starts the background poller at most once while taskStarted is set. A finished task is
     * dropped and replaced, an existing task that is not working is cancelled and replaced, and a
     * working task is left running.
     */
    @Deprecated
    private void showInexactNotificationsAsync() {
        if (!taskStarted) {
            taskStarted = true;
            if (task != null) {
                if (task.getStatus().equals(AsyncTask.Status.FINISHED)) {
                    task = null;
                }
            }
            if (task == null) {
                task = new WaitToProgramExit(this);
                task.execute("", "");
            } else if (!task.isWorking()) {
                task.cancel(true);
                task = new WaitToProgramExit(this);
                task.execute("", "");
            }
        }

    }

    /**
     * The cancel matches the alarm through the same NotificationPublisher component and the
     * notification id as request code, without rebuilding the notification extras.
     */
    private void stopScheduledNotification(CustomNotification notification) {
        Logger.log(TAG, "stopScheduledNotification: " + notification.getName());
        Intent notificationIntent = new Intent(this, NotificationPublisher.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, notification.getId(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Updates share the add path, which already handles an existing entry.
     */
    private void updateNotification(Intent intent) {
        addNotification(intent);
    }

    /**
     * The notification is built before the timing is checked, so missing resources throw even when
     * it would only be scheduled. A positive wait is stored as time with the current timestamp,
     * making the RTC trigger now plus the wait; otherwise it is displayed at once.
     */
    public void SendExactTimeNotification(CustomNotification notification, long delay) {
        Notification namedNotification = buildFrom(notification);
        long timeToShowNotification = getTimeToShowNotification(notification, delay);
        if (timeToShowNotification > 0) {
            notification.setTime(timeToShowNotification);
            notification.setTimestamp(System.currentTimeMillis());
            scheduleNotification(notification);
            Logger.log(TAG, "Scheduled notification to show in " + (timeToShowNotification / 1000) + "s");
        } else {
            showNotification(notification, namedNotification);
        }
    }

    /**
     * Sends every notification the store lists as deferred through the exact path with no delay,
     * which schedules or shows each one by its own time. Does nothing while the service is
     * inactive.
     */
    public void SendInexactNotifications() {
        if (serviceActive) {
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
     * True when the name appears in the store's deferred list or its now list; false for empty
     * lists or an unknown name.
     */
    public boolean canBeShowed(String notificationName) {
        boolean canBeShowed = false;
        Vector<CustomNotification> inexactNotifications = manager.getNotificationsToShowLater();
        Vector<CustomNotification> exactNotification = manager.getNotificationsToShowNow();
        for (int i = 0; i < inexactNotifications.size(); i++) {
            if (inexactNotifications.get(i).getName().equals(notificationName)) {
                canBeShowed = true;
                break;
            }
        }
        for (int i = 0; i < exactNotification.size(); i++) {
            if (exactNotification.get(i).getName().equals(notificationName)) {
                canBeShowed = true;
                break;
            }
        }
        Logger.log(TAG, "canBeShowed " + notificationName + " " + canBeShowed);
        return canBeShowed;
    }

    /**
     * Leaves the final display decision for a fired alarm to the store and only adds logging.
     */
    public boolean canBeShowedFinally(String notificationName) {
        boolean canBeShowed = manager.canBeShowedFinally(notificationName);
        Logger.log(TAG, "canBeShowed " + notificationName + " " + canBeShowed);
        return canBeShowed;
    }

    /**
     * Only runs on API 23 and later, because NotificationManager.getActiveNotifications exists
     * only from that version; older devices get an empty vector. A null package name includes
     * every status bar entry.
     */
    public Vector<CustomNotification> getActiveNotifications(String packageName) {
        Vector<CustomNotification> activeNotifications = new Vector<>();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            StatusBarNotification[] statusBarNotifications = notificationManager.getActiveNotifications();
            for (int i = 0; i < statusBarNotifications.length; i++) {
                if (packageName == null || (packageName != null && statusBarNotifications[i].getPackageName().equals(packageName))) {
                    CustomNotification notification = manager.getNotification(statusBarNotifications[i].getId());
                    activeNotifications.add(notification);
                }
            }
        }
        return activeNotifications;
    }

    /**
     * Returns the larger of the caller's delay and the time remaining until timestamp + time. For
     * example, time 60000, timestamp 1000000 and now 1030000 give 30000 ms; at now 1070000 the
     * remainder is -10000, so a delay of 0 returns 0 (show now) and a delay of 5000 returns 5000.
     */
    public long getTimeToShowNotification(CustomNotification notification, long delay) {
        long timeToShowNotification;
        long now = System.currentTimeMillis();
        long nextTime = notification.getTime() + notification.getTimestamp();
        //if nextTime is < of our current time then we know the notification can be sent now.
        timeToShowNotification = Math.max(delay, nextTime - now);

        Logger.log(TAG, "rescheduleDependencyNotification for:" + notification.getName() + " | now: " + now + " | ExtraTime: " + delay + " | TimeToShow: " + (timeToShowNotification / 1000) + "s" + " | oldTimestamp: " + notification.getTimestamp());
        return timeToShowNotification;
    }

    /**
     * FLAG_NO_CREATE returns null instead of creating a PendingIntent when no matching one exists,
     * so a non-null result means the alarm's PendingIntent is still registered.
     */
    public boolean isAlarmWorking(CustomNotification notification) {
        Intent notificationIntent = new Intent(this, NotificationPublisher.class);
        notificationIntent = CustomNotificationFactory.createIntentForNotification(notification, notificationIntent);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, notification.getId(), notificationIntent, PendingIntent.FLAG_NO_CREATE);
        boolean notificationWasFound = pendingIntent != null;
        Logger.log(TAG, "alarm is " + (notificationWasFound ? "" : "not") + " working...");
        return notificationWasFound;
    }

    /**
     * The manager is created once per instance. serviceActive is reloaded from preferences because
     * the static flag resets with a new process, and the alarm type because it is per instance.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (manager == null) {
            Logger.log(TAG, "On Create. Library Version: 0.5.410 (410)");
            manager = new NotificationsManager(getApplicationContext());
            serviceActive = isServiceActive(getApplicationContext());
            wakeUpAlarm = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(ConfigurationsProperties.WAKEUP.toString(), false);
            realTimeAlarm = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(ConfigurationsProperties.REAL_TIME.toString(), false);
        }
        // Runs even when the store already existed, so each creation re-checks every scheduled
        // alarm.
        recoveryFromCrash();
    }

    @Override
    public void onDestroy() {
        // While the poller has started, the store stays alive because it still calls
        // SendInexactNotifications; the poller's cancel paths dispose of it later.
        if (!taskStarted) {
            manager.dispose();
            manager = null;
        }
        serviceStarted = false;
        Logger.log(TAG, "service done");
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!serviceStarted) {
            Logger.log(TAG, "Initializing service...");
        } else
            Logger.log(TAG, "The service is currently running, receiving new intent..");
        // A null intent is skipped; this can happen when the system restarts the service under
        // START_STICKY.
        if (intent != null)
            receiveCommands(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //Anything you write here gets called for each intent message
        super.onStartCommand(intent, flags, startId);
        // The static flag only controls logging here and tells the poller whether the service is
        // running; onDestroy clears it.
        if (!serviceStarted) {
            serviceStarted = true;
            Logger.log(TAG, "service starting");
        } else {
            Logger.log(TAG, "service started before!");
        }
        //Tell system to restart service if it is killed due to insufficient memory
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Logger.log(TAG, "Task Removed!");
        try {
            Intent restartServiceIntent = new StartServiceAfterReboot(getApplicationContext());
            restartServiceIntent.setPackage(getPackageName());
            // FLAG_ONE_SHOT with the fixed request code 999 makes this restart PendingIntent
            // usable only once.
            PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 999, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            // Restarts the service about 1000 ms after the task is removed; ELAPSED_REALTIME does
            // not wake the device, so a sleeping device delays it.
            alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);
        } catch (Exception e) {
            Log.e("TAG", e.getMessage());
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.w(TAG, " service going to " + level);
    }

    /**
     * Handles a fired alarm. The alarm's id must still match the stored entry, which drops stale
     * alarms. A repeating or not yet shown notification is displayed when the store allows it and
     * otherwise marked unscheduled; a one-shot that was already shown has its alarm cancelled.
     * Nothing happens while the persisted flag is off.
     */
    public void showNotification(Intent intent) {
        if (isServiceActive(getApplicationContext())) {
            CustomNotification customNotification = CustomNotificationFactory.convertNotificationFromIntent(intent);

            CustomNotification storedNotification = manager.getNotification(customNotification.getName());
            if (storedNotification != null && storedNotification.getId() == customNotification.getId()) {
                if (storedNotification.getRepeats() > 0 || !storedNotification.wasShowed()) {
                    if (canBeShowedFinally(storedNotification.getName())) {
                        // The content is built from the alarm's intent copy, while the stored copy
                        // is the one whose state is updated.
                        showNotification(storedNotification, buildFrom(customNotification));
                    } else {
                        storedNotification.setScheduled(false);
                        manager.updateNotificationSentData(storedNotification.getName(), storedNotification.isScheduled(), storedNotification.isActive(), storedNotification.getRepeats(), storedNotification.getTime());
                    }

                } else {
                    stopScheduledNotification(storedNotification);
                }
            }
        }
    }

    /**
     * Posts the notification under its name as the tag and its id; posting again with the same
     * pair replaces the existing entry rather than adding one.
     */
    public void showNotification(CustomNotification notification, Notification namedNotification) {

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Logger.log(TAG, "Displaying notification " + notification.getName() + " ID:" + notification.getId());
        mNotificationManager.notify(notification.getName(), notification.getId(), namedNotification);
        // Flags it as shown and unscheduled before saving, so the sweeps and
        // showNotification(Intent) treat a non-repeating notification as already delivered.
        notification.setScheduled(false);
        notification.setShowed(true);
        manager.updateNotification(notification);

        if (!notification.isActive()) {//Stop the notification if it should not be active anymore
            stopScheduledNotification(notification);
        }

        //Send or reschedule the notifications that depend on this one
        rescheduleDependencyNotification(notification);
    }

    /**
     * Cancels every alarm the store marks as scheduled and saves each notification as unscheduled,
     * keeping its active flag, repeats and time.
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
     * Background poller that waits until Tools.isAppRunning reports false and then runs the
     * deferred sweep. It clears taskStarted when it ends, so onDestroy or the next start can clean
     * up or restart it.
     */
    public class WaitToProgramExit extends AsyncTask<String, Void, String> {
        private Context context;
        private String result;
        private boolean isWorking = false;

        public WaitToProgramExit(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... strings) {
            Logger.log(TAG, "showInexactNotificationsAsync");
            //While the app is running this loop should run until it is closed
            try {
                isWorking = true;
                while (Tools.isAppRunning(context)) {
                    Thread.sleep(1000L * secondsToFindGameState);
                }
                Logger.log(TAG, "APP closed.");
                SendInexactNotifications();
                Logger.log(TAG, "showInexactNotificationsAsync task closed");
                result = "Executed";
            } catch (InterruptedException e) {
                // An interrupt, for example from cancel(true), stops the polling before the
                // deferred sweep runs.
                taskStarted = false;
                isWorking = false;
                Logger.log(TAG, "showInexactNotificationsAsync task interrupted!! " + e.getMessage());
                result = "Interrupted";
            } catch (IllegalStateException e) {
                Logger.log(TAG, "IllegalStateException: " + e.getMessage());
                result = "Interrupted";
            } catch (RuntimeException e) {
                Logger.log(TAG, "RuntimeException: " + e.getMessage());
                result = "Interrupted";
            } finally {
                // Runs on every exit path, so a later start may launch a new poller.
                taskStarted = false;
                isWorking = false;
                // When the poller did not finish normally and the service is not running, the
                // service is started again so that the deferred notifications are not lost.
                if (!result.equals("Executed") && !serviceStarted) {
                    // API 26 and later go through a scheduled job, and older versions start the
                    // service directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //Android O
                        Logger.log("JobScheduler", "NotificationsService - scheduleJob");
                        Util.scheduleJob(context, new StartServiceAfterReboot(context)); // schedule the job
                    } else { //Android N and older
                        Logger.log("JobScheduler", "NotificationsService - startService");
                        NotificationsService.this.startService(new StartServiceAfterReboot(context));
                    }
                }
            }
            return result;
        }

        public boolean isWorking() {
            return isWorking;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Disposes the store only when the service has already stopped; a running service
            // keeps it.
            if (!serviceStarted) {
                if (manager != null) {
                    manager.dispose();
                    manager = null;
                }
            }
        }

        @Override
        protected void onCancelled(String s) {
            super.onCancelled(s);
            if (!serviceStarted) {
                if (manager != null) {
                    manager.dispose();
                    manager = null;
                }
            }

        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Disposes the store but keeps the field set when the service has already stopped.
            if (!serviceStarted) {
                if (manager != null) {
                    manager.dispose();
                }
            }
        }
    }
}
