/*
 * Exercises NotificationsService end to end: the test starts command intents from the game
 * activity, and runService hands every queued intent to one service instance. fire makes an alarm
 * go off, so that its broadcast restarts the service along the same path. Outcomes are read from
 * the shadow alarm manager, the shadow notification manager and storage. Several tests span more
 * than one service instance, so they also check that activation, configuration and the shutdown
 * flag outlive an instance. The static notification, stored and assertNear helpers are reused by
 * NotificationsJobServiceTest.
 */
package com.galvenor.notifications.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.galvenor.R;
import com.galvenor.notifications.common.CustomNotification;
import com.galvenor.notifications.common.CustomNotificationFactory;
import com.galvenor.notifications.common.NotificationDependency;
import com.galvenor.notifications.common.NotificationDependencyFactory;
import com.galvenor.notifications.common.NotificationsPriority;
import com.galvenor.notifications.common.intent.StartServiceAfterReboot;
import com.galvenor.notifications.common.receivers.ConfigurationsProperties;
import com.galvenor.notifications.storage.NotificationsManager;
import com.galvenor.notifications.wrapper.AbstractNotificationsWrapper;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.List;

/**
 * The test plays the game, which sends command intents to NotificationsService, and the host,
 * which hands them to one service instance and fires its alarms.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsServiceTest {
    private static final String PREFIX = "com.galvenor.notifications.";

    private Application app;
    private UnityPlayerActivity game;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager statusBar;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        statusBar = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Exact, HIGH priority, with a 60 000 ms repeat time and no icon, sound, vibration or color;
     * time is the delay before it is due, so 0 means right away and 60 000 a minute after the
     * service handles it.
     */
    static CustomNotification notification(String name, long time, int repeats) {
        return new CustomNotification(name, "Title " + name, "Message " + name, "Ticker " + name, true, time,
                NotificationsPriority.HIGH, repeats, 60_000, null, null, null, 0);
    }

    private void send(String action, CustomNotification notification) {
        // The factory variant that targets NotificationsService, with the action set afterwards so
        // that one builder serves every command.
        Intent intent = CustomNotificationFactory.createIntentForNotification(game, NotificationsService.class, notification);
        game.startService(intent.setAction(PREFIX + action));
    }

    private void send(String action) {
        game.startService(new Intent(game, NotificationsService.class).setAction(PREFIX + action));
    }

    private void sendDependency(String action, String name, String dependsOn, long gap) {
        // The dependency is built with true as its fourth argument; the caller picks the action,
        // add or remove.
        Intent intent = NotificationDependencyFactory.createIntentForNotification(game, NotificationsService.class,
                new NotificationDependency(name, dependsOn, gap, true));
        game.startService(intent.setAction(PREFIX + action));
    }

    /** The host: every intent started so far goes to one service instance, as IntentService queues them. */
    private void runService() {
        // The first intent is used to build the service, and the loop passes it and every later
        // one straight to onHandleIntent, so all of them share one instance; with nothing started
        // the intent is null and the loop is skipped.
        Intent intent = shadowOf(app).getNextStartedService();
        ServiceController<NotificationsService> controller = Robolectric.buildService(NotificationsService.class, intent).create();
        try {
            for (; intent != null; intent = shadowOf(app).getNextStartedService())
                controller.get().onHandleIntent(intent);
        } finally {
            controller.destroy();
        }
    }

    /** The alarm goes off: its broadcast reaches NotificationPublisher, which starts the service. */
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        // Moving the wall clock to the trigger time first makes the notification due when the
        // service checks it.
        SystemClock.setCurrentTimeMillis(alarm.getTriggerAtMs());
        alarms.fireAlarm(alarm);
        // Idling the main looper lets NotificationPublisher receive the broadcast and start the
        // service before runService collects that intent.
        shadowOf(Looper.getMainLooper()).idle();
        runService();
    }

    static CustomNotification stored(Context app, String name) {
        // Each read opens its own manager and disposes it in finally, even when the read throws.
        NotificationsManager manager = new NotificationsManager(app);
        try {
            return manager.getNotification(name);
        } finally {
            manager.dispose();
        }
    }

    /** Times are computed from clocks read a few milliseconds apart. */
    static void assertNear(long expected, long actual) {
        // Accepts a difference of under 1000 ms in either direction, for example 60 000 against 60
        // 004.
        assertTrue(expected + " ~ " + actual, Math.abs(expected - actual) < 1000);
    }

    private CustomNotification stored(String name) {
        return stored(app, name);
    }

    private Notification posted(String name) {
        return statusBar.getNotification(name, stored(name).getId());
    }

    /** "second" depends on "first", due in a minute, with a gap of 30 s. */
    private void addDependentPair() {
        // Nothing is due yet: first is a minute away, and second, though due now, is held by the
        // dependency sent before it.
        send("ACTIVATE_SERVICE_ACTION");
        sendDependency("ADD_NOTIFICATION_DEPENDENCY_ACTION", "second", "first", 30_000);
        send("ADD_NOTIFICATION_ACTION", notification("first", 60_000, 0));
        send("ADD_NOTIFICATION_ACTION", notification("second", 0, 0));
        runService();
        assertEquals(0, statusBar.size());
    }

    @Test
    public void activatingAndDeactivatingPersistsAndCancelsWhatWasScheduled() throws InterruptedException {
        send("ACTIVATE_SERVICE_ACTION");
        send("ADD_NOTIFICATION_ACTION", notification("later", 60_000, 0));
        runService();
        // The destroyed service's worker thread ends.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("IntentService[" + NotificationsService.TAG + "]")) {
                thread.join(5000);
                assertFalse(thread.isAlive());
            }
        }
        // Activation is read back from the application context after the instance that handled it
        // was destroyed.
        assertTrue(NotificationsService.isServiceActive(app));
        // Only "later" needs an alarm; the activation command schedules nothing of its own.
        assertEquals(1, alarms.getScheduledAlarms().size());

        send("DEACTIVATE_SERVICE_ACTION");
        runService();
        assertFalse(NotificationsService.isServiceActive(app));
        // Deactivation cancels the alarm and clears the scheduled flag in storage.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(stored("later").isScheduled());

        // While inactive nothing is posted or scheduled.
        send("ADD_NOTIFICATION_ACTION", notification("now", 0, 0));
        runService();
        assertEquals(0, statusBar.size());
    }

    @Test
    public void aNotificationDueNowIsPostedAndALaterOneFiresFromItsAlarm() {
        send("ACTIVATE_SERVICE_ACTION");
        send("ADD_NOTIFICATION_ACTION", notification("now", 0, 0));
        send("ADD_NOTIFICATION_ACTION", notification("later", 60_000, 0));
        long now = System.currentTimeMillis();
        runService();

        Notification nowPosted = posted("now");
        assertEquals("Title now", nowPosted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Message now", nowPosted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_launcher_round, nowPosted.getSmallIcon().getResId());
        // Only these three bits are checked; other default bits may also be set.
        int defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
        assertEquals(defaults, nowPosted.defaults & defaults);
        Intent launch = shadowOf(nowPosted.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("now", launch.getStringExtra(AbstractNotificationsWrapper.OnStartActivityNotificationNameArgument));
        assertFalse(stored("now").isActive());

        assertNull(statusBar.getNotification("later", stored("later").getId()));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        // Without configuration the alarm uses wall-clock RTC without wakeup, and its trigger is
        // the send time plus the 60 000 ms delay.
        assertEquals(AlarmManager.RTC, scheduled.get(0).getType());
        assertNear(now + 60_000, scheduled.get(0).getTriggerAtMs());

        fire(scheduled.get(0));
        Notification later = posted("later");
        assertEquals("Title later", later.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("later", shadowOf(later.contentIntent).getSavedIntent()
                .getStringExtra(AbstractNotificationsWrapper.OnStartActivityNotificationNameArgument));
        // The alarm show counts as the first show, so the counter becomes 1.
        assertEquals(1, stored("later").getShowedCounter());
    }

    @Test
    public void repeatsCountDownEachTimeTheAlarmFires() {
        send("ACTIVATE_SERVICE_ACTION");
        send("ADD_NOTIFICATION_ACTION", notification("daily", 60_000, 2));
        runService();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        // The repeat interval comes from the notification's repeat time.
        assertEquals(60_000, alarm.getIntervalMs());

        fire(alarm);
        // Each fire spends one repeat: 2 becomes 1 here and 1 becomes 0 next, while the counter
        // reaches 2.
        assertEquals(1, stored("daily").getRepeats());

        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing the status bar makes the next posted check see only the new post.
        notificationManager.cancelAll();
        fire(alarms.getScheduledAlarms().get(0));
        assertNotNull(posted("daily"));
        assertEquals(0, stored("daily").getRepeats());
        assertEquals(2, stored("daily").getShowedCounter());

        // With no repeats left the next alarm shows nothing and is cancelled.
        notificationManager.cancelAll();
        fire(alarms.getScheduledAlarms().get(0));
        assertEquals(0, statusBar.size());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void anInexactNotificationIsSentToo() {
        CustomNotification inexact = notification("inexact", 0, 0);
        // Cleared after construction, so this notification takes the inexact path and is still
        // posted right away.
        inexact.setExactTime(false);
        send("ACTIVATE_SERVICE_ACTION");
        send("ADD_NOTIFICATION_ACTION", inexact);
        runService();
        assertNotNull(posted("inexact"));
    }

    @Test
    public void aDependentWaitsForWhatItDependsOnThenFollowsAfterTheGap() {
        addDependentPair();
        // Only first has an alarm; second is due now but is held by the dependency.
        assertEquals(1, alarms.getScheduledAlarms().size());

        fire(alarms.getScheduledAlarms().get(0));
        assertNotNull(posted("first"));
        assertNull(statusBar.getNotification("second", stored("second").getId()));
        // After first is shown, an alarm for second takes its place; fire set the clock to first's
        // trigger time, so the 30 000 ms gap is counted from there.
        ShadowAlarmManager.ScheduledAlarm second = alarms.getScheduledAlarms().get(0);
        assertNear(System.currentTimeMillis() + 30_000, second.getTriggerAtMs());

        fire(second);
        assertNotNull(posted("second"));
    }

    @Test
    public void aRemovedDependencyNoLongerHoldsItsDependentBack() {
        addDependentPair();

        sendDependency("REMOVE_NOTIFICATION_DEPENDENCY_ACTION", "second", "first", 30_000);
        runService();
        // Removing the dependency frees second, whose time is 0, so it is posted in the same run.
        assertNotNull(posted("second"));
    }

    @Test
    public void removingOrDeactivatingANotificationCancelsItsAlarm() {
        send("ACTIVATE_SERVICE_ACTION");
        send("ADD_NOTIFICATION_ACTION", notification("removed", 60_000, 0));
        send("ADD_NOTIFICATION_ACTION", notification("deactivated", 120_000, 0));
        runService();
        // One alarm per notification, at 60 000 and 120 000 ms.
        assertEquals(2, alarms.getScheduledAlarms().size());

        send("REMOVE_NOTIFICATION_ACTION", notification("removed", 60_000, 0));
        send("DEACTIVATE_NOTIFICATION_ACTION", notification("deactivated", 120_000, 0));
        runService();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(stored("removed").isActive());
        assertFalse(stored("deactivated").isActive());
    }

    @Test
    public void theAlarmTypeFollowsTheConfiguration() {
        send("ACTIVATE_SERVICE_ACTION");
        Intent configure = new Intent(game, NotificationsService.class).setAction(PREFIX + "CONFIGURE_SERVICE_ACTION")
                .putExtra(ConfigurationsProperties.WAKEUP.toString(), true)
                .putExtra(ConfigurationsProperties.REAL_TIME.toString(), true);
        game.startService(configure);
        // The next service instance keeps the configuration.
        runService();
        send("ADD_NOTIFICATION_ACTION", notification("once", 60_000, 0));
        send("ADD_NOTIFICATION_ACTION", notification("repeating", 120_000, 3));
        // With REAL_TIME the triggers are counted on elapsedRealtime, and WAKEUP selects the
        // wakeup type, for both the one-shot and the repeating alarm.
        long elapsed = SystemClock.elapsedRealtime();
        runService();

        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        }
        assertEquals(2, alarms.getScheduledAlarms().size());
        // The alarm list follows scheduling order, so the 60 000 ms notification comes first.
        assertNear(elapsed + 60_000, alarms.getScheduledAlarms().get(0).getTriggerAtMs());
        assertNear(elapsed + 120_000, alarms.getScheduledAlarms().get(1).getTriggerAtMs());
    }

    @Test
    public void afterAShutdownScheduledNotificationsAreScheduledAgain() {
        send("ACTIVATE_SERVICE_ACTION");
        send("ADD_NOTIFICATION_ACTION", notification("later", 60_000, 0));
        runService();
        // The device goes down: its alarms are gone.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);

        // The shutdown receiver records a flag in the default shared preferences, and idling the
        // main looper lets it run.
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("ShutDownReceived", false));

        // Restarting with StartServiceAfterReboot brings the lost alarm back at about its old
        // trigger time and clears the flag.
        game.startService(new StartServiceAfterReboot(app));
        runService();
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertNear(alarm.getTriggerAtMs(), alarms.getScheduledAlarms().get(0).getTriggerAtMs());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("ShutDownReceived", false));
    }

    @Test
    public void aNotificationWithoutTitleOrMessageIsRefused() {
        CustomNotification untitled = notification("untitled", 0, 0);
        // Only the title is emptied; the service throws while handling the add, runService lets
        // the exception through, and nothing reaches the status bar.
        untitled.setTitle("");
        send("ACTIVATE_SERVICE_ACTION");
        send("ADD_NOTIFICATION_ACTION", untitled);
        assertThrows(RuntimeException.class, this::runService);
        assertEquals(0, statusBar.size());
    }
}
