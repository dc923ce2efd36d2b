/*
 * Records a negative response to its alert with AlertTracker when the dialog's negative button is
 * clicked.
 */
package com.appbrain.core;

import android.content.DialogInterface;
import proto.AlertMessage;

final class NegativeClickListener implements DialogInterface.OnClickListener {
    final AlertMessage alert;

    NegativeClickListener(AlertMessage alert) {
        this.alert = alert;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AlertTracker.recordResponse(alert, false);
    }
}
