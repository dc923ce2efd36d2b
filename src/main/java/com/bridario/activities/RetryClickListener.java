package com.bridario.activities;

import android.content.DialogInterface;

/**
 * Retry in the no-internet dialog: checks the network again.
 */
class RetryClickListener implements DialogInterface.OnClickListener {
    private final SplashScreenActivity activity;

    RetryClickListener(SplashScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.checkNetworkThenStart();
    }
}
