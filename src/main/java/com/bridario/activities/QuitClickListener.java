/*
 * Handles Quit in the splash screen's no-internet dialog by finishing the SplashScreenActivity it
 * was built with; the dialog and the button pressed are ignored.
 */
package com.bridario.activities;

import android.content.DialogInterface;

/**
 * Quit in the no-internet dialog: closes the app.
 */
class QuitClickListener implements DialogInterface.OnClickListener {
    private final SplashScreenActivity activity;

    QuitClickListener(SplashScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
