/*
 * Interstitial lifecycle events, with failures reported as NO_FILL or ERROR.
 */
package app.ads;

public interface InterstitialListener {
    void onAdClicked();
    void onAdOpened();
    void onAdClosed(boolean adClicked);
    void onAdLoaded();
    void onAdFailed(AdError error);

    public static enum AdError {
        NO_FILL,
        ERROR;
    }
}
