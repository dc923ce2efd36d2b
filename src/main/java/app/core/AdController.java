package app.core;

import android.app.Activity;

/**
 * Base of the interstitial controllers: the ad units per network and the calls through which
 * InterstitialAdBridge reports load results.
 */
public abstract class AdController {

    public enum AdState {
        NOT_LOADED,
        LOADING,
        LOADED,
        FAILED
    }

    /**
     * The placement of each network. appId is the ad network's application id.
     */
    public static class AdUnitIds {
        public final String admobId;
        public final String appId;
        public final String primaryId;
        public final String secondaryId;

        public AdUnitIds(String admobId, String appId, String primaryId, String secondaryId) {
            this.admobId = admobId;
            this.appId = appId;
            this.primaryId = primaryId;
            this.secondaryId = secondaryId;
        }

        public String getId(AdNetworkConfig.AdNetwork network) {
            switch (network) {
                case ADMOB:
                    return admobId;
                case AUDIENCE_NETWORK_PRIMARY:
                    return primaryId;
                default:
                    return secondaryId;
            }
        }

        /**
         * The Audience Network placement the id belongs to, or null. Example: the secondary id
         * gives AUDIENCE_NETWORK_SECONDARY.
         */
        public AdNetworkConfig.AdNetwork matchNetwork(String placementId) {
            if (placementId == null) return null;
            if (placementId.equals(primaryId)) return AdNetworkConfig.AdNetwork.AUDIENCE_NETWORK_PRIMARY;
            if (placementId.equals(secondaryId)) return AdNetworkConfig.AdNetwork.AUDIENCE_NETWORK_SECONDARY;
            return null;
        }
    }

    // Reports that the network failed to load.
    abstract void onAdFailed(AdNetworkConfig.AdNetwork adUnit, String error);

    // Reports that the network loaded; holder carries an AdMob ad, null for Audience Network.
    abstract void onAdLoaded(AdNetworkConfig.AdNetwork adUnit, InterstitialAdBridge.AdHolder holder);

    abstract AdCallback getListener();

    public abstract void destroyAll();

    public abstract void startLoading();

    public abstract void stopLoading();

    public abstract boolean show(Activity activity);
}
