/*
 * Drives the media view's click and full-screen click handlers through performClick on a view
 * inside a Robolectric activity. It checks the messages they log under the view's tag and the OMID
 * tag, plus any activity started. browserInstalled makes the click URL resolvable; without it the
 * click-through reports a failed redirection.
 */
package com.mbridge.msdk.nativex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.mbridge.msdk.out.Campaign;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The handlers as the SDK's media view runs them: registered on the view and its player. */
@RunWith(RobolectricTestRunner.class)
public class MBMediaViewHandlersTest {
    private static final String URL = "https://ads.example/click";

    private Activity activity;
    private MBMediaView view;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        view = new MBMediaView(activity);
        view.setNativeAd(new Campaign(URL));
        activity.setContentView(view);
    }

    /**
     * Registers an activity for the VIEW intent on the click URL, so the view's resolveActivity
     * check finds one and the browser is started.
     */
    private void browserInstalled() {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.browser.example";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(URL)), browser);
    }

    /**
     * Messages logged under one tag, in the order they were logged.
     */
    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            messages.add(item.msg);
        return messages;
    }

    @Test
    public void aClickOnTheMediaViewClicksThroughAndTellsOmid() {
        browserInstalled();
        view.performClick();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(URL, opened.getDataString());
        // Expected order: the click-through, the steps before the redirection, the redirection,
        // then the steps after the activity has started.
        assertEquals(List.of("click-through", "show the loading view", "pause the video", "redirection started: " + URL,
                "hide the loading view", "resume the video", "redirection finished: " + URL), logs("MBMediaView"));
        assertEquals(List.of("adUserInteraction CLICK"), logs("OMID"));
    }

    @Test
    public void aRedirectionThatCannotOpenFails() {
        // With no OMID media events, nothing reaches the OMID log. With no browser registered, the
        // failed redirection is expected as the seventh view message.
        view.u_2 = null;
        view.performClick();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("redirection failed: " + URL, logs("MBMediaView").get(6));
        assertTrue(logs("OMID").isEmpty());
    }

    @Test
    public void aFullScreenClickActsOnItsState() {
        // Full screen showing: only its controls.
        view.h = true;
        view.w.performClick();
        assertEquals(List.of("fullScreenShowUI", "show the full-screen controls"), logs("MBMediaView"));
        // The handler also turns on the player's sound indicator and progress view.
        assertTrue(view.w.soundIndicatorShown && view.w.progressViewShown);

        // May go full screen and plays: it opens.
        ShadowLog.clear();
        // ShadowLog.clear before each later step keeps each assertion to one click's messages. The
        // player's playing and loading flags carry over from step to step.
        view.h = false;
        view.d = true;
        view.w.playing = true;
        view.w.performClick();
        assertEquals(List.of("hide the half-screen controls", "open the full-screen player"), logs("MBMediaView"));

        // Still loading: nothing more.
        ShadowLog.clear();
        // With d still true and the video playing, the half-screen controls are hidden before the
        // loading check stops the click.
        view.w.halfLoadingVisible = true;
        view.w.performClick();
        assertEquals(List.of("hide the half-screen controls", "is loading or no playing return;"), logs("MBMediaView"));

        // May not go full screen: a click-through from the given context, told to OMID.
        ShadowLog.clear();
        // halfLoadingVisible and playing stay as set above, so the outcome here turns on d being
        // false.
        view.d = false;
        view.al = activity;
        view.w.performClick();
        assertEquals("click-through", logs("MBMediaView").get(1));
        assertEquals(List.of("adUserInteraction CLICK"), logs("OMID"));
    }
}
