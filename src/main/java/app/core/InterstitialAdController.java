package app.core;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.facebook.ads.CacheFlag;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.bridario.core.ICSOpenVPNApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import app.core.AdNetworkConfig.AdNetwork;

/**
 * Loads interstitials one network at a time in getNetworks() order and shows the highest-priority
 * loaded one. Calling onAllFailed on the callback reports that no ad could be shown.
 */
public class InterstitialAdController extends AdController {
    private Context context;
    private HashMap<AdNetworkConfig.AdNetwork, AdState> adStates;
    private AdNetworkConfig adProvider;
    private AdUnitIds placements;
    private DisplayMode displayMode;

    private com.facebook.ads.InterstitialAd audienceNetworkPrimaryAd;
    private com.facebook.ads.InterstitialAd audienceNetworkSecondaryAd;
    private InterstitialAd admobAd;

    private ArrayIterator<AdNetworkConfig.AdNetwork> networkQueue;
    private AdCallback callback;
    private InterstitialAdBridge loadListener; // Receives load results from both ad SDKs
    private Handler handler;
    private long loadTimeout;
    private long showTimeout;
    private boolean stopped;

    public static class AdConfig {
        public ICSOpenVPNApplication application;
        public Context context;

        public AdConfig(ICSOpenVPNApplication application, Context context) {
            this.application = application;
            this.context = context;
        }
    }

    public interface AdHost {
    }


    public InterstitialAdController(Context context, AdCallback callback, AdHost host, AdNetworkConfig adNetworkConfig, AdUnitIds ids, Handler handler) {
        this.callback = callback;
        loadListener = new InterstitialAdBridge(this, ids);
        adProvider = adNetworkConfig;
        // Needs adProvider, which is assigned on the line above.
        initStates();
        placements = ids;
        this.context = context;
        stopped = false;
        this.handler = handler;
        loadTimeout = 1000 * 10; // 10 seconds
        showTimeout = 1000 * 15;
        displayMode = DisplayMode.NONE;
    }

    private void initStates() {
        adStates = new HashMap<>();
        for (AdNetwork n : adProvider.getNetworks())
            adStates.put(n, AdState.NOT_LOADED);
    }

    /**
     * Priority is the order of getNetworks(), not the order in which loads finished.
     */
    synchronized private AdNetwork getHighestLoadedAd() {
        for (AdNetwork n : adProvider.getNetworks()) {
            if (adStates.get(n) == AdState.LOADED) {
                Log.d("AdCtrl", "getHighestLoadedAd: " + n + " is loaded");
                return n;
            }
        }
        Log.d("AdCtrl", "getHighestLoadedAd: none loaded return null");
        return null;
    }


    private void loadAd(AdNetwork adUnitName) {
        Log.d("AdCtrl", "loadAd: " + adUnitName);
        com.facebook.ads.InterstitialAd ad;

        switch (adUnitName) {
            case ADMOB:
                AdRequest request = new AdRequest.Builder().build();
                // AdMob delivers the ad through loadListener. onAdLoaded then stores it in admobAd.
                InterstitialAd.load(context,placements.admobId, request, loadListener);
                break;
            case AUDIENCE_NETWORK_PRIMARY:
                audienceNetworkPrimaryAd = new com.facebook.ads.InterstitialAd(context, placements.primaryId);

                ad = audienceNetworkPrimaryAd;
                ad.loadAd(ad.buildLoadAdConfig()
                        .withAdListener(loadListener)
                        .withCacheFlags(CacheFlag.ALL)
                        .build());
                break;
            case AUDIENCE_NETWORK_SECONDARY:
                audienceNetworkSecondaryAd = new com.facebook.ads.InterstitialAd(context, placements.secondaryId);
                ad = audienceNetworkSecondaryAd;
                ad.loadAd(ad.buildLoadAdConfig()
                        .withAdListener(loadListener)
                        .withCacheFlags(CacheFlag.ALL)
                        .build());
                break;
        }
    }

    /**
     * The next network is tried only after the current one reports failure.
     */
    private void loadNextAd() {
        if (networkQueue.hasNext()) {
            loadAd(networkQueue.next());
        } else {

            Log.d("AdCtrl", "onAdFailed: all failed, calling callback");
            callback.onAllFailed();
        }
    }

    @Override
    synchronized void onAdFailed(AdNetwork adUnit, String error) {
        Log.d("AdCtrl", "onAdFailed: " + adUnit + " Error: " + error);

        // A failure arriving after stopping must not start another load.
        if (this.stopped)
            return;

        adStates.put(adUnit, AdState.FAILED);
        loadNextAd();
    }


    // Destroys all loaded ads
    @Override
    public synchronized void destroyAll() {
        Log.d("AdCtrl", "destroyAll()");

        if (audienceNetworkPrimaryAd != null) {
            audienceNetworkPrimaryAd.destroy();
            audienceNetworkPrimaryAd = null;
        }

        if (audienceNetworkSecondaryAd != null) {
            audienceNetworkSecondaryAd.destroy();
            audienceNetworkSecondaryAd = null;
        }

        // adStates are left unchanged, so a network may still read LOADED after its ad is gone.
        // show covers that case with its null checks.
        admobAd = null;
    }

    @Override
    AdCallback getListener() {
        return callback;
    }

    @Override
    synchronized void onAdLoaded(AdNetwork adUnit, InterstitialAdBridge.AdHolder holder) {
        Log.d("AdCtrl", "onAdLoaded: " + adUnit);

        if (stopped) {
            // Ignore ads that finish loading after loading was stopped.
            return;
        }

        // Loading stops here, because a success does not queue the remaining networks.
        if (adUnit == AdNetwork.ADMOB) {
            admobAd = holder.ad;
        }

        adStates.put(adUnit, AdState.LOADED);
        callback.onAdLoaded();
    }

    /**
     * Starts loading ads from the configured networks in priority order
     */
    @Override
    public synchronized void startLoading() {
        // adStates are not reset, so networks marked LOADED or FAILED earlier keep that mark.
        stopped = false;

        ArrayList<AdNetwork> loadQueue = new ArrayList<>(Arrays.asList(adProvider.getNetworks()));
        // Iterates a copy, so the configured array itself is not consumed.
        networkQueue = new ArrayIterator(loadQueue);

        loadNextAd();
    }

    // Stops loading
    @Override
    public synchronized void stopLoading() {
        Log.d("AdCtrl", "stopLoading()");
        stopped = true;

        // A null token removes every pending callback and message on this handler.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
    }

    /**
     * Display the interstitial ad
     *
     * @Return true if the ad is displayed, false if not ready.
     */
    @Override
    public synchronized boolean show(Activity activity) {
        Log.d("AdCtrl", "show() called");

        if (stopped)
            return false;

        boolean ret = false;
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        // Showing is one-shot. Later show calls return false and late load results are ignored
        // until startLoading() restarts loading.
        stopped = true;

        AdNetwork priority = getHighestLoadedAd();
        Log.d("AdCtrl", "show: highest loaded ad: " + ((priority != null) ? priority.toString() : "null"));

        if (priority != null) {
            // Also true when the chosen ad instance is gone and onAllFailed is called instead.
            ret = true;
            Bundle bundle = new Bundle();
            bundle.putString("placement_id", this.placements.getId(priority));
            bundle.putString("ad_network", priority.toString());
            // Logged before the ad is shown, so it also counts shows that fall through to
            // onAllFailed.
            FirebaseAnalytics.getInstance(context).logEvent("interstitial_show", bundle);
            switch (priority) {
                case ADMOB:
                    // AdMob yields true once show is called, without its result. The Audience
                    // Network cases return show()'s own result.
                    if (admobAd != null)
                        admobAd.show(activity);
                    else
                        callback.onAllFailed();
                    break;
                case AUDIENCE_NETWORK_PRIMARY:
                    if (audienceNetworkPrimaryAd != null)
                        return audienceNetworkPrimaryAd.show();
                    else
                        callback.onAllFailed();
                    break;
                case AUDIENCE_NETWORK_SECONDARY:
                    if (audienceNetworkSecondaryAd != null)
                        return audienceNetworkSecondaryAd.show();
                    else
                        callback.onAllFailed();
                    break;
                default:
                    return false;
            }
        } else {
            Log.d("AdCtrl", "show: calling all failed callback");
            callback.onAllFailed();
        }

        return ret;
    }
}
