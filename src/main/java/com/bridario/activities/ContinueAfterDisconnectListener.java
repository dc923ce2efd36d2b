package com.bridario.activities;

import android.view.View;

/**
 * Continue after a disconnect goes on to the server list, as Show servers does.
 */
class ContinueAfterDisconnectListener implements View.OnClickListener {
    private final SplashScreenActivity activity;

    ContinueAfterDisconnectListener(SplashScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.requestNextAction(SplashScreenActivity.NextAction.SHOW_SERVERS);
    }
}
