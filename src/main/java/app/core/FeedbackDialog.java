/*
 * Shows a feedback prompt on the UI thread and, once the user has typed at least 50 characters,
 * stores that text on the shared FeedbackSender and starts log compression on a new thread.
 * FeedbackSender.showFeedbackDialog posts this Runnable. compressAndSend hands a
 * FeedbackLogCallback to LogManager, and that callback leads to sendEmail with the compressed log.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.widget.EditText;
import android.widget.Toast;

class FeedbackDialog implements Runnable {
    final Activity activity;
    final Context context;
    final String email;
    final String message;
    final FeedbackSender sender;
    final String subject;

    FeedbackDialog(FeedbackSender sender, String message, Context context, Activity activity, String email, String subject) {
        this.sender = sender;
        this.message = message;
        this.context = context;
        this.activity = activity;
        this.email = email;
        this.subject = subject;
    }

    @Override
    public void run() {
        // Stores the caller's message first, so the sender keeps it if the user cancels; OK later
        // replaces it with the typed text.
        this.sender.userMessage = this.message;
        final EditText editText = new EditText(this.context);
        // setCancelable(false) means only the two buttons close the dialog.
        final AlertDialog dialog = new AlertDialog.Builder(this.context)
                .setTitle("Send Feedback")
                .setPositiveButton("OK", null)
                .setNegativeButton("cancel", (dialog1, which) -> { }).setCancelable(false).create();
        Resources r = this.context.getResources();
        float density = r.getDisplayMetrics().density;
        editText.setHint("Please write feedback");
        // The insets are dp values converted to pixels: at density 2.0 the left, top, right and
        // bottom padding become 38, 10, 28 and 10 px.
        dialog.setView(editText, (int) (19.0f * density), (int) (5.0f * density), (int) (14.0f * density), (int) (5.0f * density));
        dialog.show();
        // The positive button is wired after show() so a too-short message keeps the dialog open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            int countLeft;
            // The threshold counts the raw text, spaces included.
            if (editText.getText().toString().length() >= 50) {
                sender.userMessage = editText.getText().toString();
                // Compression runs off the UI thread, so the callback posts its toasts back with
                // runOnUiThread.
                new Thread(() -> compressAndSend(context, activity, email, subject)).start();
                dialog.dismiss();
            } else {
                // Example: 42 typed characters give countLeft 8.
                countLeft = 50 - editText.getText().toString().length();
                Toast.makeText(activity, "Please enter " + String.valueOf(countLeft) + " more charcters.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void compressAndSend(final Context context, final Activity activity, final String destEmail, final String subject) {
        LogManager.getInstance().compressLogs(context, new FeedbackLogCallback(this, activity, destEmail, subject, context));
    }

}
