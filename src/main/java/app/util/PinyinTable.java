/*
 * Wraps pinyin4j with one shared output format so every lookup returns the same style of reading.
 */
package app.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Pinyin readings of Chinese characters from pinyin4j's table: lower case, without tone, with
 * "u:" for ü.
 */
public class PinyinTable {
    /**
     * This single format object is shared by every call, so changing it alters all results.
     */
    public static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        // Set once when the class loads, before any getPinyin call can use the format.
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
    }

    /**
     * The character's first (most common) reading, e.g. "zhong" for 中; null when the table has
     * none.
     */
    public static String getPinyin(char c) {
        try {
            // Polyphonic characters return several readings, and only the first is kept. pinyin4j
            // returns null for characters that are not Chinese.
            String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            return readings != null && readings.length > 0 ? readings[0] : null;
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            return null;
        }
    }
}
