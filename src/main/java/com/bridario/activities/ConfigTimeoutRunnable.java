package com.bridario.activities;

import android.util.Log;

/**
 * The wait for the remote config timed out: the splash screen goes on without it.
 */
class ConfigTimeoutRunnable implements Runnable {
    private final SplashScreenActivity activity;

    ConfigTimeoutRunnable(SplashScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Log.d("SplashScr", "config timeout, continuing");
        if (activity.progressDialog != null)
            activity.progressDialog.dismiss();
        activity.enableControlsAndContinue();
    }
}
