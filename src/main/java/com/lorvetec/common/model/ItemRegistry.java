/*
 * Collects labelled entries in two lists, pending and completed, on one shared instance, and
 * returns them joined with pending entries first. Every getInstance call empties both lists. A
 * caller must therefore take the instance once, add its entries, and read them before any other
 * getInstance call wipes them.
 */
package com.lorvetec.common.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 注册项
 */
public class ItemRegistry implements FormLoadListener {
    private static ItemRegistry instance = new ItemRegistry();
    private List<ItemEntry> pendingItems = new ArrayList<>();// 待办的项
    private List<ItemEntry> completedItems = new ArrayList<>();// 完成的项

    private void clearAll() {
        pendingItems.clear();
        completedItems.clear();
    }

    /**
     * 获取共享实例，获取时清空已有的项
     */
    public static ItemRegistry getInstance() {
        instance.clearAll();
        return instance;
    }

    /**
     * 注册项-待办
     *
     * @param itemLabel 注册项名称
     * @param state     数值
     * @param label     显示标签文本
     */
    public void addPending(String itemLabel, int state, String label) {
        pendingItems.add(new ItemEntry(itemLabel, state, label));
    }

    /**
     * 注册项-完成
     *
     * @param itemLabel 注册项名称
     * @param count     数值
     * @param label     显示标签文本
     */
    public void addCompleted(String itemLabel, int count, String label) {
        completedItems.add(new ItemEntry(itemLabel, count, label));
    }

    public boolean hasItems() {
        return pendingItems.size() > 0 || completedItems.size() > 0;
    }

    public List<ItemEntry> getAllItems() {
        // A new list is built on each call, so changing it does not alter the registry's own
        // lists.
        ArrayList<ItemEntry> itemEntryList = new ArrayList<>();
        itemEntryList.addAll(pendingItems);
        itemEntryList.addAll(completedItems);
        return itemEntryList;
    }

    public String getFirstItemLabel() {
        List<ItemEntry> itemEntries = getAllItems();

        // The label comes from the first pending entry if there is one, otherwise from the first
        // completed entry. An empty registry yields an empty string.
        return itemEntries.isEmpty() ? "" : itemEntries.get(0).getLabel();
    }

    /**
     * This is an inner, non-static class, so each entry holds a reference to the registry. Its
     * toString for item "A", count 3 and label "done" gives "A(3):done".
     */
    public class ItemEntry {

        private String itemLabel;// 注册项名称
        private int count;// 数值
        private String label;// 显示标签文本

        public ItemEntry(String itemLabel, int count, String label) {
            this.itemLabel = itemLabel;
            this.count = count;
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        @Override
        public String toString() {
            return itemLabel + "(" + count + ")" + ":" + label;
        }

    }

}
