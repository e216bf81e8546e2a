/*
 * Turns text into pinyin spellings for matching, where each result maps a full spelling to its
 * initials. toPinyinMap lowercases the input and builds every reading combination with
 * allPinyinCombos when the shared pinyinMap table is empty. Otherwise bestPinyinMatch picks one
 * reading per character from the text around it. Both walk the string one char at a time, pass
 * characters outside 19968..40933 through unchanged, and take readings from charToPinyins, which
 * looks them up in PinyinTable.
 */
package app.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PinyinConverter {
    public static PinyinConverter converter;
    /**
     * Keyed by reading, with "u:" written as "v". bestPinyinMatch only reads it, checking whether
     * a value list contains text around a character, and toPinyinMap selects allPinyinCombos when
     * it is empty.
     */
    public static HashMap<String, List<String>> pinyinMap = new HashMap<>();

    /**
     * The static synchronized method and the inner block lock the same class object, and the
     * instance is created on the first call.
     */
    public static synchronized PinyinConverter getInstance() {
        PinyinConverter pinyinConverter;
        synchronized (PinyinConverter.class) {
            if (converter == null) {
                converter = new PinyinConverter();
            }
            pinyinConverter = converter;
        }
        return pinyinConverter;
    }

    /**
     * Each path adds exactly one string, so the list has one entry. That entry is the table
     * reading, or the character itself when it is outside the range or PinyinTable returns null.
     */
    public final List<String> charToPinyins(char c) {
        HashSet<String> hashSet = new HashSet<>();
        if (c < 19968 || c > 40933) {
            hashSet.add(String.valueOf(c));
        } else {
            String pinyin = PinyinTable.getPinyin(c);
            if (pinyin != null) {
                hashSet.add(pinyin);
            } else {
                hashSet.add(String.valueOf(c));
            }
        }
        return new ArrayList(hashSet);
    }

    public Map<String, String> toPinyinMap(String str) {
        // Null or empty input returns null, not an empty map.
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        String lowerCase = str.toLowerCase();
        return pinyinMap.size() == 0 ? allPinyinCombos(lowerCase) : bestPinyinMatch(lowerCase);
    }

    /**
     * Returns a one-entry map. Characters outside the range go to both builders as they are, and a
     * single-reading character adds its reading and that reading's first letter. Several readings
     * are resolved by the word windows below, then by a one-character lookup, then by taking the
     * first reading.
     */
    public final Map<String, String> bestPinyinMatch(String str) {
        HashMap<String, String> result = new HashMap<>();
        StringBuilder full = new StringBuilder();
        StringBuilder initials = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char charAt = str.charAt(i);
            if (charAt < 19968 || charAt > 40933) {
                full.append(charAt);
                initials.append(charAt);
            } else {
                List<String> charToPinyins = charToPinyins(charAt);
                if (charToPinyins != null && charToPinyins.size() > 0) {
                    if (charToPinyins.size() == 1) {
                        full.append(charToPinyins.get(0));
                        initials.append(charToPinyins.get(0).charAt(0));
                    } else {
                        int length = str.length();
                        boolean matched = false;
                        // Pick the reading whose word list contains a word around this character
                        for (int index = 0; index < charToPinyins.size(); index++) {
                            String pinyin = charToPinyins.get(index);
                            // The table keys use "v" where a reading contains "u:", so the lookup
                            // key and the appended spelling are rewritten the same way.
                            if (pinyin.contains("u:")) {
                                pinyin = pinyin.replace("u:", "v");
                            }
                            List<String> words = pinyinMap.get(pinyin);
                            int end3 = i + 3;
                            if (end3 <= length) {
                                String substring = str.substring(i, end3);
                                if (words != null && words.contains(substring)) {
                                    full.append(pinyin);
                                    initials.append(pinyin.charAt(0));
                                    matched = true;
                                    break;
                                }
                            }
                            int end2 = i + 2;
                            if (end2 <= length) {
                                String substring = str.substring(i, end2);
                                if (words != null && words.contains(substring)) {
                                    full.append(pinyin);
                                    initials.append(pinyin.charAt(0));
                                    matched = true;
                                    break;
                                }
                            }
                            int start2 = i - 2;
                            if (start2 >= 0 && i + 1 <= length) {
                                String substring = str.substring(start2, i + 1);
                                if (words != null && words.contains(substring)) {
                                    full.append(pinyin);
                                    initials.append(pinyin.charAt(0));
                                    matched = true;
                                    break;
                                }
                            }
                            int start1 = i - 1;
                            if (start1 >= 0 && i + 1 <= length) {
                                String substring = str.substring(start1, i + 1);
                                if (words != null && words.contains(substring)) {
                                    full.append(pinyin);
                                    initials.append(pinyin.charAt(0));
                                    matched = true;
                                    break;
                                }
                            }
                            if (start1 >= 0 && end2 <= length) {
                                String substring = str.substring(start1, end2);
                                if (words != null && words.contains(substring)) {
                                    full.append(pinyin);
                                    initials.append(pinyin.charAt(0));
                                    matched = true;
                                    break;
                                }
                            }
                        }
                        if (!matched) {
                            for (int index = 0; index < charToPinyins.size(); index++) {
                                String pinyin = charToPinyins.get(index);
                                if (pinyin.contains("u:")) {
                                    pinyin = pinyin.replace("u:", "v");
                                }
                                List<String> words = pinyinMap.get(pinyin);
                                if (words != null && words.contains(Character.valueOf(charAt))) {
                                    full.append(pinyin);
                                    initials.append(pinyin.charAt(0));
                                    matched = true;
                                    break;
                                }
                            }
                            // With no match, the first reading is used exactly as charToPinyins
                            // returned it.
                            if (!matched) {
                                full.append(charToPinyins.get(0));
                                initials.append(charToPinyins.get(0).charAt(0));
                            }
                        }
                    }
                }
            }
        }
        result.put(full.toString(), initials.toString());
        return result;
    }

    /**
     * Expands every reading combination, keeping fullList and initialList parallel by index so
     * that entry j of one holds the initials of entry j of the other. Example: two characters with
     * 2 and 3 readings give 1, then 2, then 6 combinations.
     */
    public final Map<String, String> allPinyinCombos(String str) {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        ArrayList fullList = new ArrayList();
        ArrayList initialList = new ArrayList();
        fullList.add(new StringBuilder());
        initialList.add(new StringBuilder());
        // Number of polyphonic characters expanded so far; limits the combinations
        int expansions = 0;
        for (int i = 0; i < str.length(); i++) {
            char charAt = str.charAt(i);
            if (charAt < 19968 || charAt > 40933) {
                for (int j = 0; j < fullList.size(); j++) {
                    ((StringBuilder) fullList.get(j)).append(charAt);
                    ((StringBuilder) initialList.get(j)).append(charAt);
                }
            } else {
                List<String> charToPinyins = charToPinyins(charAt);
                if (charToPinyins != null && charToPinyins.size() > 0) {
                    // Once five characters have been expanded, later characters use only their
                    // first reading, which caps growth at the product of five reading counts.
                    if (charToPinyins.size() == 1 || expansions > 4) {
                        for (int j = 0; j < fullList.size(); j++) {
                            ((StringBuilder) fullList.get(j)).append(charToPinyins.get(0));
                            ((StringBuilder) initialList.get(j)).append(charToPinyins.get(0).charAt(0));
                        }
                    } else {
                        // Each existing prefix is copied once per reading, so both lists grow by a
                        // factor of the reading count.
                        ArrayList newFullList = new ArrayList();
                        ArrayList newInitialList = new ArrayList();
                        for (int j = 0; j < fullList.size(); j++) {
                            Iterator<String> it = charToPinyins.iterator();
                            while (it.hasNext()) {
                                String pinyin = it.next();
                                newFullList.add(new StringBuilder((CharSequence) fullList.get(j)).append(pinyin));
                                newInitialList.add(new StringBuilder((CharSequence) initialList.get(j)).append(pinyin.charAt(0)));
                            }
                        }
                        fullList.clear();
                        fullList.addAll(newFullList);
                        initialList.clear();
                        initialList.addAll(newInitialList);
                        expansions++;
                    }
                }
            }
        }
        // LinkedHashMap keeps combination order, and equal full spellings collapse into one key
        // that holds the later initials.
        for (int i = 0; i < fullList.size(); i++) {
            result.put(((StringBuilder) fullList.get(i)).toString(), ((StringBuilder) initialList.get(i)).toString());
        }
        return result;
    }
}
