/*
 * Runs a priority waterfall of interstitial loads across the configured ad networks, where the
 * order of networks.getNetworks() sets priority and the first entry is highest. startLoadAd
 * requests every network not already loading or loaded, and the network listeners report back
 * through onNetworkLoaded and onAdFailed. These update the shared loadStatuses map and the
 * LoadState machine, and tell the SimpleAdListener once the best available result is settled.
 * getLoadedAd then hands out the highest-priority loaded ad, wrapped in an ActivityReadyListener.
 * Public and callback entry points are synchronized on the controller, so state and statuses
 * change under one lock.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.CacheFlag;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import analytics.AdAnalytics;

public class SimpleAdController {
    private final Context context;
    private final AdController.AdUnitIds placementIds;
    private final AdNetworkConfig networks;

    private SimpleAdListener callback;
    private final InterstitialAdListener primaryListener;
    private final InterstitialAdListener secondaryListener;
    private final AdMobLoadCallback admobCallback;

    private InterstitialAd admobAd;
    private com.facebook.ads.InterstitialAd audienceNetworkPrimaryAd;
    private com.facebook.ads.InterstitialAd audienceNetworkSecondaryAd;

    /**
     * Per-network load status keyed by each configured network; set to NOT_LOADED at construction
     * and again when getLoadedAd hands that network's ad out.
     */
    private HashMap<AdNetworkConfig.AdNetwork, AdController.AdState> loadStatuses;

    /**
     * Epoch milliseconds of the last time a highest-priority load was reported to the callback;
     * stays 0 until then.
     */
    private long lastLoadTime;

    /**
     * READY until the first startLoadAd; LOADING while results are pending; ALL_LOADED once the
     * callback has been told the outcome; the INVOKED states record that getLoadedAd was called
     * before (INCOMPLETE) or after (COMPLETE) that outcome; CLEANUP is final, as no method leaves
     * it.
     */
    private enum LoadState {
        READY,
        LOADING,
        ALL_LOADED,
        INVOKED_COMPLETE,
        INVOKED_INCOMPLETE,
        CLEANUP
    }

    private LoadState state;

    /**
     * Listeners are built once and reused for every reload, so each Audience Network listener
     * stays bound to its own network tag.
     */
    public SimpleAdController(SimpleAdListener callback, AdController.AdUnitIds placementIds, AdNetworkConfig networks, Context applicationContext) {
        primaryListener = new FacebookAdListener(AdNetworkConfig.AdNetwork.AUDIENCE_NETWORK_PRIMARY);
        secondaryListener = new FacebookAdListener(AdNetworkConfig.AdNetwork.AUDIENCE_NETWORK_SECONDARY);
        admobCallback = new AdMobLoadCallback();

        this.callback = callback;
        this.placementIds = placementIds;
        this.networks = networks;
        this.context = applicationContext;
        this.initLoadStatuses();
        this.state = LoadState.READY;
        this.lastLoadTime = 0;
    }

    // The inner listeners read the outer callback field, so setCallback redirects them too.
    private class FacebookAdListener implements InterstitialAdListener {
        AdNetworkConfig.AdNetwork network;

        FacebookAdListener(AdNetworkConfig.AdNetwork myNetwork) {
            network = myNetwork;
        }

        @Override
        public void onInterstitialDisplayed(Ad ad) {
            AdAnalytics.onInterstitialShown();
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            callback.onAdDismissed();
        }

        /**
         * Errors and loads are forwarded with this listener's network tag, so the controller knows
         * which status entry to update.
         */
        @Override
        public void onError(Ad ad, AdError error) {
            onAdFailed(network, error.getErrorMessage());
        }

        @Override
        public void onAdLoaded(Ad ad) {
            onNetworkLoaded(network);
        }

        @Override
        public void onAdClicked(Ad ad) {
        }

        @Override
        public void onLoggingImpression(Ad ad) {
        }
    }

    private class AdMobLoadCallback extends InterstitialAdLoadCallback {
        @Override
        public void onAdLoaded(InterstitialAd ad) {
            // The ad is stored before onNetworkLoaded runs, so a getLoadedAd called from the
            // callback's onAdLoaded already sees the new admobAd.
            admobAd = ad;
            admobAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    callback.onAdDismissed();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    AdAnalytics.onInterstitialShown();
                }
            });
            onNetworkLoaded(AdNetworkConfig.AdNetwork.ADMOB);
        }

        @Override
        public void onAdFailedToLoad(LoadAdError adError) {
            onAdFailed(AdNetworkConfig.AdNetwork.ADMOB, adError.getMessage());
        }
    }

    /**
     * True when no status is LOADING or NOT_LOADED, meaning every network has reported back; an
     * empty map also gives true.
     */
    private boolean noneLoadingOrIdle() {
        for (Map.Entry<AdNetworkConfig.AdNetwork, AdController.AdState> entry : loadStatuses.entrySet()) {
            if (entry.getValue() == AdController.AdState.LOADING ||
                    entry.getValue() == AdController.AdState.NOT_LOADED)
                return false;
        }
        return true;
    }

    private void initLoadStatuses() {
        loadStatuses = new HashMap<>();
        for (AdNetworkConfig.AdNetwork network : networks.getNetworks()) {
            loadStatuses.put(network, AdController.AdState.NOT_LOADED);
        }
    }

    /**
     * True only when every status is FAILED; as with the check above, an empty map gives true.
     */
    private boolean allFailed() {
        for (Map.Entry<AdNetworkConfig.AdNetwork, AdController.AdState> entry : loadStatuses.entrySet()) {
            if (entry.getValue() != AdController.AdState.FAILED)
                return false;
        }
        return true;
    }

    /**
     * Scans in configured order, so the first LOADED entry is the highest-priority one; null if
     * none is loaded.
     */
    private AdNetworkConfig.AdNetwork getHighestLoadedNetwork() {
        for (AdNetworkConfig.AdNetwork network : networks.getNetworks()) {
            if (loadStatuses.get(network) == AdController.AdState.LOADED) {
                Log.d("SimpleAdCtrl", "getHighestLoadedAd: " + network + " is loaded");
                return network;
            }
        }
        Log.d("SimpleAdCtrl", "getHighestLoadedAd: none loaded return null");
        return null;
    }

    // A network counts as highest priority when every network ranked above it has failed.
    private boolean isHighestPriorityNetwork(AdNetworkConfig.AdNetwork network) {
        Log.d("SimpleAdCtrl", "isCurrentHighestPriorityNetwork: called for " + network.toString());
        int priority = networks.indexOf(network);
        if (priority == 0) {
            Log.d("SimpleAdCtrl", "isCurrentHighestPriorityNetwork: priority is zero, return true");
            return true;
        }
        AdNetworkConfig.AdNetwork higherNetwork = networks.getNetworks()[priority - 1];
        if (isHighestPriorityNetwork(higherNetwork) && loadStatuses.get(higherNetwork) == AdController.AdState.FAILED) {
            Log.d("SimpleAdCtrl", "isCurrentHighestPriorityNetwork: recursive call, network " + higherNetwork + " failed, return true for " + network);
            return true;
        }
        return false;
    }

    /**
     * Starts one load whose result arrives through the network's listener, not as a return value.
     * Audience Network ads are created here and replace the previous field, while admobAd is set
     * only when AdMob's load callback succeeds.
     */
    private void loadAd(AdNetworkConfig.AdNetwork network) {
        Log.d("SimpleAdCtrl", "loadAd: " + network);
        switch (network) {
            case AUDIENCE_NETWORK_PRIMARY -> {
                audienceNetworkPrimaryAd = new com.facebook.ads.InterstitialAd(context, placementIds.primaryId);
                audienceNetworkPrimaryAd.loadAd(audienceNetworkPrimaryAd
                        .buildLoadAdConfig()
                        .withAdListener(primaryListener)
                        .withCacheFlags(CacheFlag.ALL)
                        .build());
            }
            case AUDIENCE_NETWORK_SECONDARY -> {
                audienceNetworkSecondaryAd = new com.facebook.ads.InterstitialAd(context, placementIds.secondaryId);
                audienceNetworkSecondaryAd.loadAd(audienceNetworkSecondaryAd
                        .buildLoadAdConfig()
                        .withAdListener(secondaryListener)
                        .withCacheFlags(CacheFlag.ALL)
                        .build());
            }
            case ADMOB -> {
                AdRequest adRequest = new AdRequest.Builder().build();
                InterstitialAd.load(context, placementIds.admobId, adRequest, admobCallback);
            }
        }
    }

    /**
     * Enters the terminal CLEANUP state; afterwards startLoadAd and getLoadedAd return early and
     * late load results are ignored.
     */
    public synchronized void cleanup() {
        state = LoadState.CLEANUP;
    }

    public synchronized long getLastLoadTime() {
        return lastLoadTime;
    }

    /**
     * Returns null in CLEANUP, after a completed invocation, or when nothing is loaded; otherwise
     * it returns a show action for the best loaded network.
     */
    public synchronized ActivityReadyListener getLoadedAd() {
        Log.d("SimpleAdCtrl", "getLoadedAd: state: " + state.name());
        if (state == LoadState.CLEANUP) {
            Log.e("SimpleAdCtrl", "getLoadedAd: in cleanup stage, returning null");
            return null;
        }
        if (state == LoadState.INVOKED_COMPLETE) {
            Log.d("SimpleAdCtrl", "getLoadedAd: already invoked after loading complete, return null");
            return null;
        }
        // A call during loading becomes INVOKED_INCOMPLETE, so a later highest-priority load only
        // settles the state instead of calling onAdLoaded again; READY and INVOKED_INCOMPLETE stay
        // as they are.
        if (state == LoadState.LOADING)
            state = LoadState.INVOKED_INCOMPLETE;
        else if (state == LoadState.ALL_LOADED)
            state = LoadState.INVOKED_COMPLETE;

        AdNetworkConfig.AdNetwork loadedNetwork = getHighestLoadedNetwork();
        Log.d("SimpleAdCtrl", "getLoadedAd: highest loaded ad: " + (loadedNetwork == null ? "null" : loadedNetwork.name()));
        if (loadedNetwork == null)
            return null;

        // Resetting the status means this ad is handed out once, and startLoadAd will treat the
        // network as needing a fresh load.
        loadStatuses.put(loadedNetwork, AdController.AdState.NOT_LOADED);
        return switch (loadedNetwork) {
            case AUDIENCE_NETWORK_PRIMARY -> new ActivityReadyListener() {
                // The ad object is captured now, so a later loadAd replacing the field does not
                // change which ad this listener shows.
                private final com.facebook.ads.InterstitialAd ad = audienceNetworkPrimaryAd;
                private final boolean allLoaded = state == LoadState.ALL_LOADED;

                @Override
                public void onActivityAvailable(Activity activity) {
                    ad.show();
                }
            };
            case AUDIENCE_NETWORK_SECONDARY -> new ActivityReadyListener() {
                private final com.facebook.ads.InterstitialAd ad = audienceNetworkSecondaryAd;
                private final boolean allLoaded = state == LoadState.ALL_LOADED;

                @Override
                public void onActivityAvailable(Activity activity) {
                    ad.show();
                }
            };
            case ADMOB -> new ActivityReadyListener() {
                private final InterstitialAd ad = admobAd;
                private final boolean allLoaded = state == LoadState.ALL_LOADED;

                @Override
                public void onActivityAvailable(Activity activity) {
                    // AdMob needs the Activity to show; the Audience Network ads above ignore it.
                    ad.show(activity);
                }
            };
            default -> null;
        };
    }

    /**
     * Ignored once cleaned up or after a completed invocation; otherwise it records the failure
     * and decides whether a lower network now wins or every network has reported.
     */
    synchronized void onAdFailed(AdNetworkConfig.AdNetwork network, String error) {
        if (state == LoadState.CLEANUP || state == LoadState.INVOKED_COMPLETE) {
            Log.d("SimpleAdCtrl", "onAdFailed: state is: " + state.name() + ", returning");
            return;
        }

        Log.d("SimpleAdCtrl", "onAdFailed: " + network + " Error: " + error);
        loadStatuses.put(network, AdController.AdState.FAILED);
        // A lower network that loaded while this one was still loading is now the highest.
        AdNetworkConfig.AdNetwork loadedNetwork = getHighestLoadedNetwork();
        if (state == LoadState.LOADING && loadedNetwork != null && isHighestPriorityNetwork(loadedNetwork)) {
            onNetworkLoaded(loadedNetwork);
            return;
        }
        // Once every network has reported, a pending invocation is just marked complete, while an
        // active load reports either total failure or success to the callback.
        if (noneLoadingOrIdle()) {
            if (state == LoadState.INVOKED_INCOMPLETE) {
                state = LoadState.INVOKED_COMPLETE;
                return;
            }
            if (state == LoadState.LOADING) {
                state = LoadState.ALL_LOADED;
                if (allFailed()) {
                    Log.d("SimpleAdCtrl", "onAdFailed: all failed, calling callback");
                    callback.onAllFailed();
                } else
                    callback.onAdLoaded();
                return;
            }
        }
    }

    /**
     * Only the highest-priority network settles the round: a lower one that loads first is just
     * recorded and waits for the networks above it to fail, which onAdFailed then detects.
     */
    synchronized void onNetworkLoaded(AdNetworkConfig.AdNetwork network) {
        if (state == LoadState.CLEANUP) {
            Log.d("SimpleAdCtrl", "startLoadAd: in cleanup stage, returning");
            return;
        }

        Log.d("SimpleAdCtrl", "onAdLoaded: " + network.name());
        loadStatuses.put(network, AdController.AdState.LOADED);
        if (isHighestPriorityNetwork(network)) {
            // When getLoadedAd already ran during loading, the round is closed here without
            // notifying the listener a second time.
            if (state == LoadState.INVOKED_INCOMPLETE) {
                state = LoadState.INVOKED_COMPLETE;
                return;
            }
            lastLoadTime = new Date().getTime();
            Log.d("SimpleAdCtrl", "onAdLoaded: all loaded, invoking listener.onAdLoaded()");
            state = LoadState.ALL_LOADED;
            callback.onAdLoaded();
        }
    }

    public synchronized void setCallback(SimpleAdListener callback) {
        this.callback = callback;
    }

    /**
     * Repeated calls during LOADING do nothing; in ALL_LOADED the stored outcome is replayed to
     * the callback without reloading.
     */
    public synchronized void startLoadAd() {
        Log.d("SimpleAdCtrl", "startLoadAd: called");
        if (state == LoadState.CLEANUP) {
            Log.e("SimpleAdCtrl", "startLoadAd: in cleanup stage, returning");
            return;
        }
        if (state == LoadState.LOADING) {
            Log.d("SimpleAdCtrl", "startLoadAd: status is already LOADING");
            return;
        }

        if (state == LoadState.ALL_LOADED) {
            if (callback != null) {
                if (allFailed()) {
                    Log.d("SimpleAdCtrl", "startLoadAd: ALL failed, calling callback");
                    callback.onAllFailed();
                } else {
                    Log.d("SimpleAdCtrl", "startLoadAd: ALL loaded, calling callback");
                    callback.onAdLoaded();
                }
            }
            return;
        }

        // From READY or either INVOKED state a new round starts: only networks not already LOADING
        // or LOADED are requested, so an ad that is already loaded is kept.
        state = LoadState.LOADING;

        for (AdNetworkConfig.AdNetwork network : networks.getNetworks()) {
            AdController.AdState curState = loadStatuses.get(network);
            if (curState != AdController.AdState.LOADING && curState != AdController.AdState.LOADED) {
                Log.d("SimpleAdCtrl", "startLoadAd: loading " + network.name());
                loadStatuses.put(network, AdController.AdState.LOADING);
                this.loadAd(network);
            } else {
                Log.d("SimpleAdCtrl", "startLoadAd: " + network.name() + " is in state " + curState.name() + ", not loading again.");
            }
        }
    }

    /**
     * True once the controller is cleaned up or getLoadedAd has moved it into an INVOKED state,
     * whether or not loading had finished.
     */
    public synchronized boolean isDone() {
        return state == LoadState.CLEANUP || state == LoadState.INVOKED_COMPLETE || state == LoadState.INVOKED_INCOMPLETE;
    }
}
