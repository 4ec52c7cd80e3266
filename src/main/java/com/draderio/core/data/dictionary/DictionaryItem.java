package com.draderio.core.data.dictionary;

/**
 * One code of a dictionary. key and value are the code and the name under the names the fill
 * screens read; fillMode 1 makes toString show the name alone, otherwise "code-name".
 */
public class DictionaryItem {

    public static int fillMode;

    public String code;
    public String name;
    public String parentCode;
    public String key;
    public String value;

    public DictionaryItem(String code, String name, String parentCode) {
        this.code = code;
        this.name = name;
        this.parentCode = parentCode;
        this.key = code;
        this.value = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DictionaryItem && String.valueOf(code).equals(((DictionaryItem) o).code);
    }

    @Override
    public int hashCode() {
        return String.valueOf(code).hashCode();
    }

    @Override
    public String toString() {
        return fillMode == 1 ? name : code + "-" + name;
    }
}
