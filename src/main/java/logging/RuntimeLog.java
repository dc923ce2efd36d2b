package logging;

import android.os.Build;
import android.util.Log;

public final class RuntimeLog {

    /// Log tags are built as "TRuntime.<module>".
    /// Log tags have a limit of 23 characters in API <24,
    /// so tags are capped if they would go over this limit.
    private static String prefixTag(String prefix, String moduleSpecific) {
        // E.g. "TRuntime." plus a 16-character module name gives 25 characters, cut to the first
        // 23.
        String ret = prefix + moduleSpecific;

        if (ret.length() > 23) {
            return ret.substring(0, 23);
        }

        return ret;
    }

    /**
     * Returns a log tag with prefix <code>TRuntime.</code><br>
     * This makes it simpler to assign a useful log tag prefix per module.
     */
    private static String buildTag(String moduleName) {
        // From API 24 the tag is not shortened.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return prefixTag("TRuntime.", moduleName);
        }

        return "TRuntime." + moduleName;
    }

    /**
     * Formatting is skipped unless the tag is loggable at DEBUG, so arguments cost nothing when
     * disabled.
     */
    public static void debug(String tagWithoutPrefix, String format, Object arg0) {
        String tag = buildTag(tagWithoutPrefix);

        // only format when the tag is loggable
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, String.format(format, arg0));
        }
    }

    public static void debugArgs(String tagWithoutPrefix, String format, Object... args) {
        String tag = buildTag(tagWithoutPrefix);

        // only format when the tag is loggable
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, String.format(format, args));
        }
    }

    public static void info(String tagWithoutPrefix, String format, Object arg0) {
        String tag = buildTag(tagWithoutPrefix);

        // only format when the tag is loggable
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, String.format(format, arg0));
        }
    }

    public static void warn(String tagWithoutPrefix, String format, Object arg0) {
        String tag = buildTag(tagWithoutPrefix);

        // only format when the tag is loggable
        if (Log.isLoggable(tag, Log.WARN)) {
            Log.w(tag, String.format(format, arg0));
        }
    }

    /**
     * The message is passed as is; no format is applied.
     */
    public static void error(String tagWithoutPrefix, String msg, Throwable tr) {
        String tag = buildTag(tagWithoutPrefix);

        if (Log.isLoggable(tag, Log.ERROR)) {
            Log.e(tag, msg, tr);
        }
    }

}
