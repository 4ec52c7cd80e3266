/*
 * Holds one named dictionary as a list of DictEntry items plus a map from entry code to entry,
 * kept in step by addEntry, which every constructor and addEntries route through. filterByCode and
 * buildFiltered build new DictData instances from the list and leave this one unchanged.
 * filterByCode keeps entries whose parent code equals a given value. buildFiltered keeps only
 * entries that no other entry names as its parent. The static filterEntries narrows an entry list
 * by typed text, matching on code, pinyin or display text depending on the filter's characters.
 */
package com.lorvetec.common.dict;

import android.text.TextUtils;

import com.lorvetec.common.util.PrefixMatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 字典项数据类。
 *
 */
public class DictData {

    private static final Pattern digitPattern = Pattern.compile("[0-9]*");
    private static final Pattern letterPattern = Pattern.compile("[a-zA-Z]*");

    private String name;
    private String code;
    private boolean filtered = false;
    private List<DictEntry> entries = new ArrayList<>();
    private HashMap<String, DictEntry> entryMap = new HashMap<>();

    public static List<DictEntry> filterEntries(List<DictEntry> entries, String filter) {
        // An empty or null filter returns the very list passed in, not a new one.
        if (TextUtils.isEmpty(filter)) {
            return entries;
        }
        // Lowercasing makes the letter branch case-insensitive, since getPinyin also returns
        // lowercase text.
        filter = filter.toLowerCase();
        List<DictEntry> result = new ArrayList<>();
        char[] filterChars = filter.toCharArray();
        int filterCharsSize = filterChars.length;

        // A filter of only digits, such as "11", is matched against entry codes. One of only ASCII
        // letters, such as "bj", is matched against pinyin. Anything else, such as "b1" or Chinese
        // text, is matched against toString.
        if (digitPattern.matcher(filter).matches()) {
            for (DictEntry entry : entries) {
                String clz = entry.getCode();
                if (clz.length() < filterCharsSize) {
                    continue;
                }
                if (PrefixMatcher.matches(filterChars, clz)) {
                    result.add(entry);
                }
            }
        } else if (letterPattern.matcher(filter).matches()) {
            for (DictEntry entry : entries) {
                String pinyin = entry.getPinyin();
                if (pinyin.length() < filterCharsSize) {
                    continue;
                }
                if (PrefixMatcher.matches(filterChars, pinyin)) {
                    result.add(entry);
                }
            }
        } else {
            for (DictEntry entry : entries) {
                String raw = entry.toString();
                if (raw.length() < filterCharsSize) {
                    continue;
                }
                if (PrefixMatcher.matches(filterChars, raw)) {
                    result.add(entry);
                }
            }
        }
        return result;
    }

    public DictData(String name) {
        this(name, name, new ArrayList<DictEntry>());
    }

    public DictData(String name, String code) {
        this(name, code, new ArrayList<DictEntry>());
    }

    public DictData(String name, String code, List<DictEntry> entries) {
        this.name = name;
        this.code = code;
        addEntries(entries);
    }

    public void addEntries(List<DictEntry> momDicts) {
        if (null != momDicts) {
            for (DictEntry entry : momDicts) {
                addEntry(entry);
            }
        }
    }

    public void addEntry(DictEntry entry) {
        this.entries.add(entry);
        // A second entry with the same code replaces the first in the map, but both stay in the
        // list, so getEntry returns the latest one added.
        this.entryMap.put(entry.getCode(), entry);
    }

    public DictEntry getEntry(String key) {
        return this.entryMap.get(key);
    }

    /**
     * Example: "11" keeps each entry whose getParentCode() equals "11". An empty argument returns
     * this instance itself.
     */
    public DictData filterByCode(String parentCode) {
        if (TextUtils.isEmpty(parentCode)) {
            return this;
        }
        DictData result = new DictData(this.name, this.code);
        for (DictEntry entry : this.entries) {
            if (entry.getParentCode().equals(parentCode)) {
                result.addEntry(entry);
            }
        }
        return result;
    }

    /**
     * Keeps leaf entries. Every code is first mapped to its entry, then each code that some entry
     * uses as its parent is removed. Example: A (parent ""), B (parent A) and C (parent B) leave
     * only C. The order follows the HashMap, not the list. The filtered flag makes a second call
     * return the result as is.
     */
    public DictData buildFiltered() {
        if (isFiltered()) return this;
        DictData result = new DictData(this.name, this.code);
        HashMap<String, DictEntry> parentKeyMap = new HashMap<>();
        for (DictEntry entry : this.entries) {
            parentKeyMap.put(entry.getCode(), entry);
        }
        for (DictEntry entry : this.entries) {
            parentKeyMap.remove(entry.getParentCode());
        }
        for (DictEntry entry : parentKeyMap.values()) {
            result.addEntry(entry);
        }
        result.setFiltered(true);
        return result;
    }

    public void sort() {
        Collections.sort(this.entries);
    }

    public boolean isFiltered() {
        return filtered;
    }

    public void setFiltered(boolean filtered) {
        this.filtered = filtered;
    }

    public boolean isEmpty() {
        return (this.entries == null || this.entries.isEmpty());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<DictEntry> getEntries() {
        return entries;
    }
}
