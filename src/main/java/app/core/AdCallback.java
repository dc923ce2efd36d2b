package app.core;

/**
 * Results of an interstitial controller. onAdClicked reports that no ad could be shown (every
 * network failed or the loaded ad is gone); onAdDismissed follows a shown ad.
 */
public interface AdCallback {
    void onAdLoaded();

    void onAdClicked();

    void onAdDismissed();
}
