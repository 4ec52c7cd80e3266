/*
 * Static helpers for string lists: a null-or-empty check, splitting a string into trimmed pieces,
 * and joining pieces with a separator between them.
 */
package com.calvira.dradavo.common;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class ListUtils {

    public static boolean isNullOrEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * 分隔并去除字符串首尾的空格
     *
     * @param strings   输入字符串
     * @param separator 分隔符
     * @return 分隔去除空格后的字符串列表
     */
    public static List<String> splitTrimmed(String strings, String separator) {
        List<String> result = new ArrayList<>();
        if (TextUtils.isEmpty(strings)) {
            return result;
        }
        // The separator is a regular expression for String.split, and the -1 limit keeps trailing
        // empty pieces, so " a, b," split on "," gives [a, b, ""].
        String[] arrays = strings.split(separator, -1);
        for (String value : arrays) {
            result.add(value.trim());
        }
        return result;
    }

    public static String join(List<String> strings, String separator) {
        StringBuilder sb = new StringBuilder();
        if (isNullOrEmpty(strings)) {
            return sb.toString();
        }
        for (int i = 0; i < strings.size(); i++) {
            String value = strings.get(i);
            // The separator goes before every element but the first, so [a, b, c] with "-" gives
            // "a-b-c"; a null element is appended as the text "null".
            if (i != 0) {
                sb.append(separator);
            }
            sb.append(value);
        }
        return sb.toString();
    }

}
