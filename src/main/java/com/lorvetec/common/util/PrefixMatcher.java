package com.lorvetec.common.util;

/**
 * Matches typed filter letters against the start of a text, ignoring case: the text itself, its
 * words run together, or the first letters of its words ("lhq" and "linh" match "lin hai quan").
 */
public class PrefixMatcher {

    public static boolean matches(char[] filter, String text) {
        if (filter == null || filter.length == 0) {
            return true;
        }
        if (text == null) {
            return false;
        }
        String lower = text.toLowerCase();
        String compact = lower.replace(" ", "");
        String initials = initials(lower);
        String f = new String(filter).toLowerCase();
        return lower.startsWith(f) || compact.startsWith(f) || initials.startsWith(f);
    }

    public static boolean matches(String text, String filter) {
        return matches(filter == null ? null : filter.toCharArray(), PinyinConverter.toPinyin(text));
    }

    private static String initials(String text) {
        StringBuilder sb = new StringBuilder();
        for (String word : text.trim().split("\\s+")) {
            if (!word.isEmpty()) {
                sb.append(word.charAt(0));
            }
        }
        return sb.toString();
    }
}
