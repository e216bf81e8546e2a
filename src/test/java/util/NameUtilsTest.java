/*
 * Checks that toSafeName maps even a long key with non-ASCII letters and a query to 32 lowercase
 * hex digits, the same on each call, and keeps b_c apart from b/c.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NameUtilsTest {
    @Test
    public void anyKeyGivesAStableShortNameWithoutSeparators() {
        String uri = "file:///storage/emulated/0/DCIM/照片/" + "a".repeat(300) + ".jpg?h=0f";
        String name = NameUtils.toSafeName(uri);
        assertTrue(name, name.matches("[0-9a-f]{32}"));
        assertEquals(name, NameUtils.toSafeName(uri));
        assertNotEquals(NameUtils.toSafeName("file:///a/b_c"), NameUtils.toSafeName("file:///a/b/c"));
    }
}
