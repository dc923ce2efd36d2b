/*
 * On a positive-button click, records a positive response and opens the alert's action URL and
 * data.
 */
package com.appbrain.core;

import android.app.Activity;
import android.content.DialogInterface;
import proto.AlertMessage;

final class PositiveClickListener implements DialogInterface.OnClickListener {
    final AlertMessage alert;
    final Activity activity;

    PositiveClickListener(AlertMessage alert, Activity activity) {
        this.alert = alert;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AlertTracker.recordResponse(alert, true);
        // Opens the action with the dialog's activity, whereas the notification path passes no
        // activity.
        AlertActions.openAction(activity, alert.getActionUrl(), alert.getActionData());
    }
}
