/*
 * Turns an intent carrying a serialized alert into a positive response. A missing extra or bytes
 * that fail to parse return false; otherwise the response is recorded and the alert's action is
 * opened on the main thread.
 */
package com.appbrain.core;

import android.content.Intent;
import app.support.MainThread;
import com.appbrain.protobuf.ProtoException;
import proto.AlertMessage;

public final class AlertNotificationHandler {
    public static boolean handleIntent(Intent intent) {
        final AlertMessage alert;
        if (intent.hasExtra("appbrain.internal.AppAlertNotificationManager.Alert")) {
            try {
                alert = AlertMessage.parseFrom(
                        intent.getByteArrayExtra("appbrain.internal.AppAlertNotificationManager.Alert"));
            } catch (ProtoException e) {
                return false;
            }
        } else {
            return false;
        }
        // This is posted to the front of the main-thread queue, so true is returned before the
        // response is recorded. The action opens with no activity, unlike PositiveClickListener.
        MainThread.postAtFront(new Runnable() {
            @Override
            public final void run() {
                AlertTracker.recordResponse(alert, true);
                AlertActions.openAction(null, alert.getActionUrl(), alert.getActionData());
            }
        });
        return true;
    }
}
