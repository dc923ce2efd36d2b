// Stand-in for Facebook Audience Network's InterstitialAd: an empty placement id fails to load,
// any other loads; show reports displayed and then dismissed. Results arrive on the main looper,
// load results after the delay in the system property ads.standin.delay.ms (default 0).
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    private final String placementId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    public LoadConfigBuilder buildLoadAdConfig() {
        return new LoadConfigBuilder();
    }

    public void loadAd(LoadConfig config) {
        listener = config.listener;
        handler.postDelayed(() -> {
            if (placementId == null || placementId.isEmpty()) {
                if (listener != null)
                    listener.onError(this, new AdError("no placement id"));
            } else {
                loaded = true;
                if (listener != null)
                    listener.onAdLoaded(this);
            }
        }, Long.getLong("ads.standin.delay.ms", 0));
    }

    /**
     * Displayed and dismissed are posted back to back with nothing drawn, whereas the real ad
     * stays on screen until the user closes it; onAdClicked and onLoggingImpression are never
     * called here.
     */
    public boolean show() {
        if (!loaded)
            return false;
        loaded = false;
        handler.post(() -> {
            if (listener != null)
                listener.onInterstitialDisplayed(this);
        });
        handler.post(() -> {
            if (listener != null)
                listener.onInterstitialDismissed(this);
        });
        return true;
    }

    public void destroy() {
        loaded = false;
        listener = null;
        handler.removeCallbacksAndMessages(null);
    }

    public static class LoadConfig {
        private final InterstitialAdListener listener;

        private LoadConfig(InterstitialAdListener listener) {
            this.listener = listener;
        }
    }

    public static class LoadConfigBuilder {
        private InterstitialAdListener listener;

        public LoadConfigBuilder withAdListener(InterstitialAdListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The flag is ignored.
         */
        public LoadConfigBuilder withCacheFlags(CacheFlag flag) {
            return this;
        }

        public LoadConfig build() {
            return new LoadConfig(listener);
        }
    }
}
