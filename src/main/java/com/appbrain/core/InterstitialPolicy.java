/*
 * Decides from remote config and saved timestamps whether an interstitial may load or an offer may
 * show. Each check needs the SDK and ScreenFactory enabled and lets a null rule pass outright.
 * Otherwise the rule's window must have passed since the saved time and a random draw must fall
 * under the rule's probability. Showing an offer saves both timestamps.
 */
package com.appbrain.core;

import app.support.AppContext;
import app.support.ExperimentPrefs;
import proto.TargetingProto.TargetingRule;

public final class InterstitialPolicy {
    public static InterstitialPolicy getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static TargetingRule loadTargeting(String delayKey, int defaultDelay, String samplingKey) {
        RemoteConfig remoteConfig = RemoteConfig.getInstance();
        // The delay is configured in seconds and kept in milliseconds, so 30 becomes 30000.
        // Sampling defaults to 1.0, which always passes the draw.
        long delay = 1000L * remoteConfig.getInt(delayKey, defaultDelay);
        double probability = remoteConfig.getDouble(samplingKey, 1.0d);
        return TargetingRule.newBuilder().setWindowMillis(delay).setProbability(probability).build();
    }

    private static boolean shouldShow(String lastTimeKey, TargetingRule targeting) {
        if (!SettingsStore.getInstance().isEnabled() || !ScreenFactory.isEnabled()) {
            return false;
        }
        if (targeting == null) {
            return true;
        }

        RemoteConfig remoteConfig = RemoteConfig.getInstance();
        ExperimentPrefs prefs = AppContext.getInstance().getExperimentPrefs();

        long lastTime = prefs.getLong(lastTimeKey, 0);
        long currentTime = System.currentTimeMillis();
        // A saved time later than now is reset to 0, and the window check is skipped for this
        // call.
        if (lastTime > currentTime) {
            AppContext.applyEditor(prefs.edit().putLong(lastTimeKey, 0));
        } else if (lastTime > (currentTime - targeting.getWindowMillis())) {
            return false;
        }
        // Math.random is in [0, 1), so a probability of 1.0 always passes and 0 never does.
        return Math.random() < targeting.getProbability();
    }

    public static boolean shouldShowInterstitial(TargetingRule targeting) {
        return shouldShow("last_intload_time", targeting);
    }

    public static TargetingRule interstitialTargeting() {
        return loadTargeting("intldint", 0, "intldsam");
    }

    public static TargetingRule offerwallTargeting() {
        // The default window is 24*60*60 seconds, which is one day once multiplied by 1000.
        return loadTargeting("offerwall", 24 * 60 * 60, "intshsam");
    }

    /**
     * Synchronized so the check and the timestamp update happen together. InterstitialLoader
     * passes its lastPreloadTime, which is 0 when the ad is shown without a preload.
     */
    final synchronized boolean shouldShowOffer(TargetingRule targeting, long preloadTime) {
        boolean show = shouldShow("last_offer_time", targeting);
        if (show) {
            RemoteConfig remoteConfig = RemoteConfig.getInstance();
            ExperimentPrefs prefs = AppContext.getInstance().getExperimentPrefs();
            AppContext.applyEditor(prefs.edit()
                    .putLong("last_intload_time", preloadTime)
                    .putLong("last_offer_time", System.currentTimeMillis()));
        }
        return show;
    }

    private InterstitialPolicy() {
    }

    static final class InstanceHolder {
        static final InterstitialPolicy INSTANCE = new InterstitialPolicy();
    }
}
