/*
 * Plain record of a workflow instance: items, count, date, state, remark, title and form handler.
 * Only items, date and handler have setters here. hasNoItems decides emptiness from the date when
 * the state is 2 and from the items otherwise.
 */
package com.lorvetec.common.model;

import com.lorvetec.common.dict.DictEntry;
import com.lorvetec.common.f.provider.FormHandler;

import java.util.Date;
import java.util.List;

/**
 * 流程实例对象
 */
public class WorkflowRecord {
    private List<DictEntry> items; // 记录列表
    private int count; // 记录数量
    private Date date; // 操作日期
    private int state; // 状态
    private String remark; // 内容
    private String title; // 标题
    private FormHandler handler; // 表单回调处理

    public void setItems(List<DictEntry> items) {
        this.items = items;
    }

    public String getTitle() {
        return title;
    }

    public String getRemark() {
        return remark;
    }

    public FormHandler getHandler() {
        return handler;
    }

    public int getState() {
        return state;
    }

    public List<DictEntry> getItems() {
        return items;
    }

    public int getCount() {
        return count;
    }

    /**
     * 状态为2时判断是否未设置日期，否则判断记录是否为空
     *
     * @return
     */
    public boolean hasNoItems() {
        if (state == 2) {
            // State 2 with items present but no date still counts as empty.
            return date == null;
        } else {
            return items == null || items.isEmpty();
        }
    }

    /**
     * 设置操作时间，第二个参数未使用
     *
     * @param from <>
     * @param to   <>
     */
    public void setDate(Date from, Date to) {
        this.date = from;
    }

    /**
     * 设置FormHandler
     *
     * @param handler
     */
    public void setHandler(FormHandler handler) {
        this.handler = handler;
    }

    /**
     * 清除记录和操作时间
     */
    public void clearItems() {
        // After both fields are cleared, hasNoItems returns true whatever the state is.
        this.items = null;
        date = null;

    }
}
