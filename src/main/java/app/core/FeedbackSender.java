package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.Locale;

/**
 * Shared holder of package name, version and user message, used to build the feedback email.
 */
public class FeedbackSender {
    private static FeedbackSender instance;
    String userMessage;
    private String appVersion;
    private String packageName;

    private FeedbackSender() {
        this.appVersion = "";
        this.packageName = "";
        this.userMessage = "";
    }

    public static FeedbackSender getInstance() {
        // Created on first use; all callers share this instance and its userMessage.
        if (instance == null) {
            instance = new FeedbackSender();
        }
        return instance;
    }

    final void sendEmail(String email, String subject, Context context, Uri uri) {
        Intent email1 = new Intent("android.intent.action.SEND");
        email1.setType("vnd.android.cursor.dir/email");
        email1.putExtra("android.intent.extra.EMAIL", new String[]{email});
        email1.putExtra("android.intent.extra.SUBJECT", subject);
        // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION, so the mail app can read the attached log URI.
        email1.addFlags(1);
        email1.putExtra("android.intent.extra.STREAM", uri);
        email1.putExtra("android.intent.extra.TEXT", buildReportBody());
        // 268435456 is FLAG_ACTIVITY_NEW_TASK, which a non-Activity context needs to start an
        // activity.
        email1.addFlags(268435456);
        context.startActivity(email1);
    }

    public boolean showFeedbackDialog(Context context, String email, String subject, Activity activity, String message) {
        Log.d("logmessage", message);
        // The dialog is built on the UI thread. This returns true whether or not the user goes on
        // to send.
        activity.runOnUiThread(new FeedbackDialog(this, message, context, activity, email, subject));
        return true;
    }

    private String buildReportBody() {
        int sdkInt = Build.VERSION.SDK_INT;
        String body = "Package Name: " + this.packageName + "\n";
        String body2 = body + "App Version: " + this.appVersion + "\n";
        String body3 = body2 + "Country: " + CountryCodes.getInstance().getCountryNameFor(SysInfo.getCachedCountryCode(), Locale.US) + "\n";
        // The Mobile Carrier line holds the NetworkConfig servers' toString().
        String body4 = body3 + "Mobile Carrier: " + NetworkConfig.getInstance().getServers().toString() + "\n";
        String body5 = body4 + "Manufacturer: " + Build.MANUFACTURER + "\n";
        String body6 = body5 + "Model: " + Build.MODEL + "\n";
        String body7 = body6 + "Fingerprint: " + Build.FINGERPRINT + "\n";
        String body8 = body7 + "Brand: " + Build.BRAND + "\n";
        String body9 = body8 + "Product: " + Build.PRODUCT + "\n";
        String body10 = body9 + "SDK Version: " + sdkInt + "\n";
        String body11 = body10 + "User Message: " + this.userMessage + "\n";
        // BASE_OS exists only from API 23; older releases report RELEASE alone.
        if (sdkInt >= 23) {
            return body11 + "Build Version: " + Build.VERSION.BASE_OS + " " + Build.VERSION.RELEASE + "\n";
        }
        return body11 + "Build Version: " + Build.VERSION.RELEASE + "\n";
    }

    public void setPackageName(String packageName2) {
        this.packageName = packageName2;
    }

    public void setAppVersion(String appVersion2) {
        this.appVersion = appVersion2;
    }
}
