/*
 * Checks the rules kept by NotificationsManager and CustomNotification, using Robolectric's
 * application context. The tests cover which stored notifications are due now or later, how a
 * dependency holds a notification back and then lets it go, and how repeats count down. They also
 * check that fields and priorities survive storage and intents, and how Util.scheduleJob picks job
 * ids and delays. Each test builds its state through the manager field, which JUnit creates afresh
 * for every test method, and tearDown disposes it after the test.
 */
package com.galvenor.notifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.galvenor.notifications.Jobs.Util;
import com.galvenor.notifications.common.CustomNotification;
import com.galvenor.notifications.common.CustomNotificationFactory;
import com.galvenor.notifications.common.NotificationDependency;
import com.galvenor.notifications.common.NotificationDependencyFactory;
import com.galvenor.notifications.common.NotificationProperties;
import com.galvenor.notifications.common.NotificationsPriority;
import com.galvenor.notifications.storage.NotificationsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class NotificationRulesTest {
    /**
     * Robolectric's application, used both to open storage and, in the last test, to reach the
     * JobScheduler.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationsManager manager = new NotificationsManager(context);

    @After
    public void tearDown() {
        // Runs after every test, including failing ones, so each manager is disposed before the
        // next test builds its own.
        manager.dispose();
    }

    /**
     * Builds a notification whose positional arguments, as the round-trip test shows, are time 0,
     * priority int 0, the given repeats, repeat time 1000, icon "icon", no sound, no vibration and
     * color 0.
     */
    private static CustomNotification notification(String name, boolean exact, int repeats) {
        return new CustomNotification(name, "Title", "Message", "Ticker", exact, 0, 0, repeats, 1000, "icon", null, null, 0);
    }

    /**
     * Keeps the vector's order, so comparing against List.of checks both membership and ordering.
     */
    private static List<String> names(Vector<CustomNotification> notifications) {
        List<String> names = new ArrayList<>();
        for (CustomNotification notification : notifications)
            names.add(notification.getName());
        return names;
    }

    @Test
    public void showQueriesHoldADependentBackUntilWhatItDependsOnWasShown() {
        manager.addNotification(notification("first", true, 0));
        manager.addNotification(notification("second", true, 0));
        manager.addNotification(notification("inexact", false, 0));
        // Registered after the notifications: second may be shown only once first has been shown,
        // with a 5000 ms gap between them.
        manager.addNotificationDependency(new NotificationDependency("second", "first", 5000, true));

        // first is the only exact notification with nothing holding it back; second waits on
        // first, and inexact was built with exact=false, so it lands in the later list instead.
        assertEquals(List.of("first"), names(manager.getNotificationsToShowNow()));
        assertEquals(List.of("inexact"), names(manager.getNotificationsToShowLater()));
        assertFalse(manager.canBeShowedFinally("second"));

        // Scheduled, it is left out of the lists but still holds its dependent back.
        manager.updateNotificationToShowLater(notification("first", true, 0));
        assertTrue(manager.getNotificationsToShowNow().isEmpty());
        assertFalse(manager.canBeShowedFinally("second"));

        // Writing first back as unscheduled and shown satisfies the dependency, so second moves
        // into the due-now list and may finally be shown.
        CustomNotification first = manager.getNotification("first");
        first.setScheduled(false);
        first.setShowed(true);
        manager.updateNotification(first);
        assertEquals(List.of("second"), names(manager.getNotificationsToShowNow()));
        assertTrue(manager.canBeShowedFinally("second"));
        // The dependency that first unlocks keeps the 5000 ms gap it was created with, which
        // callers use to delay second.
        assertEquals(5000, manager.getUnlockedNotificationsBy("first").get(0).getTimeBetween());
    }

    @Test
    public void aShownNotificationStaysEligibleOnlyWhileItHasRepeats() {
        CustomNotification repeating = notification("repeating", true, 2);
        // setShowed(true) spends one of the two repeats, leaving 1, so the notification stays
        // eligible even though it has been shown.
        repeating.setShowed(true);
        manager.addNotification(repeating);
        CustomNotification once = notification("once", true, 0);
        // A counter of 1 with no repeats left marks it as already shown once, so it is neither
        // listed nor showable.
        once.setShowedCounter(1);
        manager.addNotification(once);

        assertEquals(List.of("repeating"), names(manager.getNotificationsToShowNow()));
        assertFalse(manager.canBeShowedFinally("once"));
        // A notification stored as already shown releases its dependents.
        manager.addNotificationDependency(new NotificationDependency("after", "shown", 0, true));
        CustomNotification shown = notification("shown", true, 0);
        shown.setShowedCounter(1);
        manager.addNotification(shown);
        // The dependency was stored before its target, so adding the already shown target has to
        // update it; it reads back inactive, which is how a released dependency looks here.
        assertFalse(manager.getUnlockedNotificationsBy("shown").get(0).isActive());
    }

    @Test
    public void theVibrationPatternAndTheStoredFieldsComeBackFromStorage() {
        // Positional arguments are time 300, priority int 2, repeats 3, repeat time 900, sound
        // "bell", a three-step vibration pattern and a color; 2 is the top of the -2..2 range, so
        // it reads back as MAX.
        CustomNotification notification = new CustomNotification("stored", "Title", "Message", "Ticker", true, 300, 2, 3, 900,
                "icon", "bell", new long[] {0, 200, 100}, 0xFF00FF00);
        manager.addNotification(notification);
        CustomNotification read = manager.getNotification("stored");
        assertArrayEquals(new long[] {0, 200, 100}, read.getVibrationPattern());
        assertEquals(NotificationsPriority.MAX, read.getPriority());
        assertEquals("bell", read.getSoundName());
        assertEquals(3, read.getRepeats());
        assertEquals(0xFF00FF00, read.getColor());
        // contains returns 1 for a stored notification and -1 for an unknown name, as the last
        // assertion of this test shows.
        assertEquals(1, manager.contains(read));

        manager.addNotification(notification("plain", true, 0));
        // Storage keeps a null pattern and an empty pattern apart: null reads back as null and an
        // empty array reads back as empty.
        assertNull(manager.getNotification("plain").getVibrationPattern());
        CustomNotification still = notification("still", true, 0);
        still.setVibrationPattern(new long[0]);
        manager.addNotification(still);
        assertArrayEquals(new long[0], manager.getNotification("still").getVibrationPattern());
        assertEquals(-1, manager.contains(new CustomNotification("unknown")));
    }

    @Test
    public void setShowedCountsRepeatsDownThenDeactivates() {
        // Time 100, repeats 1 and repeat time 5000; the null icon name is replaced by "-" in the
        // constructor.
        CustomNotification notification = new CustomNotification("n", "T", "M", "", true, 100, 0, 1, 5000, null, null, null, 0);
        assertEquals("-", notification.getIconName());
        // The first show spends the only repeat and moves time to the repeat time, 100 becoming
        // 5000, while the notification stays active.
        notification.setShowed(true);
        assertEquals(0, notification.getRepeats());
        assertEquals(5000, notification.getTime());
        assertTrue(notification.isActive());
        // A second show with no repeats left deactivates it; the counter still counts both shows.
        notification.setShowed(true);
        assertFalse(notification.isActive());
        assertEquals(2, notification.getShowedCounter());
        notification.setShowed(false);
        assertFalse(notification.wasShowed());
    }

    @Test
    public void prioritiesMapToMinusTwoToTwoAndBack() {
        // The enum's declared order maps to consecutive ints starting at -2, so the first value is
        // -2, the second -1 and so on; the loop checks the mapping in both directions.
        int expected = -2;
        for (NotificationsPriority priority : NotificationsPriority.values()) {
            assertEquals(expected, CustomNotification.getPriorityInt(priority));
            assertEquals(priority, CustomNotification.getPriorityFromInt(expected++));
        }
        // An int outside the range does not fail; it falls back to DEFAULT.
        assertEquals(NotificationsPriority.DEFAULT, CustomNotification.getPriorityFromInt(7));
    }

    @Test
    public void notificationsAndDependenciesGoThroughIntentsAndBack() {
        // Every field gets a value other than its default, and the id is set separately, so each
        // assertion below shows that one field survives the intent extras.
        CustomNotification notification = new CustomNotification("n", "Title", "Message", "Ticker", false, 300,
                NotificationsPriority.LOW, 2, 900, "icon", "bell", new long[] {1, 2}, 7);
        notification.setId(4);
        CustomNotification read = CustomNotificationFactory.convertNotificationFromIntent(
                CustomNotificationFactory.createIntentForNotification(notification, new Intent()));
        assertEquals(4, read.getId());
        assertEquals("n", read.getName());
        assertEquals("Title", read.getTitle());
        assertEquals("Message", read.getMessage());
        assertEquals("Ticker", read.getTickerText());
        assertFalse(read.isExactTime());
        assertEquals(300, read.getTime());
        assertEquals(NotificationsPriority.LOW, read.getPriority());
        assertEquals(2, read.getRepeats());
        assertEquals(900, read.getRepeatTime());
        assertEquals("icon", read.getIconName());
        assertEquals("bell", read.getSoundName());
        assertArrayEquals(new long[] {1, 2}, read.getVibrationPattern());
        assertEquals(7, read.getColor());

        // Priority travels as its enum name string under the PRIORITY key; an unrecognised name
        // reads back as DEFAULT rather than throwing.
        Intent unknownPriority = new Intent().putExtra(NotificationProperties.PRIORITY.toString(), "URGENT");
        assertEquals(NotificationsPriority.DEFAULT, CustomNotificationFactory.convertNotificationFromIntent(unknownPriority).getPriority());

        // The dependency factory round-trips names and gap through an intent in the same way.
        NotificationDependency dependency = NotificationDependencyFactory.convertNotificationFromIntent(
                NotificationDependencyFactory.createIntentForNotification(new NotificationDependency("b", "a", 5000, false), new Intent()));
        assertEquals("b", dependency.getNotificationNameID());
        assertEquals("a", dependency.getDependsOnNameID());
        assertEquals(5000, dependency.getTimeBetween());
        assertTrue(dependency.isActive());
    }

    @Test
    public void scheduleJobTakesAnIdAboveThePendingOnesAndTheDelayOfADelayedShow() {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // With no jobs pending the first id is 1; a plain command waits at least 1000 ms and at
        // most 1500 ms, and the intent's action travels in the "action" extra.
        Util.scheduleJob(context, new Intent("com.galvenor.notifications.ACTIVATE_SERVICE_ACTION"));
        JobInfo first = scheduler.getPendingJob(1);
        assertEquals(1000, first.getMinLatencyMillis());
        assertEquals(1500, first.getMaxExecutionDelayMillis());
        assertEquals("com.galvenor.notifications.ACTIVATE_SERVICE_ACTION", first.getExtras().getString("action"));

        // A foreign job with id 7 is now pending, so the next id is one above the highest pending
        // id: 8.
        scheduler.schedule(new JobInfo.Builder(7, first.getService()).setMinimumLatency(1).build());
        // For the delayed-show action, the TIME extra of 42 000 ms becomes the minimum latency,
        // and NAME is copied into the job extras.
        Intent show = new Intent("com.galvenor.notifications.SHOW_NOW_DELAYED_NOTIFICATION_ACTION")
                .putExtra(NotificationProperties.TIME.toString(), 42_000L).putExtra(NotificationProperties.NAME.toString(), "n");
        Util.scheduleJob(context, show);
        JobInfo delayed = scheduler.getPendingJob(8);
        assertEquals(42_000, delayed.getMinLatencyMillis());
        assertEquals("n", delayed.getExtras().getString("NAME"));

        // TIME only sets the delay of a delayed show.
        Util.scheduleJob(context, new Intent("com.galvenor.notifications.ADD_NOTIFICATION_ACTION").putExtra(NotificationProperties.TIME.toString(), 42_000L));
        // Ids keep climbing from the highest pending one, so this command job gets 9.
        assertEquals(1000, scheduler.getPendingJob(9).getMinLatencyMillis());
    }
}
