package app.core;

/**
 * Notifications for an ad's load, display and close.
 */
public interface AdListener2 {
    public void onAdLoaded();
    public void onAdShown();
    public void onAdClosed();
}
