package com.bridario.activities;

import android.view.View;

import app.core.FeedbackSender;
import app.core.LogManager;

/**
 * Send logs (debug builds): writes the logs now, then asks for feedback and mails them, as the
 * feedback dialog's Report does.
 */
class SendLogsClickListener implements View.OnClickListener {
    private final SplashScreenActivity activity;

    SendLogsClickListener(SplashScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Reading logcat blocks, so it runs off the UI thread.
        new Thread(() -> {
            LogManager.getInstance().init(activity);
            LogManager.getInstance().writeLogNow(activity, false);
            FeedbackSender.getInstance().showFeedbackDialog(activity, "support@feedback.example", "Send logs", activity, "Send logs");
        }).start();
    }
}
