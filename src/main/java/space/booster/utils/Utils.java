package space.booster.utils;

import java.util.concurrent.TimeUnit;

public class Utils {

    /**
     * Writes a duration as hours and minutes, for example 31,968,000 ms as "8 h 52 min".
     */
    public static String msecToNormalTime(long msec) {
        long hours = TimeUnit.MILLISECONDS.toHours(msec);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(msec) - TimeUnit.HOURS.toMinutes(hours);
        return hours + " h " + minutes + " min";
    }
}
