/*
 * Checks that toPinyinMap turns a string into a single entry that maps its full pinyin spelling to
 * its initials. Latin letters are lower-cased and digits are kept in both, and empty input gives
 * null.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PinyinConverterTest {
    @Test
    public void chineseCharactersBecomeFullSpellingAndInitialsOthersPassThrough() {
        PinyinConverter converter = PinyinConverter.getInstance();
        assertEquals(Collections.singletonMap("zhongguo", "zg"), converter.toPinyinMap("中国"));
        assertEquals(Collections.singletonMap("a1lu:se", "a1ls"), converter.toPinyinMap("A1绿色"));
        assertNull(converter.toPinyinMap(""));
    }
}
