package com.obtatec.navil.ui.search;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * Matches a search key against app titles. A title matches when it contains the key, ignoring
 * case, or when the key spells a run of the title's characters in pinyin: each character in full,
 * by a leading part of its syllable (its initial), or mixed. For 微信 the keys "weixin", "wx",
 * "wxin" and "xin" all match. A character with several readings matches by any of them; letters
 * and digits spell themselves.
 */
public class FuzzyMatcher {

    /** A search key, prepared once for matching against every app. */
    public static class KeyInfo {
        private final String mLowerKey;
        private final String mSpellKey;

        private KeyInfo(String key) {
            mLowerKey = key.toLowerCase();
            mSpellKey = mLowerKey.replaceAll("\\s", "");
        }
    }

    /** The app to match: its title and the key it is stored under, getPinyin of the title. */
    public static class MatcherInfo {
        public String appTitle;
        public String appSpellName;
    }

    private static final HanyuPinyinOutputFormat sFormat = new HanyuPinyinOutputFormat();
    static {
        sFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        sFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        sFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /** Readings of each character of a title, blanks left out; filled when a title is first spelled. */
    private static final HashMap<String, String[][]> sReadings = new HashMap<String, String[][]>();

    /** Loads the pinyin table now, so that the first spelling of the app list does not wait for it. */
    public static void init() {
        readingsOf('\u4e00');
    }

    /** Forgets the readings of every title spelled so far. */
    public static void clear() {
        sReadings.clear();
    }

    /** The title spelled in pinyin, the first reading of each character, e.g. "微信" gives "weixin". */
    public static String getPinyin(String title) {
        StringBuilder sb = new StringBuilder();
        for (String[] readings : readings(title)) {
            sb.append(readings[0]);
        }
        return sb.toString();
    }

    public static KeyInfo getKeyInfo(String key) {
        return new KeyInfo(key);
    }

    public static boolean matches(KeyInfo key, MatcherInfo info) {
        if (key.mLowerKey.length() == 0) {
            return false;
        }
        if (info.appTitle.toLowerCase().contains(key.mLowerKey)) {
            return true;
        }
        if (key.mSpellKey.length() == 0) {
            return false;
        }
        final String[][] readings = readings(info.appTitle);
        for (int i = 0; i < readings.length; i++) {
            if (spells(readings, i, key.mSpellKey, 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether key from position k is spelled by the characters from index i on, each taking a
     * non-empty leading part of one of its readings.
     */
    private static boolean spells(String[][] readings, int i, String key, int k) {
        if (k == key.length()) {
            return true;
        }
        if (i == readings.length) {
            return false;
        }
        for (String reading : readings[i]) {
            final int max = Math.min(reading.length(), key.length() - k);
            for (int n = 1; n <= max && reading.charAt(n - 1) == key.charAt(k + n - 1); n++) {
                if (spells(readings, i + 1, key, k + n)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String[][] readings(String title) {
        String[][] result = sReadings.get(title);
        if (result == null) {
            String[][] all = new String[title.length()][];
            int count = 0;
            for (int i = 0; i < title.length(); i++) {
                final char c = title.charAt(i);
                if (!Character.isWhitespace(c)) {
                    all[count++] = readingsOf(c);
                }
            }
            result = new String[count][];
            System.arraycopy(all, 0, result, 0, count);
            sReadings.put(title, result);
        }
        return result;
    }

    /** The distinct pinyin readings of a Chinese character; any other character reads as itself in lower case. */
    private static String[] readingsOf(char c) {
        String[] pinyin;
        try {
            pinyin = PinyinHelper.toHanyuPinyinStringArray(c, sFormat);
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            throw new IllegalStateException(e);
        }
        if (pinyin == null || pinyin.length == 0) {
            return new String[] { String.valueOf(Character.toLowerCase(c)) };
        }
        LinkedHashSet<String> distinct = new LinkedHashSet<String>();
        for (String p : pinyin) {
            distinct.add(p);
        }
        return distinct.toArray(new String[distinct.size()]);
    }
}
