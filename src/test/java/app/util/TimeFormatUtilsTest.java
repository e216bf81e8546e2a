/*
 * Checks duration formatting in a US English locale, and checks that getStartOfDayMillis returns
 * local midnight of the same day.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class TimeFormatUtilsTest {
    @Test
    public void durationsShowOnlyTheirNonZeroUnits() {
        // formatElapsedClock takes milliseconds and drops the leftover fraction of a second, so
        // 75,400 ms reads as "01:15". Hours appear only when nonzero: 3,725,000 ms is 1:02:05.
        assertEquals("01:15", TimeFormatUtils.formatElapsedClock(75_400));
        assertEquals("1:02:05", TimeFormatUtils.formatElapsedClock(3_725_000));
        // formatDurationShort takes seconds and omits zero units: 3725 is 1h 2m 5s and 120 is only
        // 2m, but zero still prints as 0s.
        assertEquals("1h 2m 5s", TimeFormatUtils.formatDurationShort(3725));
        assertEquals("2m", TimeFormatUtils.formatDurationShort(120));
        assertEquals("0s", TimeFormatUtils.formatDurationShort(0));
        assertEquals("1 minute, 15 seconds", TimeFormatUtils.formatElapsedDescription(75_000));
    }

    @Test
    public void startOfDayIsLocalMidnightOfThatDay() {
        long evening = new GregorianCalendar(2024, Calendar.MARCH, 9, 23, 59, 30).getTimeInMillis();
        long midnight = new GregorianCalendar(2024, Calendar.MARCH, 9).getTimeInMillis();
        // An instant just before the next midnight and midnight itself both map to the same
        // midnight.
        assertEquals(midnight, TimeFormatUtils.getStartOfDayMillis(evening));
        assertEquals(midnight, TimeFormatUtils.getStartOfDayMillis(midnight));
    }
}
