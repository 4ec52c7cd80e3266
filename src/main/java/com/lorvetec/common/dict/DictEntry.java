/*
 * Represents one dictionary item with an id, a code, a display name and a parent code. It supplies
 * the identity, pinyin and ordering that DictData uses for lookup, filtering and sorting. The
 * constructor fills empty fields from the others. equals and hashCode both go through getKey. The
 * lowercased pinyin of the name is computed on first use and cached.
 */
package com.lorvetec.common.dict;

import android.text.TextUtils;

import com.lorvetec.common.util.PinyinConverter;

/**
 * 字典项实体类。
 *
 */
public class DictEntry implements Comparable<DictEntry> {
    private String code = "";
    private String id = "";
    private String name = "";
    private String parentCode = "";
    private String pinyinCache = null;

    public DictEntry(String key, String name) {
        this(key, key, name, "");
    }

    public DictEntry(String key, String name, String parentKey) {
        this(key, key, name, parentKey);
    }

    /**
     * Fallbacks: an empty id takes the code, and an empty name takes the code. If the code is
     * still empty, it takes the name, then the id, so the id wins when both are set. Example: ("",
     * "", "abc", "") gives id "", name "abc" and code "abc".
     */
    public DictEntry(String id, String code, String name, String parentCode) {
        this.id = TextUtils.isEmpty(id) ? code : id;
        this.code = code;
        this.name = TextUtils.isEmpty(name) ? code : name;
        this.parentCode = parentCode;
        if (TextUtils.isEmpty(this.code)) {
            if (!TextUtils.isEmpty(this.name)) {
                this.code = this.name;
            }
            if (!TextUtils.isEmpty(this.id)) {
                this.code = this.id;
            }
        }
    }

    public String getCode() {
        return code;
    }

    public String getKey() {
        return TextUtils.isEmpty(id) ? code : id;
    }

    public String getPinyin() {
        if (pinyinCache == null) {
            pinyinCache = PinyinConverter.toPinyin(name).toLowerCase();
        }
        return pinyinCache;
    }

    public String getLabel() {
        return toString();
    }

    public String getParentCode() {
        return parentCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (null != o && DictEntry.class == o.getClass()) {
            DictEntry entry = (DictEntry) o;
            return getKey().equals(entry.getKey());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }

    @Override
    public String toString() {
        return TextUtils.isEmpty(name) ? code : name;
    }

    @Override
    public int compareTo(DictEntry another) {
        String pinyin1 = getPinyin();
        String pinyin2 = another.getPinyin();
        if (TextUtils.isEmpty(pinyin1) || TextUtils.isEmpty(pinyin2)) {
            return pinyin1.compareTo(pinyin2);
        }
        // Entries whose pinyin starts with the same letter are ordered by comparing another.name
        // with this.name. Otherwise the difference of the first letters decides.
        int initialLetterDiff = pinyin1.charAt(0) - pinyin2.charAt(0);
        return (initialLetterDiff == 0 ? another.name.compareTo(this.name) : initialLetterDiff);
    }
}
