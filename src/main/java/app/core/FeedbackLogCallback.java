/*
 * Receives LogManager's compression events for one feedback send. onStart toasts progress.
 * onComplete either toasts an error when no archive URI came back, or passes the URI to the
 * FeedbackSender held by the originating FeedbackDialog. Toasts go through runOnUiThread because
 * these callbacks can arrive on the compression thread.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

class FeedbackLogCallback implements LogManager.CompressCallback {
    final Activity activity;
    final Context context;
    final FeedbackDialog dialog;
    final String email;
    final String subject;

    FeedbackLogCallback(FeedbackDialog dialog, Activity activity, String email, String subject, Context context) {
        this.dialog = dialog;
        this.activity = activity;
        this.email = email;
        this.subject = subject;
        this.context = context;
    }

    @Override
    public void onStart() {
        final Activity activity = this.activity;
        if (activity != null) {
            activity.runOnUiThread(() -> showCompressing(activity));
        }
    }

    @Override
    public void onComplete(final Uri compressedLogUri) {
        // A null URI means no archive was produced; then no email is sent, and with a null
        // activity nothing is shown either.
        if (compressedLogUri == null) {
            final Activity activity = this.activity;
            if (activity != null) {
                activity.runOnUiThread(() -> showCompressError(activity));
                return;
            }
            return;
        }
        // Runs on whichever thread calls onComplete; sendEmail only builds an intent and starts an
        // activity.
        dialog.sender.sendEmail(email, subject, context, compressedLogUri);
    }

    private static void showCompressError(Activity activity) {
        Toast.makeText(activity, "Error Compressing Logs!", Toast.LENGTH_SHORT).show();
    }

    private static void showCompressing(Activity activity) {
        Toast.makeText(activity, "Compressing Logs...", Toast.LENGTH_SHORT).show();
    }
}
