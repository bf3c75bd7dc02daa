/*
 * Connects the Appodeal SDK to the AbstractAdProviders contract, but only for interstitial and
 * rewarded video; the banner and rewarded-interstitial methods do nothing. initialize registers
 * the required placements and starts the SDK with the key looked up for this game. It also
 * installs callbacks that record each placement's load status and pass show results to main. The
 * show methods put the caller's UnityMessages into the shared message field, and the callbacks
 * that fire later read it back from there. For this reason initialize must run before any show
 * call.
 */
package com.galvenor.ads.networks.appodeal;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.InterstitialCallbacks;
import com.appodeal.ads.RewardedVideoCallbacks;
import com.appodeal.ads.initializing.ApdInitializationCallback;
import com.appodeal.ads.initializing.ApdInitializationError;
import com.galvenor.BxAds;
import com.galvenor.UnityMessages;
import com.galvenor.ads.networks.AbstractAdProviders;
import com.galvenor.ads.networks.IAdProvidersCallback;
import com.galvenor.ads.networks.types.Placements;
import com.galvenor.ads.networks.types.Providers;
import com.galvenor.ads.networks.types.Status;
import com.galvenor.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class AppodealProvider extends AbstractAdProviders {
	private final String classname = this.getClass().getSimpleName();
	private final Providers provider = Providers.Appodeal;

	/**
	 * Holds the UnityMessages of the latest show request. Every callback reports its result
	 * against this value. A second show call made before the first one's callbacks arrive
	 * overwrites it. It is cleared only when Appodeal.show returns false.
	 */
	private UnityMessages message = null;
	private final BxAds main;

	public AppodealProvider(BxAds main) {
		this.main = main;
	}

	/**
	 * Registers each placement under the Appodeal provider. An empty list registers nothing.
	 */
	private void defineRequiredPlacements(ArrayList<Placements> requiredPlacements) {
		for (Placements placement: requiredPlacements)
			addRequiredPlacement(placement, this.provider);
	}

	public void initialize(boolean ccpa, boolean gdpr, ArrayList<Placements> requiredPlacements, IAdProvidersCallback callback) {
		this.callback = callback;

		// The SDK key is stored as the Placements.Key entry of the identifier table, for the
		// current game.
		String id = main.getIdentifiers().getID(main.thisGame, Providers.Appodeal, Placements.Key);

		defineRequiredPlacements(requiredPlacements);

		Logger.log("****************************************************************", classname);
		Logger.log("    Initialize Appodeal:", classname);
		Logger.log("    SDK version: " + Appodeal.getVersion(), classname);
		Logger.log("-----------------------------------------------------------------", classname);
		// The ccpa and gdpr flags are only written to the log here and are not passed to any
		// Appodeal call in this method.
		Logger.log("    CCPA: " + (ccpa ? "enabled": "disabled"), classname);
		Logger.log("    GDPR: " + (gdpr ? "enabled": "disabled"), classname);
		Logger.log("-----------------------------------------------------------------", classname);
		Logger.log("    Appodeal KEY: " + id, classname);
		Logger.log("-----------------------------------------------------------------", classname);
		Logger.log("****************************************************************", classname);

		// initialize appodeal ads
		Appodeal.initialize(main.getActivity(), id, Appodeal.INTERSTITIAL | Appodeal.REWARDED_VIDEO, new ApdInitializationCallback() {
			// The errors list is not examined, so completion is logged the same way whether or not
			// errors were reported.
			@Override
			public void onInitializationFinished(List<ApdInitializationError> errors) {
				Logger.log("Appodeal initialization completed", classname);
			}
		});

		//Interstitial callback
		Appodeal.setInterstitialCallbacks(new InterstitialCallbacks() {
			// isPrecache is ignored, so either kind of load marks the interstitial placement
			// Complete.
			@Override
			public void onInterstitialLoaded(boolean isPrecache) {
				Logger.log("Interstitial: Load Success", classname);
				updatePlacementInitializationStatus(Providers.Appodeal, Placements.Interstitial, Status.Complete);
			}

			@Override
			public void onInterstitialFailedToLoad() {
				Logger.log("Interstitial: Load Failed", classname);
				updatePlacementInitializationStatus(Providers.Appodeal, Placements.Interstitial, Status.Error);
			}

			@Override
			public void onInterstitialShown() {
				Logger.log("Interstitial: Shown", classname);

				// An interstitial counts as a success as soon as it is shown. Clicks, closing and
				// expiry are only logged.
				main.onAdSuccess(message, "true", Placements.Interstitial);
			}

			// The failure is passed on with a null second argument. Unlike the synchronous failure
			// in showInterstitial, this path leaves message set.
			@Override
			public void onInterstitialShowFailed() {
				Logger.log("Interstitial Shown Failed", classname);
				main.onAdFail(message, null, "Unknown error", Placements.Interstitial);
			}

			@Override
			public void onInterstitialClicked() {
				Logger.log("Interstitial: Clicked", classname);
			}

			@Override
			public void onInterstitialClosed() {
				Logger.log("Interstitial: Closed", classname);
			}

			@Override
			public void onInterstitialExpired() {
				Logger.log("Interstitial: Expired", classname);
			}
		});

		//Rewarded video callback
		Appodeal.setRewardedVideoCallbacks(new RewardedVideoCallbacks() {

			// Unlike an interstitial, a rewarded video reports nothing when shown; its result
			// waits for onRewardedVideoClosed.
			@Override
			public void onRewardedVideoShown() {
				Logger.log("Rewarded: Shown", classname);
			}

			@Override
			public void onRewardedVideoShowFailed() {
				Logger.log("Rewarded: Show Failed", classname);
				main.onAdFail(message, null, "Unknown error", Placements.Rewarded);
			}

			@Override
			public void onRewardedVideoLoaded(boolean isPrecache) {
				Logger.log("Rewarded: Load Success -> (precached): " + isPrecache, classname);
				updatePlacementInitializationStatus(Providers.Appodeal, Placements.Rewarded, Status.Complete);
			}

			// The reward amount and name are only logged and never reach main.
			@Override
			public void onRewardedVideoFinished(double amount, String name) {
				Logger.log("Rewarded: Video Finished -> (amount): " + amount +" , (name): " + name, classname);
			}

			@Override
			public void onRewardedVideoFailedToLoad() {
				Logger.log("Rewarded: Video Failed To Load", classname);
				updatePlacementInitializationStatus(Providers.Appodeal, Placements.Rewarded, Status.Error);
			}

			@Override
			public void onRewardedVideoExpired() {
				Logger.log("Rewarded: Video Expired", classname);
			}

			// The outcome is decided at close. With finished true, onAdSuccess gets "true". With
			// finished false, onAdFail gets "false" and "unknown".
			@Override
			public void onRewardedVideoClosed(boolean finished) {
				Logger.log("Rewarded: Video Closed -> (finished): " + finished, classname);

				if (finished) {
					main.onAdSuccess(message, "true", Placements.Rewarded);
				} else {
					main.onAdFail(message, "false", "unknown", Placements.Rewarded);
				}
			}

			@Override
			public void onRewardedVideoClicked() {
				Logger.log("Rewarded: Video Clicked", classname);
			}
		});
	}

	// Logs the Appodeal networks marked as unavailable
	private void disableNetworks() {
		// When the availability list is null, the method returns without logging anything.
		if (main.getData().getAppodealNetworksAvailability() == null)
			return;

		for (AppodealNetworkAvailability network: main.getData().getAppodealNetworksAvailability()) {
			if (!network.getAvailability())
				Logger.log("Disable " + network.getName() + " network", classname);
		}
	}

	/**
	 * Returns the initialized flag held by AbstractAdProviders; no method shown in this class
	 * assigns it.
	 */
	public boolean isInitialized() {
		return initialized;
	}

	@Override
	public void showBanner() {

	}

	@Override
	public void hideBanner() {

	}

	/**
	 * There are three outcomes. If the SDK is not initialized for interstitials, onAdNotAvailable
	 * is called with an empty reason. If show returns false, onAdFail is called at once and
	 * message is cleared. If show returns true, the result arrives later through the interstitial
	 * callbacks.
	 */
	@Override
	public void showInterstitial(UnityMessages message) {
		Logger.log("Interstitial: Show", classname);
		this.message = message;

		if (Appodeal.isInitialized(Appodeal.INTERSTITIAL)) {
			if (!Appodeal.show(main.getActivity(), Appodeal.INTERSTITIAL)) {
				Logger.log("Interstitial: Show Fail", classname);

				main.onAdFail(message, null, "Unknown error", Placements.Interstitial);
				this.message = null;
			}
		} else {
			main.onAdNotAvailable(message, "", Placements.Interstitial);
		}
	}

	/**
	 * Follows the same three paths as showInterstitial, but a successful show is resolved later in
	 * onRewardedVideoClosed.
	 */
	@Override
	public void showRewarded(UnityMessages message) {
		Logger.log("Rewarded: Show", classname);
		this.message = message;

		if (Appodeal.isInitialized(Appodeal.REWARDED_VIDEO)) {
			if (!Appodeal.show(main.getActivity(), Appodeal.REWARDED_VIDEO)) {
				Logger.log("Rewarded: Show Fail", classname);
				main.onAdFail(message, null, "Unknown error", Placements.Rewarded);
				this.message = null;
			}
		} else {
			main.onAdNotAvailable(message, "", Placements.Rewarded);
		}
	}

	@Override
	public void showRewardedInterstitial(UnityMessages message) {

	}

	/**
	 * For Interstitial or Rewarded, returns whether the SDK reports an ad loaded for that type,
	 * once it is initialized for it. Any other placement returns false, for example
	 * Placements.Key. An uninitialized type also returns false, after logging.
	 */
	@Override
	public boolean available(Placements type) {
		if (type == Placements.Interstitial) {
			if (Appodeal.isInitialized(Appodeal.INTERSTITIAL))
				return Appodeal.isLoaded(Appodeal.INTERSTITIAL);
			else
				Logger.log("Appodeal is not initialized", classname);
		}

		if (type == Placements.Rewarded) {
			if (Appodeal.isInitialized(Appodeal.REWARDED_VIDEO))
				return Appodeal.isLoaded(Appodeal.REWARDED_VIDEO);
			else
				Logger.log("Appodeal is not initialized", classname);
		}

		return false;
	}
}
