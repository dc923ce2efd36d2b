package com.bridario.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.bridario.core.ICSOpenVPNApplication;

/**
 * Copies a bug report to the clipboard and starts the support e-mail. The clipboard is reached
 * through the context set by setContext, or through the application while none is set.
 */
public class ReportHelper {

    private static ReportHelper instance;
    private Context context;

    private ReportHelper() {
    }

    public static synchronized ReportHelper instance() {
        if (instance == null)
            instance = new ReportHelper();
        return instance;
    }

    // A screen may hand in its context; it passes null when it goes away so none is kept.
    public void setContext(Context context) {
        this.context = context;
    }

    public void copyToClipboard(String text) {
        Context ctx = context != null ? context : ICSOpenVPNApplication.instance;
        ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("report", text));
    }

    // Opens a mail app with the address and subject filled in; the user pastes the copied report.
    public void sendEmail(Activity activity, String to, String subject) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("ReportHelper", "sendEmail: no e-mail app", e);
        }
    }
}
