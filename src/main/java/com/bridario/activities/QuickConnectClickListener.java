package com.bridario.activities;

import android.view.View;

/**
 * Quick connect: asks the splash screen to go on once its interstitial is done.
 */
class QuickConnectClickListener implements View.OnClickListener {
    private final SplashScreenActivity activity;

    QuickConnectClickListener(SplashScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.requestNextAction(SplashScreenActivity.NextAction.QUICK_CONNECT);
    }
}
