package com.lorvetec.common.util;

import android.icu.text.Transliterator;

/**
 * Chinese text to toneless pinyin, one word a character ("林海泉" gives "lin hai quan"), through the
 * platform's ICU transliterator.
 */
public class PinyinConverter {
    private static Transliterator transliterator;

    public static synchronized String toPinyin(String text) {
        if (text == null) {
            return "";
        }
        if (transliterator == null) {
            transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");
        }
        return transliterator.transliterate(text);
    }
}
