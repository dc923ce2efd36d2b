/*
 * Lazily created singleton that builds and launches a feedback email. showFeedbackDialog posts a
 * FeedbackDialog to the UI thread, and that dialog later writes userMessage. sendEmail then
 * attaches the compressed log URI and a body from buildReportBody, which combines the user text
 * with package, version, country, carrier and device details. packageName and appVersion stay
 * empty strings until their setters are called.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.Locale;

public class FeedbackSender {
    private static FeedbackSender instance;
    /**
     * Package-private so FeedbackDialog can write it; only buildReportBody reads it.
     */
    String userMessage;
    private String appVersion;
    private String packageName;

    private FeedbackSender() {
        this.appVersion = "";
        this.packageName = "";
        this.userMessage = "";
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static FeedbackSender getInstance() {
        if (instance == null) {
            instance = new FeedbackSender();
        }
        return instance;
    }

    final void sendEmail(String email, String subject, Context context, Uri uri) {
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("vnd.android.cursor.dir/email");
        // EXTRA_EMAIL takes an array of recipients, so the single address is wrapped.
        intent.putExtra("android.intent.extra.EMAIL", new String[]{email});
        intent.putExtra("android.intent.extra.SUBJECT", subject);
        // Lets the mail app read the attached log URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("android.intent.extra.STREAM", uri);
        // The body is built at send time, so it reflects the latest userMessage and setter values.
        intent.putExtra("android.intent.extra.TEXT", buildReportBody());
        // A non-Activity context needs this flag to start an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Logs the message and posts the dialog, then returns true whatever the user later does.
     */
    public boolean showFeedbackDialog(Context context, String email, String subject, Activity activity, String message) {
        Log.d("logmessage", message);
        activity.runOnUiThread(new FeedbackDialog(this, message, context, activity, email, subject));
        return true;
    }

    private String buildReportBody() {
        int sdkInt = Build.VERSION.SDK_INT;
        String body = "Package Name: " + this.packageName + "\n";
        body += "App Version: " + this.appVersion + "\n";
        // The country name is resolved for the cached country code and given in Locale.US.
        body += "Country: " + CountryCodes.getInstance().getCountryNameFor(SysInfo.getCachedCountryCode(), Locale.US) + "\n";
        // The Mobile Carrier line holds the NetworkConfig carrier names' toString().
        body += "Mobile Carrier: " + NetworkConfig.getInstance().getCarrierNames().toString() + "\n";
        body += "Manufacturer: " + Build.MANUFACTURER + "\n";
        body += "Model: " + Build.MODEL + "\n";
        body += "Fingerprint: " + Build.FINGERPRINT + "\n";
        body += "Brand: " + Build.BRAND + "\n";
        body += "Product: " + Build.PRODUCT + "\n";
        body += "SDK Version: " + sdkInt + "\n";
        body += "User Message: " + this.userMessage + "\n";
        // BASE_OS exists from API 23 (M), so older devices get only the release string.
        if (sdkInt >= Build.VERSION_CODES.M) {
            return body + "Build Version: " + Build.VERSION.BASE_OS + " " + Build.VERSION.RELEASE + "\n";
        }
        return body + "Build Version: " + Build.VERSION.RELEASE + "\n";
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }
}
