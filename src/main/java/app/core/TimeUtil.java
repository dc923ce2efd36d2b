/*
 * Tells whether an epoch-millisecond timestamp lies less than the given number of minutes before
 * now.
 */
package app.core;

import android.text.format.DateUtils;

import java.util.Date;

public class TimeUtil {
    public static boolean isWithinMinutes(long timestamp, long minutes) {
        Date now = new Date();
        return (now.getTime() - timestamp) < (DateUtils.MINUTE_IN_MILLIS * minutes);
    }
}
