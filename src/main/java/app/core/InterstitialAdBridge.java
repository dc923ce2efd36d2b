/*
 * Adapts interstitial events from two SDKs onto one AdController: Facebook Audience Network
 * through InterstitialAdListener and Google AdMob through InterstitialAdLoadCallback. Facebook
 * events are mapped to a network by matching the placement ID against AdUnitIds, while AdMob
 * results are always reported as ADMOB. Loads and failures go to the controller's onAdLoaded and
 * onAdFailed, dismissals go to the controller's listener, and shows go to AdAnalytics.
 */
package app.core;

import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import analytics.AdAnalytics;

class InterstitialAdBridge extends InterstitialAdLoadCallback implements InterstitialAdListener {
    private final AdController controller;
    private final AdController.AdUnitIds adUnitIds;

    /**
     * Carries the AdMob ad to the controller through onAdLoaded; Facebook loads pass null instead.
     */
    static class AdHolder {
        InterstitialAd ad;

        AdHolder() {
        }
    }

    InterstitialAdBridge(AdController controller, AdController.AdUnitIds adUnitIds) {
        this.controller = controller;
        this.adUnitIds = adUnitIds;
    }

    /**
     * Impressions and clicks are ignored; only display, dismissal, load and error events are
     * forwarded.
     */
    @Override
    public void onLoggingImpression(Ad ad) {
    }

    @Override // com.facebook.ads.InterstitialAdListener
    public void onAdClicked(Ad ad) {
    }

    @Override // com.facebook.ads.InterstitialAdListener
    public void onInterstitialDisplayed(Ad ad) {
        AdAnalytics.onInterstitialShown();
    }

    @Override // com.facebook.ads.InterstitialAdListener
    public void onInterstitialDismissed(Ad ad) {
        this.controller.getListener().onAdDismissed();
    }

    @Override // com.facebook.ads.InterstitialAdListener
    public void onAdLoaded(Ad ad) {
        // An unmatched placement ID is only logged, so the controller hears nothing about that
        // load.
        AdNetworkConfig.AdNetwork adNetwork = this.adUnitIds.matchNetwork(ad.getPlacementId());
        if (adNetwork != null) {
            this.controller.onAdLoaded(adNetwork, null);
        } else {
            Log.e("AdBridge", "onAdLoaded: Placement ID (" + ad.getPlacementId() + ") did not match any ad networks !!");
        }
    }

    @Override // com.facebook.ads.InterstitialAdListener
    public void onError(Ad ad, AdError error) {
        AdNetworkConfig.AdNetwork adNetwork = this.adUnitIds.matchNetwork(ad.getPlacementId());
        if (adNetwork != null) {
            // The failure and its message reach the controller through onAdFailed.
            this.controller.onAdFailed(adNetwork, error.getErrorMessage());
        } else {
            Log.e("AdBridge", "onError: Placement ID (" + ad.getPlacementId() + ") did not match any ad networks !!");
        }
    }

    /**
     * The full-screen callback is attached before the ad reaches the controller, so dismissal and
     * show events are routed whenever the ad is shown later.
     */
    @Override
    public void onAdLoaded(InterstitialAd ad) {
        AdHolder holder = new AdHolder();
        holder.ad = ad;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                InterstitialAdBridge.this.controller.getListener().onAdDismissed();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                AdAnalytics.onInterstitialShown();
            }
        });
        this.controller.onAdLoaded(AdNetworkConfig.AdNetwork.ADMOB, holder);
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        // Calls the base implementation, then reports the failure with the error's toString() as
        // the message.
        super.onAdFailedToLoad(loadAdError);
        this.controller.onAdFailed(AdNetworkConfig.AdNetwork.ADMOB, loadAdError.toString());
    }
}
