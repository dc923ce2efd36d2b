// Stand-in for Google Mobile Ads' InterstitialAd: an empty ad unit id fails to load, any other
// loads; show reports shown and then dismissed. Results arrive on the main looper, load results
// after the delay in the system property ads.standin.delay.ms (default 0), as on a slow network.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd {
    private FullScreenContentCallback contentCallback;

    private InterstitialAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (adUnitId == null || adUnitId.isEmpty())
                callback.onAdFailedToLoad(new LoadAdError("no ad unit id"));
            else
                callback.onAdLoaded(new InterstitialAd());
        }, Long.getLong("ads.standin.delay.ms", 0));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        contentCallback = callback;
    }

    public void show(Activity activity) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            if (contentCallback != null)
                contentCallback.onAdShowedFullScreenContent();
        });
        handler.post(() -> {
            if (contentCallback != null)
                contentCallback.onAdDismissedFullScreenContent();
        });
    }
}
