/*
 * Provides platform helpers that vary by Android version through one shared instance, chosen by
 * SDK level on first request. Subclasses override the helpers that depend on newer APIs. The base
 * itself supplies a plain Handler, a Notification.Builder without a channel, the screen state from
 * PowerManager, a user agent read through reflection and instant-app detection.
 */
package app.support;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.Constructor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Helpers for behaviour that differs between Android versions.
 */
@TargetApi(10)
public class PlatformCompat {

    private static PlatformCompat instance = null;

    /**
     * Synchronized so concurrent first calls share one instance. The class is chosen once: one for
     * P and up, one for O and up, and one below O.
     */
    public static synchronized PlatformCompat getInstance() {
        if (instance == null) {
            int sdk = Build.VERSION.SDK_INT;

            instance = (sdk >= Build.VERSION_CODES.P) ? new PlatformCompatV28()
                    : ((sdk >= Build.VERSION_CODES.O) ? new PlatformCompatV26()
                    : new PlatformCompatLegacy());
        }

        return instance;
    }

    private final AtomicInteger nextId = new AtomicInteger(1);

    public Notification createNotification(Context context, String channelId, String title, String text, PendingIntent intent) {
        throw null;
    }

    /**
     * The base ignores channelId. createNotification in PlatformCompatV16 builds through this
     * method, so an override here changes those notifications too.
     */
    public Notification.Builder newNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context);
    }

    public Handler createHandler(Looper looper) {
        return new Handler(looper);
    }

    public void setNotificationChannel(Context context, String channelId, String channelName, String channelDescription) {
        // no-op
    }

    public void setHardwareAccelerated(Activity activity) {
        throw null;
    }

    public void setSoftwareLayer(View view) {
        throw null;
    }

    /**
     * Returns 2 when the screen is on and 1 when it is off. It returns 0 when the PowerManager
     * lookup or call throws, as with a null service.
     */
    public int getScreenState(Context context) {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            return pm.isScreenOn() ? 2 : 1;
        } catch (Throwable e) {
            DebugLog.error("Problem getting screenflags from pm", e);
        }

        return 0;
    }

    public Point getDisplaySize(Context context) {
        throw null;
    }

    public int getScreenLayoutFlags() {
        throw null;
    }

    public int getOrientationState() {
        throw null;
    }

    public void setViewBackground(View view, Drawable drawable) {
        throw null;
    }

    public void pauseWebView(WebView webView) {
        throw null;
    }

    public void resumeWebView(WebView webView) {
        throw null;
    }

    /**
     * Builds a WebSettings through its non-public (Context, WebView) constructor to read the
     * default user agent, and resets the accessible flag afterwards. Any failure, including a
     * missing constructor, falls back to the http.agent system property, which may be null.
     */
    public String getUserAgent(Context context) {
        try {
            Constructor<WebSettings> constructor = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
            constructor.setAccessible(true);
            WebSettings settings;
            try {
                settings = constructor.newInstance(context, null);

                return settings.getUserAgentString();
            } finally {
                constructor.setAccessible(false);
            }
        } catch (Throwable ignored) {
            return System.getProperty("http.agent");
        }
    }

    /**
     * Shared by all instances and volatile so a stored value is seen across threads. Two threads
     * may both run the check before either one stores.
     */
    private volatile static Boolean instantAppCache = null;

    public final boolean isInstantApp(Context context) {
        if (instantAppCache == null) {
            // checked once and cached for the rest of the process
            instantAppCache = checkInstantApp(context);
        }

        return instantAppCache;
    }

    /**
     * Detects an instant app by whether the context's class loader can load the named runtime
     * class. Only ClassNotFoundException is caught, so other loading errors propagate.
     */
    protected boolean checkInstantApp(Context context) {
        try {
            context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");

            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

}
