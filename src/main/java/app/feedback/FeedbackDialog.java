/*
 * Non-cancelable feedback prompt whose three actions are handled by one click listener. Rate opens
 * the app's store page, report writes the log and starts the feedback email on a new thread, and
 * skip dismisses. The Activity given to the constructor is passed on to FeedbackSender for the
 * email flow.
 */
package app.feedback;

import app.core.AppFlags;
import app.core.FeedbackSender;
import app.core.LogManager;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bridario.R;

public class FeedbackDialog extends Dialog implements android.view.View.OnClickListener {

    Activity activity;

    public FeedbackDialog(Context context, Activity activity) {
        super(context);
        this.activity = activity;
    }

    /**
     * The steps run in order: LogManager is initialized, the log is written,
     * AppFlags.feedbackPending is cleared, and only then is FeedbackSender asked to show its
     * feedback dialog with this Activity.
     */
    private void sendFeedbackEmail() {
        LogManager.getInstance().init(getContext());
        LogManager.getInstance().writeLogNow(getContext(), false);
        AppFlags.feedbackPending = false;
        FeedbackSender.getInstance().showFeedbackDialog(getContext(), "support@feedback.example","App feedback", activity, "Feedbackdialog");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_rate:
                // The market: URI is tried first; if no app handles it, ActivityNotFoundException
                // falls back to the web store URL. Either way the dialog is dismissed afterwards.
                Uri uri = Uri.parse("market://details?id=" + getContext().getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

                // NO_HISTORY keeps the store screen out of the history stack once the user leaves
                // it.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    getContext().startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getContext().getPackageName())));
                }
                dismiss();
                break;

            case R.id.button_report_issue:

                // The email flow runs off the UI thread. This branch does not dismiss, so the
                // dialog stays open.
                new Thread(() -> {
                    sendFeedbackEmail();
                }).start();

                break;

            case R.id.txtSkipFeedback:
                dismiss();
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_feedback);

        Button rateButton = findViewById(R.id.button_rate);
        Button reportButton = findViewById(R.id.button_report_issue);
        TextView skipFeedbackButton = findViewById(R.id.txtSkipFeedback);
        rateButton.setOnClickListener(this);
        reportButton.setOnClickListener(this);
        skipFeedbackButton.setOnClickListener(this);

        // Back presses and outside touches cannot close the dialog; within this class, only the
        // rate and skip buttons dismiss it.
        setCancelable(false);
    }
}
