package app.core;

import java.util.Date;

public class TimeUtil {
    public static boolean isWithinMinutes(long timestamp, long minutes) {
        Date now = new Date();
        return (now.getTime() - timestamp) < (60 * 1000 * minutes);
    }
}
