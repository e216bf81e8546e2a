/*
 * A parcelable value of hours, minutes and seconds tagged with an hour format, plus static helpers
 * for locale-aware two-digit text and the AM/PM index. Equality and hashing use all four fields,
 * and the parcel carries them in constructor order.
 */
package ui;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class TimeOfDay implements Parcelable {
    public int hours;
    public int minutes;
    public int seconds;
    public final int hourFormat;

    public TimeOfDay() {
        // Chains to a time of 0:00:10 with hour format 0.
        this(0);
    }

    public TimeOfDay(int hourFormat) {
        this(0, 0, 10, hourFormat);
    }

    public TimeOfDay(int hours, int minutes, int seconds, int hourFormat) {
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
        this.hourFormat = hourFormat;

        getAmPmIndex(hours);

        new MaxValueFilter(59);
        new MaxValueFilter(hourFormat == 1 ? 24 : 12);
    }

    /**
     * @param source The content to transform
     * @return The content as a two-digit number formatted in the resources' locale.
     */
    public static String formatTwoDigits(Resources res, CharSequence source) {
        return formatWithPattern(res, source, "%02d");
    }

    /**
     * The source must parse as an int, or NumberFormatException is thrown; with "%02d", "7"
     * becomes "07", written in the digits of the configuration's locale.
     */
    public static String formatWithPattern(Resources res, CharSequence source, String useDigitsInThisPattern) {
        // Parse the digits and format them with the pattern in the configured locale
        int sourceAsInt = Integer.parseInt(String.valueOf(source));
        return String.format(res.getConfiguration().locale, useDigitsInThisPattern, sourceAsInt);
    }

    public static final Parcelable.Creator<TimeOfDay> CREATOR
            = new Parcelable.Creator<TimeOfDay>() {
        public TimeOfDay createFromParcel(Parcel input) {
            return new TimeOfDay(input);
        }

        public TimeOfDay[] newArray(int size) {
            return new TimeOfDay[size];
        }
    };

    /**
     * Returns 0 below hour 12 and 1 from 12 upward, so 11 gives 0 and 13 gives 1.
     */
    public static int getAmPmIndex(int hour) {
        int index = 0;
        if (hour >= 12) {
            index = 1;
        }

        return index;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TimeOfDay)) {
            return false;
        }
        TimeOfDay timeOfDay = (TimeOfDay) other;
        if (hours != timeOfDay.hours ||
                minutes != timeOfDay.minutes ||
                hourFormat != timeOfDay.hourFormat ||
                seconds != timeOfDay.seconds) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Built from the same fields that equals compares, so equal values get equal hashes.
        return Arrays.hashCode(new Object[]{hourFormat, hours, minutes, seconds});
    }

    public TimeOfDay(Parcel in) {
        // Arguments are evaluated left to right, so the reads follow writeToParcel's order: hours,
        // minutes, seconds, hourFormat.
        this(in.readInt(), in.readInt(), in.readInt(), in.readInt());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor, which reads the four ints back by position.
        dest.writeInt(hours);
        dest.writeInt(minutes);
        dest.writeInt(seconds);
        dest.writeInt(hourFormat);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
