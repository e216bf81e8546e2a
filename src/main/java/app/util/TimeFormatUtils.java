package app.util;

import android.icu.text.MeasureFormat;
import android.icu.util.Measure;
import android.icu.util.MeasureUnit;
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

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
        return formatSeconds(millis / 1000, MeasureFormat.FormatWidth.WIDE);
    }

    /**
     * A duration in seconds in its shortest form, e.g. 75 gives "1m 15s".
     */
    public static String formatDurationShort(long seconds) {
        return formatSeconds(seconds, MeasureFormat.FormatWidth.NARROW);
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
     * Hours, minutes and seconds that are not zero; zero seconds when all are.
     */
    public static String formatSeconds(long seconds, MeasureFormat.FormatWidth width) {
        long hours = seconds / 3600;
        long minutes = seconds % 3600 / 60;
        long secs = seconds % 60;
        List<Measure> parts = new ArrayList<>();
        if (hours > 0) {
            parts.add(new Measure(hours, MeasureUnit.HOUR));
        }
        if (minutes > 0) {
            parts.add(new Measure(minutes, MeasureUnit.MINUTE));
        }
        if (secs > 0 || parts.isEmpty()) {
            parts.add(new Measure(secs, MeasureUnit.SECOND));
        }
        return MeasureFormat.getInstance(Locale.getDefault(), width).formatMeasures(parts.toArray(new Measure[0]));
    }
}
