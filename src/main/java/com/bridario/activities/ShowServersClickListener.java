package com.bridario.activities;

import android.view.View;

/**
 * Show servers: asks the splash screen to go on once its interstitial is done.
 */
class ShowServersClickListener implements View.OnClickListener {
    private final SplashScreenActivity activity;

    ShowServersClickListener(SplashScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.requestNextAction(SplashScreenActivity.NextAction.SHOW_SERVERS);
    }
}
