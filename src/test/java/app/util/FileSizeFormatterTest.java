/*
 * Checks, in a US English locale, that byte counts format with two decimals in decimal units: 1500
 * bytes reads as 1.50 kB and 2,350,000 as 2.35 MB. It also checks that formatWithCount appends the
 * count in parentheses.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class FileSizeFormatterTest {
    @Test
    public void sizesAndCountedLabels() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("1.50 kB", FileSizeFormatter.format(context, 1500));
        assertEquals("2.35 MB", FileSizeFormatter.formatSize(context, 2_350_000));
        assertEquals("Camera(12)", FileSizeFormatter.formatWithCount("Camera", 12));
    }
}
