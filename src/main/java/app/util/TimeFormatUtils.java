package app.util;

import android.text.format.DateUtils;

import java.util.Calendar;

/**
 * Durations and day boundaries for the media lists and the transfer screens.
 */
public class TimeFormatUtils {
    /**
     * A media length in milliseconds as a clock, e.g. 75000 gives "01:15" and 3725000 "1:02:05".
     */
    public static String formatElapsedClock(long millis) {
        return DateUtils.formatElapsedTime(millis / 1000);
    }

    /**
     * A media length in milliseconds spelled out for accessibility, e.g. "1 minute, 15 seconds".
     */
    public static String formatElapsedDescription(long millis) {
        return formatSeconds(millis / 1000, true);
    }

    /**
     * A duration in seconds in its shortest form, e.g. 75 gives "1m 15s".
     */
    public static String formatDurationShort(long seconds) {
        return formatSeconds(seconds, false);
    }

    /**
     * Midnight, in the default time zone, of the day holding the given time in milliseconds.
     */
    public static long getStartOfDayMillis(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Hours, minutes and seconds that are not zero, e.g. "1h 5s" (short) or "1 hour, 5 seconds";
     * zero seconds when all are. Built by hand, as android.icu (API 24) is above the app's
     * minimum SDK.
     */
    public static String formatSeconds(long seconds, boolean words) {
        long[] values = {seconds / 3600, seconds % 3600 / 60, seconds % 60};
        String[] units = words ? new String[]{" hour", " minute", " second"} : new String[]{"h", "m", "s"};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            if (values[i] > 0 || (i == 2 && sb.length() == 0)) {
                if (sb.length() > 0) {
                    sb.append(words ? ", " : " ");
                }
                sb.append(values[i]).append(units[i]);
                if (words && values[i] != 1) {
                    sb.append('s');
                }
            }
        }
        return sb.toString();
    }
}
