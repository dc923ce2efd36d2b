/*
 * Uncaught-exception handler that records a short crash subject and then passes the crash to the
 * handler that was the default when the singleton was built. getInstance only creates the instance
 * and captures that previous handler; it does not install itself. When any message in the cause
 * chain matches either of two fixed substrings, nothing is saved and the previous handler is not
 * called.
 */
package app.core;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static CrashHandler instance;
    private Application application;
    private Thread.UncaughtExceptionHandler defaultHandler;

    public static CrashHandler getInstance(Application application) {
        if (instance == null)
            instance = new CrashHandler(application);
        return instance;
    }

    private CrashHandler(Application application) {
        this.application = application;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * Walks the throwable and every cause until getCause returns null, returning true on the first
     * message containing either substring; throwables with null messages are skipped.
     */
    private boolean isAdsCrash(Throwable error, Thread thread) {
        Throwable e = error;
        do {
            String msg = e.getMessage();
            if (msg != null && (msg.contains("com.bridario/databases/ads.db")
                    || msg.contains("java.lang.NullPointerException: at com.google.android.gms.internal.ads")))
                return true;
        } while ((e = e.getCause()) != null);
        return false;
    }

    @SuppressLint("ApplySharedPref")
    private void saveCrashSubject(String subject) {
        SharedPreferences.Editor editor;
        SharedPreferences prefs = application.getSharedPreferences("stats", Context.MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            editor.putString("crashSubject", subject);
            editor.commit();
        }

    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        throwable.printStackTrace();

        if (! isAdsCrash(throwable, thread)) {
            // The subject is the top frame of the direct cause when one exists, otherwise of the
            // throwable itself; an empty trace falls back to the throwable's toString.
            StackTraceElement[] trace = throwable.getCause() != null ?
                    throwable.getCause().getStackTrace()
                    : throwable.getStackTrace();
            String subject = trace.length > 0 ? trace[0].toString() : throwable.toString();
            saveCrashSubject(subject);
            defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
