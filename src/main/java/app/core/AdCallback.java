package app.core;

/**
 * Results of an interstitial controller. onAllFailed reports that no ad could be shown (every
 * network failed or the loaded ad is gone); onAdDismissed follows a shown ad.
 */
public interface AdCallback {
    void onAdLoaded();

    void onAllFailed();

    void onAdDismissed();
}
