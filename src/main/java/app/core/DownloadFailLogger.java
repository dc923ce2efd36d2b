package app.core;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Logs each failed download attempt under a tag and reports it as an analytics event.
 */
public class DownloadFailLogger implements DownloadFailureListener {
    private final String tag;
    private final Context context;

    public DownloadFailLogger(String tag, Context context) {
        this.tag = tag;
        this.context = context;
    }

    @Override
    public void onFailure(String url, String message) {
        Log.e("DownloadFail", tag + ": " + url + " failed: " + message);
        Bundle bundle = new Bundle();
        bundle.putString("tag", tag);
        bundle.putString("url", url);
        FirebaseAnalytics.getInstance(context).logEvent("download_failed", bundle);
    }
}
