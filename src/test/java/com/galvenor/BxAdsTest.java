/*
 * Robolectric tests that act as the game: each builds a fresh UnityPlayerActivity, calls the
 * static BxAds methods and records every UnityMessages answer in order. Robolectric resets app
 * state between tests, so preferences start empty and BxAds.init takes the first-start consent
 * path unless the test has saved a choice. Started activities are only recorded, so openConsent
 * builds the consent screen from the recorded intent, and idle() runs the main looper work that
 * makes ads available.
 */
package com.galvenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The test plays the game: it calls BxAds and answers through UnityMessages. */
@RunWith(RobolectricTestRunner.class)
public class BxAdsTest {
    private UnityPlayerActivity game;
    /**
     * Each callback appends a line here, so tests compare the exact order and text of answers.
     */
    private final List<String> answers = new ArrayList<>();
    private final UnityMessages messages = new UnityMessages() {
        @Override
        public void onSuccess(String result) {
            answers.add("success " + result);
        }

        @Override
        public void onFail(String result, String reason) {
            answers.add("fail " + result + " " + reason);
        }

        @Override
        public void onNotAvailable(String reason) {
            // Quotes make an empty reason visible, as ''.
            answers.add("not available '" + reason + "'");
        }
    };

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    private GDPRActivity openConsent(Intent intent) {
        // Fails fast if the recorded intent is not for the consent screen.
        assertEquals(GDPRActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(GDPRActivity.class, intent).setup().get();
    }

    private void idle() {
        // Ads become available only after this runs, as the first test checks before and after it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** First start: the blocking consent screen; Yes saves and initializes with personal data. */
    private GDPRActivity acceptOnFirstStart() {
        BxAds.init(game, "ZS");
        // Robolectric records the start instead of launching it, so the intent is fetched and
        // checked for the blocker extra.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra(GDPRActivity.GDPR_blockerVariable, false));
        GDPRActivity consent = openConsent(intent);
        consent.findViewById(R.id.tv_yes).performClick();
        return consent;
    }

    @Test
    public void firstStartAsksForConsentThenInitializesTheAds() {
        GDPRActivity consent = acceptOnFirstStart();
        WebView page = consent.findViewById(R.id.web_view);
        assertEquals("file:///android_asset/dialog/index.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(consent.isFinishing());
        assertTrue(BxAds.isConsentShown());
        assertTrue(BxAds.isConsentAccepted());
        // Right after Yes availability is still false; the provider's work waits on the main
        // looper.
        assertFalse(BxAds.isAvailable("Interstitial"));
        idle();
        assertTrue(BxAds.isAvailable("Interstitial"));
        assertTrue(BxAds.isAvailable("Rewarded"));

        // Once a choice was saved, a new start initializes at once.
        BxAds.init(game, "ZS");
        assertNull(shadowOf(game).getNextStartedActivity());
        // The new instance needs its own idle before Rewarded is available.
        idle();
        assertTrue(BxAds.isAvailable("Rewarded"));
    }

    @Test
    public void backOnlyClosesTheScreenWhenItDoesNotBlock() {
        BxAds.init(game, "ZS");
        GDPRActivity blocking = openConsent(shadowOf(game).getNextStartedActivity());
        // The blocking screen ignores back, so it stays open until a choice is made.
        blocking.onBackPressed();
        assertFalse(blocking.isFinishing());

        BxAds.showConsent(false, messages);
        GDPRActivity optional = openConsent(shadowOf(game).getNextStartedActivity());
        // Without the blocker flag, back closes the screen.
        optional.onBackPressed();
        assertTrue(optional.isFinishing());
    }

    @Test
    public void noGivesContextualAdsAndAChangeLaterIsAnsweredByTheResultScreen() {
        BxAds.init(game, "ZS");
        openConsent(shadowOf(game).getNextStartedActivity()).findViewById(R.id.tv_no).performClick();
        assertTrue(BxAds.isConsentShown());
        assertFalse(BxAds.isConsentAccepted());

        BxAds.showConsent(false, messages);
        GDPRActivity consent = openConsent(shadowOf(game).getNextStartedActivity());
        consent.findViewById(R.id.tv_yes).performClick();
        // Changing No to Yes starts the result screen instead of answering at once, so answers is
        // still empty.
        Intent result = shadowOf(consent).getNextStartedActivity();
        assertEquals(GDPRResultActivity.class.getName(), result.getComponent().getClassName());
        assertTrue(answers.isEmpty());

        GDPRResultActivity resultScreen = Robolectric.buildActivity(GDPRResultActivity.class, result).setup().get();
        // The answer, accepted as "true", arrives only when OK is pressed on the result screen,
        // which then finishes.
        resultScreen.findViewById(R.id.resultOkBtn).performClick();
        assertEquals(List.of("success true"), answers);
        assertTrue(resultScreen.isFinishing());
    }

    @Test
    public void anUnchangedChoiceOpensNoResultScreen() {
        acceptOnFirstStart();
        BxAds.showConsent(false, messages);
        GDPRActivity consent = openConsent(shadowOf(game).getNextStartedActivity());
        consent.findViewById(R.id.tv_yes).performClick();
        // Yes after Yes is no change: no result screen starts, and the message is never answered.
        assertNull(shadowOf(consent).getNextStartedActivity());
    }

    @Test
    public void adsAnswerSuccessWhenShown() {
        acceptOnFirstStart();
        // Idle first so both placements are loaded before the shows.
        idle();
        BxAds.showInterstitial(messages);
        BxAds.showRewarded(messages);
        assertEquals(List.of("success true", "success true"), answers);
    }

    @Test
    public void adsAnswerFailureWhenShowIsRefusedOrFails() {
        acceptOnFirstStart();
        // Initialized, but nothing loaded yet.
        BxAds.showInterstitial(messages);
        BxAds.showRewarded(messages);
        // A refused show answers onFail with a null result and "Unknown error".
        assertEquals(List.of("fail null Unknown error", "fail null Unknown error"), answers);

        // Loaded, and the show is accepted, but then fails.
        idle();
        answers.clear();
        // Finishing the host activity after loading makes the accepted show fail, with the same
        // answer as a refusal.
        game.finish();
        BxAds.showInterstitial(messages);
        BxAds.showRewarded(messages);
        assertEquals(List.of("fail null Unknown error", "fail null Unknown error"), answers);
    }

    @Test
    public void adsAreNotAvailableWithoutAKeyForTheGame() {
        acceptOnFirstStart();
        // The consent choice is already saved, so this init skips the screen; with no
        // NoSuchGame_Appodeal_Key resource, Identifiers returns null for the key.
        BxAds.init(game, "NoSuchGame");
        idle();
        assertFalse(BxAds.isAvailable("Interstitial"));
        BxAds.showInterstitial(messages);
        BxAds.showRewarded(messages);
        // Unavailable placements answer onNotAvailable with an empty reason.
        assertEquals(List.of("not available ''", "not available ''"), answers);
    }

    @Test
    public void linksOffTheAssetPagesOpenOutside() {
        BxAds.init(game, "ZS");
        GDPRActivity consent = openConsent(shadowOf(game).getNextStartedActivity());
        WebView web = consent.findViewById(R.id.web_view);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // Pages under the app's assets stay in the WebView: false means not overridden, and no
        // activity starts.
        assertFalse(client.shouldOverrideUrlLoading(web, "file:///android_asset/dialog/partners.html"));
        assertNull(shadowOf(consent).getNextStartedActivity());

        // Any other URL is overridden and opened with ACTION_VIEW outside the app.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://policy.example/privacy"));
        Intent outside = shadowOf(consent).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://policy.example/privacy", outside.getDataString());
    }
}
