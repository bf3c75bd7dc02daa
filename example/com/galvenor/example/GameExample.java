/*
 * Drives the library end to end the way the game would, inside a Robolectric-hosted
 * UnityPlayerActivity, and prints one line per observed result. The single test builds the
 * activity, then runs ads, notifications, feedback, dialogs and the media view in that order, all
 * sharing the game field. Work posted to the main looper runs only when idle() drains it, so steps
 * idle before reading results. Ads come first because BxAds.init stores the activity that the
 * later consent and preference calls use.
 */
package com.galvenor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.galvenor.BxAds;
import com.galvenor.GDPRActivity;
import com.galvenor.R;
import com.galvenor.UnityMessages;
import com.galvenor.notifications.common.CustomNotification;
import com.galvenor.notifications.common.CustomNotificationFactory;
import com.galvenor.notifications.common.NotificationsPriority;
import com.galvenor.notifications.service.NotificationsService;
import com.garvano.FeedbackSender;
import com.garvano.connection.ISendFeedbackResponse;
import com.garvano.connection.ResponseError;
import com.garvano.server.FeedbackService;
import com.mbridge.msdk.nativex.view.MBMediaView;
import com.mbridge.msdk.out.Campaign;
import com.solleRen.StandardDialog;
import com.unity3d.player.UnityPlayerActivity;

import info.fenterel.GameMod.HackGameNo1.ShowMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Does the game's part, as the Unity game would, with Robolectric as the Android host, and prints
 * one plain line per result. Run it with: mvn -B -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    private UnityPlayerActivity game;

    /**
     * Runs every task queued on the main looper, so callbacks posted there happen before the next
     * read.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a callback that prints each outcome under the given label, such as "interstitial:
     * success true"; the not-available line drops the reason.
     */
    private static UnityMessages answer(String what) {
        return new UnityMessages() {
            public void onSuccess(String result) {
                System.out.println(what + ": success " + result);
            }

            public void onFail(String result, String reason) {
                System.out.println(what + ": failed, " + reason);
            }

            public void onNotAvailable(String reason) {
                System.out.println(what + ": not available");
            }
        };
    }

    @Test
    public void play() throws Exception {
        // setup() takes the activity through create, start and resume, so it can start activities
        // and services.
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        ads();
        notifications();
        feedback();
        dialogs();
        mediaView();
    }

    private void ads() {
        BxAds.init(game, "ZS");
        // With fresh preferences init takes the first-start path, so the next started activity is
        // the consent intent; Robolectric records it instead of launching it.
        Intent consent = shadowOf(game).getNextStartedActivity();
        GDPRActivity screen = Robolectric.buildActivity(GDPRActivity.class, consent).setup().get();
        System.out.println("consent screen opened, blocking: " + consent.getBooleanExtra(GDPRActivity.GDPR_blockerVariable, false));
        screen.findViewById(R.id.tv_yes).performClick();
        // The ads become available only after the looper drains, so the readiness line is printed
        // after idle.
        idle();
        System.out.println("consent accepted: " + BxAds.isConsentAccepted() + ", interstitial ready: " + BxAds.isAvailable("Interstitial"));
        BxAds.showInterstitial(answer("interstitial"));
        BxAds.showRewarded(answer("rewarded video"));
    }

    private void command(String action, CustomNotification notification) {
        // Every command is an explicit intent to NotificationsService whose action is the given
        // name under the com.galvenor.notifications. prefix.
        Intent intent = new Intent(game, NotificationsService.class).setAction("com.galvenor.notifications." + action);
        // Only commands that carry a notification get its data added by the factory;
        // ACTIVATE_SERVICE_ACTION goes bare.
        game.startService(notification == null ? intent : CustomNotificationFactory.createIntentForNotification(notification, intent));
    }

    private void notifications() {
        command("ACTIVATE_SERVICE_ACTION", null);
        command("ADD_NOTIFICATION_ACTION", new CustomNotification("welcome", "Welcome back", "Your daily reward is waiting", "",
                true, 0, NotificationsPriority.HIGH, 0, 0, null, null, null, 0));
        // Differs from the first only in name, texts and 60_000 in place of 0; the posted and
        // scheduled lines below show the effect.
        command("ADD_NOTIFICATION_ACTION", new CustomNotification("energy", "Energy full", "Your energy is full again", "",
                true, 60_000, NotificationsPriority.HIGH, 0, 0, null, null, null, 0));
        // The host hands each started intent to the service.
        for (Intent intent; (intent = shadowOf(game.getApplication()).getNextStartedService()) != null; )
            Robolectric.buildIntentService(NotificationsService.class, intent).create().handleIntent().destroy();

        // Notifications shown at once appear in the shadow NotificationManager's list.
        NotificationManager statusBar = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification posted : shadowOf(statusBar).getAllNotifications())
            System.out.println("notification posted: " + posted.extras.getString(Notification.EXTRA_TITLE) + " - " + posted.extras.getString(Notification.EXTRA_TEXT));
        // Delayed ones appear as alarms; the seconds are trigger time minus now, rounded, so a
        // trigger 59,700 ms away prints 60 s.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            System.out.println("notification scheduled: " + shadowOf(alarm.operation).getSavedIntent().getStringExtra("TITLE")
                    + " in " + Math.round((alarm.getTriggerAtMs() - System.currentTimeMillis()) / 1000.0) + " s");
    }

    private void feedback() throws Exception {
        // Local server that receives the feedback request; it is stopped at the end of the method.
        FeedbackService server = new FeedbackService();
        // The server's address is published under this property before the send.
        System.setProperty("com.garvano.feedback.url", server.url());
        // One-element array so the anonymous callback can store its result, since a captured local
        // must stay effectively final.
        final String[] state = {null};
        FeedbackSender.sendFeedBackMessage(game, "Great game!", 5, "ES", new ISendFeedbackResponse() {
            public void onSuccessfulResponse(int response) {
                state[0] = "feedback sent, service state: " + response;
            }

            public void onFailedResponse(ResponseError error) {
                state[0] = "feedback failed: " + error.getMessage();
            }
        });
        // Polls for up to 2000 rounds of 10 ms, about 20 s, idling each round so a callback posted
        // to the main looper can run; if none arrives, null is printed.
        for (int i = 0; i < 2000 && state[0] == null; i++) {
            Thread.sleep(10);
            idle();
        }
        System.out.println(state[0]);
        server.stop();
    }

    private void dialogs() {
        // ShowMsgOk builds an AlertDialog, which the shadow exposes as the latest dialog with its
        // title and message.
        new StandardDialog(game).ShowMsgOk("Level complete", "You earned three stars");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());

        // Hands ShowMessage the host activity before anything is shown.
        ShowMessage.setActivity(game);
        ShowMessage.showDialog();
        AlertDialog credits = ShadowAlertDialog.getLatestAlertDialog();
        // The credits dialog uses a custom title view and a custom content view, both cast to
        // TextView; another view type would throw ClassCastException.
        System.out.println("credits: " + ((TextView) shadowOf(credits).getCustomTitleView()).getText() + " - "
                + ((TextView) shadowOf(credits).getView()).getText());
        ShowMessage.showToast();
        // Idles so that a toast posted to the looper is shown before its text is read.
        idle();
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }

    private void mediaView() {
        MBMediaView view = new MBMediaView(game);
        view.setNativeAd(new Campaign("https://ads.example/click"));
        game.setContentView(view);
        // Clearing the log first limits the printout to entries written by the tap.
        ShadowLog.clear();
        view.performClick();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only the media view's own and OMID tags are printed; other log lines are skipped.
            if (item.tag.equals("MBMediaView") || item.tag.equals("OMID"))
                System.out.println("media view tap: " + item.msg);
        }
    }
}
