// Stand-in for Google Mobile Ads' NativeAd: a loaded native ad; it carries no ad content.
package com.google.android.gms.ads.nativead;

public class NativeAd {
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }

    /** Holds no content, so there is nothing to release. */
    public void destroy() {
    }
}
