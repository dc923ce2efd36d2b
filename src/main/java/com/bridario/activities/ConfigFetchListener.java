package com.bridario.activities;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * The remote config fetch finished. When the splash screen waits for it, it goes on now.
 */
class ConfigFetchListener implements OnCompleteListener<Boolean> {
    private final SplashScreenActivity activity;

    ConfigFetchListener(SplashScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(@NonNull Task<Boolean> task) {
        Log.d("SplashScr", "config fetch complete, successful: " + task.isSuccessful());
        if (activity.waitForConfig) {
            if (activity.progressDialog != null)
                activity.progressDialog.dismiss();
            activity.enableControlsAndContinue();
        }
    }
}
