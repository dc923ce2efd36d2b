/*
 * When run, shows the alert's dialog fragment in the activity. It does nothing if the activity is
 * finished or a fragment with that alert's tag already exists, so a repeated alert produces one
 * dialog.
 */
package com.appbrain.core;

import android.app.Activity;
import android.app.FragmentManager;
import app.support.DebugLog;
import app.support.MainThread;
import proto.AlertMessage;

final class ShowAlertTask implements Runnable {
    final Activity activity;
    final AlertMessage alert;

    ShowAlertTask(Activity activity, AlertMessage alert) {
        this.activity = activity;
        this.alert = alert;
    }

    @Override
    public final void run() {
        if (MainThread.isFinished(activity)) {
            return;
        }
        FragmentManager manager = activity.getFragmentManager();
        try {
            // Flushing pending transactions first lets findFragmentByTag see a dialog added just
            // before. If the flush throws, the error is logged and nothing is shown.
            manager.executePendingTransactions();
        } catch (RuntimeException e) {
            DebugLog.error("appalertdialog executept", e);
            return;
        }
        if (manager.findFragmentByTag(AppAlertDialogManager.getFragmentTag(alert)) != null) {
            return;
        }

        AppAlertDialogManager.AlertDialogFragment.show(manager, alert);
    }
}
