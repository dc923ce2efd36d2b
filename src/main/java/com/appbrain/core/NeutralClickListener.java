/*
 * Records a negative response for the alert when the single neutral button of a one-button alert
 * dialog is clicked.
 */
package com.appbrain.core;

import android.content.DialogInterface;
import proto.AlertMessage;

final class NeutralClickListener implements DialogInterface.OnClickListener {
    final AlertMessage alert;

    NeutralClickListener(AlertMessage alert) {
        this.alert = alert;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AlertTracker.recordResponse(alert, false);
    }
}
