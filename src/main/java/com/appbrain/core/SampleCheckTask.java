/*
 * Decides in the background whether a banner may be sampled: the platform's orientation state must
 * be at least 5000, and a random draw must fall below the sampling rate, read from "bmedsample"
 * when tracking is enabled and from "bsample" otherwise, with a default of 1.0.
 */
package com.appbrain.core;

import app.support.BackgroundTask;
import app.support.Callback;
import app.support.PlatformCompat;

final class SampleCheckTask extends BackgroundTask {

    final BannerAdController controller;

    final Callback callback;

    SampleCheckTask(BannerAdController bannerAdController, Callback callback) {
        this.controller = bannerAdController;
        this.callback = callback;
    }

    @Override
    protected final Object doInBackground() {
        return Integer.valueOf(PlatformCompat.getInstance().getOrientationState());
    }

    @Override
    protected final void onPostExecute(Object result) {
        Integer state = (Integer) result;
        FeatureFlags featureFlags = FeatureFlags.FeatureFlagsHolder.instance;
        // The rate is clamped to between 0 and 1, so 1.5 passes every time while a state of 4999
        // fails every time.
        this.callback.onResult(Boolean.valueOf(state.intValue() >= 5000 && Math.random() < Math.max(0.0d, Math.min(1.0d, FeatureFlags.getDouble(this.controller.request.isTrackingEnabled() ? "bmedsample" : "bsample", 1.0d)))));
    }
}
