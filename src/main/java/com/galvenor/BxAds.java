/*
 * Static facade that the game calls for consent and ads, backed by one current instance that owns
 * the Appodeal provider and receives its callbacks. init must run first: it stores the activity
 * used for preferences and for starting the consent screen, and replaces the instance, so a second
 * init drops the previous provider. Consent lives in two booleans in the activity's private
 * preferences, whose values decide whether init opens the consent screen or initializes the
 * provider. The onAd* methods log each outcome and forward it to the game's UnityMessages when one
 * was given.
 */
package com.galvenor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.galvenor.ads.networks.IAdProvidersCallback;
import com.galvenor.ads.networks.appodeal.AppodealProvider;
import com.galvenor.ads.networks.types.Placements;
import com.galvenor.ads.networks.types.Providers;
import com.galvenor.ads.networks.types.Status;
import com.galvenor.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The ads layer that the game calls: consent first, then the Appodeal provider.
 */
public class BxAds implements IAdProvidersCallback {
    private static final String TAG = "BxAds";
    private static final String CONSENT_SHOWN_KEY = "consent_shown";
    private static final String CONSENT_ACCEPTED_KEY = "consent_accepted";

    /**
     * Set by every init; the static calls that start activities or read preferences use it, so
     * before init they throw NullPointerException.
     */
    public static Activity _mainActivity;

    /**
     * Replaced on each init; the show and availability calls use whichever instance was created
     * last.
     */
    private static BxAds instance;
    /** Answered when the consent result screen closes. */
    private static UnityMessages consentMessage;

    public final String thisGame;
    private final Identifiers identifiers;
    private final AdsData data = new AdsData();
    private final AppodealProvider provider;

    private BxAds(Activity activity, String game) {
        thisGame = game;
        identifiers = new Identifiers(activity);
        provider = new AppodealProvider(this);
    }

    /**
     * Opens the blocking consent screen until a choice was saved, then initializes the ads with
     * the saved choice.
     */
    public static void init(Activity activity, String game) {
        _mainActivity = activity;
        instance = new BxAds(activity, game);

        // With no saved choice the blocking screen opens with no message to answer, and the ads
        // are not initialized on this path.
        if (!isConsentShown())
            showConsent(true, null);
        else if (isConsentAccepted())
            initSdksWithPersonalData();
        else
            initSdksWithContextualizedData();
    }

    public static void showConsent(boolean blocker, UnityMessages message) {
        // Overwrites any earlier message, so only the latest caller is answered.
        consentMessage = message;
        Intent intent = new Intent(_mainActivity, GDPRActivity.class);
        intent.putExtra(GDPRActivity.GDPR_blockerVariable, blocker);
        _mainActivity.startActivity(intent);
    }

    public static void showInterstitial(UnityMessages message) {
        instance.provider.showInterstitial(message);
    }

    public static void showRewarded(UnityMessages message) {
        instance.provider.showRewarded(message);
    }

    public static boolean isAvailable(String placement) {
        // The string must match a Placements name exactly, such as "Rewarded"; any other name
        // makes valueOf throw IllegalArgumentException.
        return instance.provider.available(Placements.valueOf(placement));
    }

    public static void BxLog(String message) {
        Logger.log(message, TAG);
    }

    private static SharedPreferences preferences() {
        // Activity.getPreferences keys the file to the activity's class, so consent saved under
        // one activity is not seen from another.
        return _mainActivity.getPreferences(Context.MODE_PRIVATE);
    }

    public static boolean isConsentShown() {
        return preferences().getBoolean(CONSENT_SHOWN_KEY, false);
    }

    public static boolean isConsentAccepted() {
        return preferences().getBoolean(CONSENT_ACCEPTED_KEY, false);
    }

    public static void saveConsentShown(boolean shown) {
        // apply() writes to disk later but updates the in-memory map at once, so isConsentShown
        // sees the new value immediately.
        preferences().edit().putBoolean(CONSENT_SHOWN_KEY, shown).apply();
    }

    public static void saveConsentAccepted(boolean accepted) {
        preferences().edit().putBoolean(CONSENT_ACCEPTED_KEY, accepted).apply();
    }

    public static void initSdksWithPersonalData() {
        initSdks(true);
    }

    public static void initSdksWithContextualizedData() {
        initSdks(false);
    }

    private static void initSdks(boolean gdpr) {
        ArrayList<Placements> required = new ArrayList<>(Arrays.asList(Placements.Interstitial, Placements.Rewarded));
        instance.provider.initialize(false, gdpr, required, instance);
    }

    public static void onConsentResultCallback(boolean shown, boolean accepted, boolean changed) {
        BxLog("Consent result: shown " + shown + ", accepted " + accepted + ", changed " + changed);
        // The message is kept after answering, so a later result answers the same callback again;
        // after the blocking first-start screen it is null and nothing is answered.
        if (consentMessage != null)
            consentMessage.onSuccess(String.valueOf(accepted));
    }

    public Activity getActivity() {
        return _mainActivity;
    }

    public Identifiers getIdentifiers() {
        return identifiers;
    }

    public AdsData getData() {
        return data;
    }

    public void onAdSuccess(UnityMessages message, String result, Placements placement) {
        BxLog(placement + ": success " + result);
        // message may be null; then the outcome is only logged.
        if (message != null)
            message.onSuccess(result);
    }

    public void onAdFail(UnityMessages message, String result, String reason, Placements placement) {
        BxLog(placement + ": fail " + reason);
        if (message != null)
            message.onFail(result, reason);
    }

    public void onAdNotAvailable(UnityMessages message, String reason, Placements placement) {
        BxLog(placement + ": not available");
        if (message != null)
            message.onNotAvailable(reason);
    }

    @Override
    public void onPlacementStatusChanged(Providers provider, Placements placement, Status status) {
        BxLog(provider + " " + placement + ": " + status);
    }
}
