package util;

import android.content.Context;

/**
 * Gives the context the application's resources are read through. The app has no language
 * setting of its own, so the system's locale applies and the context is used as it is.
 */
public final class ContextLocalizer {
    public static Context localize(Context base) {
        return base;
    }
}
