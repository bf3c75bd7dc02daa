/*
 * Drives NotificationsJobService end to end under Robolectric. Command intents built by the
 * factories go through Util.scheduleJob into the JobScheduler, and the test then runs the pending
 * jobs itself by calling onStartJob on a newly created service. runCommands drains the command
 * jobs first and re-reads the pending list each time, because running a command can schedule more
 * jobs. Delayed-show jobs stay pending until a test runs one explicitly, which is how the tests
 * let their delay pass. Results are read from the shadow notification manager, the scheduler and
 * storage, using helpers shared with NotificationsServiceTest.
 */
package com.galvenor.notifications.service;

import static com.galvenor.notifications.service.NotificationsServiceTest.assertNear;
import static com.galvenor.notifications.service.NotificationsServiceTest.notification;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.galvenor.R;
import com.galvenor.notifications.Jobs.Util;
import com.galvenor.notifications.common.CustomNotification;
import com.galvenor.notifications.common.CustomNotificationFactory;
import com.galvenor.notifications.common.NotificationDependency;
import com.galvenor.notifications.common.NotificationDependencyFactory;
import com.galvenor.notifications.wrapper.AbstractNotificationsWrapper;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The test plays the game, which hands its commands to Util.scheduleJob, and the host, which runs
 * the pending jobs through NotificationsJobService.onStartJob.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsJobServiceTest {
    private static final String PREFIX = "com.galvenor.notifications.";
    /**
     * Delayed-show jobs are told apart from command jobs only by this value in their "action"
     * extra.
     */
    private static final String SHOW = PREFIX + "SHOW_NOW_DELAYED_NOTIFICATION_ACTION";

    private Application app;
    private UnityPlayerActivity game;
    private JobScheduler scheduler;
    private ShadowNotificationManager statusBar;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A started activity is the context the game schedules from, and the class that the posted
        // notifications' content intent launches.
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        scheduler = app.getSystemService(JobScheduler.class);
        statusBar = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void schedule(String action, CustomNotification notification) {
        // Packs every notification field into the extras of an intent carrying the prefixed
        // action, then queues it as a job.
        Util.scheduleJob(game, CustomNotificationFactory.createIntentForNotification(notification, new Intent(PREFIX + action)));
    }

    private void schedule(String action) {
        Util.scheduleJob(game, new Intent(PREFIX + action));
    }

    private List<JobInfo> pending() {
        // Sorted by id, so commands run in the order they were scheduled, since each new job takes
        // an id above the pending ones.
        List<JobInfo> jobs = new ArrayList<>(scheduler.getAllPendingJobs());
        jobs.sort(Comparator.comparingInt(JobInfo::getId));
        return jobs;
    }

    /** The host runs one job: it is no longer pending once onStartJob has done its work. */
    private void run(JobInfo job) {
        // Cancelling first takes the job off the pending list before its work runs, so the drain
        // loop cannot pick it again and any job the work schedules shows up on its own.
        scheduler.cancel(job.getId());
        // The mock answers with the extras and id of the pending JobInfo; any other call gets
        // Mockito's defaults.
        JobParameters params = mock(JobParameters.class);
        when(params.getExtras()).thenReturn(job.getExtras());
        when(params.getJobId()).thenReturn(job.getId());
        ServiceController<NotificationsJobService> controller = Robolectric.buildService(NotificationsJobService.class).create();
        try {
            // Returning false means the work finished inside onStartJob and the job needs no more
            // time.
            assertFalse(controller.get().onStartJob(params));
        } finally {
            // Destroyed in finally so a failed assertion still tears the service down before the
            // next job builds a new one.
            controller.destroy();
        }
    }

    /** Runs the command jobs; the delayed shows wait for their time. */
    private void runCommands() {
        // nextCommand re-reads the pending jobs on every pass, so commands scheduled by earlier
        // commands also run; the loop ends when only delayed shows remain.
        for (JobInfo job = nextCommand(); job != null; job = nextCommand())
            run(job);
    }

    private JobInfo nextCommand() {
        for (JobInfo job : pending()) {
            if (!SHOW.equals(job.getExtras().getString("action")))
                return job;
        }
        return null;
    }

    /**
     * Matches both the show action and the NAME extra; null when no show job for that name is
     * pending, which tests use to check that nothing was scheduled.
     */
    private JobInfo showJob(String name) {
        for (JobInfo job : pending()) {
            if (SHOW.equals(job.getExtras().getString("action")) && name.equals(job.getExtras().getString("NAME")))
                return job;
        }
        return null;
    }

    private CustomNotification stored(String name) {
        return NotificationsServiceTest.stored(app, name);
    }

    private Notification posted(String name) {
        // Posted notifications are keyed by the notification name as tag and the id that storage
        // assigned.
        return statusBar.getNotification(name, stored(name).getId());
    }

    @Test
    public void aNotificationDueNowIsPostedAndALaterOneRunsAsAJob() {
        // Commands only queue jobs; nothing happens until runCommands runs them in order,
        // activation first.
        schedule("ACTIVATE_SERVICE_ACTION");
        schedule("ADD_NOTIFICATION_ACTION", notification("now", 0, 0));
        schedule("ADD_NOTIFICATION_ACTION", notification("later", 60_000, 0));
        runCommands();

        Notification now = posted("now");
        assertEquals("Title now", now.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Message now", now.extras.getString(Notification.EXTRA_TEXT));
        // The notification is posted on the service's channel, and the assertion after it checks
        // that the channel was created.
        assertEquals(NotificationsJobService.CHANNEL_ID, now.getChannelId());
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(NotificationsJobService.CHANNEL_ID));

        JobInfo later = showJob("later");
        assertNull(statusBar.getNotification("later", stored("later").getId()));
        // The delay is measured from when the command ran, so it only comes near 60 000 ms; the
        // job is persisted so that it outlives a reboot.
        assertNear(60_000, later.getMinLatencyMillis());
        assertTrue(later.isPersisted());

        run(later);
        Notification shown = posted("later");
        assertEquals("Title later", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.ic_launcher_round, shown.getSmallIcon().getResId());
        Intent launch = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("later", launch.getStringExtra(AbstractNotificationsWrapper.OnStartActivityNotificationNameArgument));
        // With no repeats, one show leaves the stored notification inactive.
        assertFalse(stored("later").isActive());
    }

    @Test
    public void deactivatingTheServiceCancelsTheScheduledJobs() {
        schedule("ACTIVATE_SERVICE_ACTION");
        schedule("ADD_NOTIFICATION_ACTION", notification("later", 60_000, 0));
        runCommands();
        assertNotNull(showJob("later"));

        schedule("DEACTIVATE_SERVICE_ACTION");
        runCommands();
        assertFalse(NotificationsJobService.isServiceActive(app));
        // Deactivation cancels every pending job and clears the scheduled flag in storage, so
        // nothing is left to fire.
        assertTrue(pending().isEmpty());
        assertFalse(stored("later").isScheduled());
    }

    @Test
    public void aDependentIsReleasedAfterTheGap() {
        schedule("ACTIVATE_SERVICE_ACTION");
        Util.scheduleJob(game, NotificationDependencyFactory.createIntentForNotification(
                new NotificationDependency("second", "first", 30_000, true), new Intent(PREFIX + "ADD_NOTIFICATION_DEPENDENCY_ACTION")));
        schedule("ADD_NOTIFICATION_ACTION", notification("first", 60_000, 0));
        schedule("ADD_NOTIFICATION_ACTION", notification("second", 0, 0));
        runCommands();
        // first is a minute away and second waits on it, so nothing is posted and second has no
        // show job yet.
        assertEquals(0, statusBar.size());
        assertNull(showJob("second"));

        run(showJob("first"));
        assertNotNull(posted("first"));
        // Running first's show is what schedules second, 30 000 ms later, which is the
        // dependency's gap.
        JobInfo second = showJob("second");
        assertNear(30_000, second.getMinLatencyMillis());

        run(second);
        assertNotNull(posted("second"));
    }

    @Test
    public void removingANotificationCancelsItsJob() {
        schedule("ACTIVATE_SERVICE_ACTION");
        schedule("ADD_NOTIFICATION_ACTION", notification("removed", 60_000, 0));
        schedule("ADD_NOTIFICATION_ACTION", notification("deactivated", 60_000, 0));
        runCommands();

        schedule("REMOVE_NOTIFICATION_ACTION", notification("removed", 60_000, 0));
        schedule("DEACTIVATE_NOTIFICATION_ACTION", notification("deactivated", 60_000, 0));
        runCommands();
        // Both commands cancel the matching show job and leave the stored notification inactive.
        assertTrue(pending().isEmpty());
        assertFalse(stored("removed").isActive());
        assertFalse(stored("deactivated").isActive());
    }

    @Test
    public void afterABootTheScheduledNotificationsAreScheduledAgain() {
        schedule("ACTIVATE_SERVICE_ACTION");
        schedule("ADD_NOTIFICATION_ACTION", notification("later", 60_000, 0));
        runCommands();
        // Dropping every job mimics a reboot; the boot broadcast must then lead to a command job
        // that puts the show back.
        scheduler.cancelAll();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper lets the boot receiver run before the queued commands are
        // drained.
        shadowOf(Looper.getMainLooper()).idle();
        runCommands();
        JobInfo again = showJob("later");
        assertNotNull(again);
        assertNear(60_000, again.getMinLatencyMillis());
    }
}
