package util;

import android.util.Log;

/**
 * Runs once per process, before the rest of the application's start-up.
 */
public final class RuntimeInitializer {
    private static boolean initialized;

    public static synchronized void initialize() {
        if (initialized)
            return;
        initialized = true;
        Log.d("RuntimeInit", "runtime initialized");
    }
}
