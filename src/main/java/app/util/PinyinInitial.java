/*
 * Converts a name's leading pinyin into a single A–Z index letter for alphabetical grouping.
 */
package app.util;

import android.text.TextUtils;

import java.util.Map;

/**
 * The index letter of a name: the first letter of its pinyin, upper-cased.
 */
public class PinyinInitial {

    /** "A" to "Z", or "[" (sorts after "Z") when the name starts with no letter. */
    public static String getInitial(String name) {
        if (!TextUtils.isEmpty(name)) {
            // The converter is handed the trimmed name, so leading spaces do not decide the
            // letter.
            Map<String, String> pinyin = PinyinConverter.getInstance().toPinyinMap(name.trim());
            if (pinyin != null && !pinyin.isEmpty()) {
                // Only the value the map iterates first is used.
                String initials = pinyin.values().iterator().next().trim().toUpperCase();
                if (!initials.isEmpty()) {
                    char ch = initials.charAt(0);
                    // Anything that does not start with a Latin letter after upper-casing, such as
                    // a digit, falls through to "[".
                    if (ch >= 'A' && ch <= 'Z') {
                        return String.valueOf(ch);
                    }
                }
            }
        }
        return "[";
    }
}
