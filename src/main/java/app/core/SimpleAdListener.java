package app.core;

/**
 * Notifications for an ad's load, its dismissal, and the failure of every network.
 */
public interface SimpleAdListener {
    public void onAdLoaded();
    public void onAdDismissed();
    public void onAllFailed();
}
