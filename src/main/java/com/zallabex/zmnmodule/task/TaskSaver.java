/*
 * Stores one task from a server JSON object in the local task table, inserting it or saving over
 * an existing row with the same taskId. Every field is read through getStringValue, so missing or
 * null keys become empty strings rather than errors. The organization fields come from a nested
 * contentJson value parsed with fastjson.
 */
package com.zallabex.zmnmodule.task;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zallabex.zmnmodule.bean.TaskSimpleBean;
import com.zallabex.zmnmodule.db.DatabaseManager;

import java.util.List;
import java.util.UUID;

public class TaskSaver {

    /**
     * Holds no state, so each saveTask call depends only on its argument and the database.
     */
    public static TaskSaver instance;

    public static TaskSaver getInstance() {
        if (instance == null) {
            instance = new TaskSaver();
        }
        return instance;
    }

    public void saveTask(JSONObject jb) {

        TaskSimpleBean task = new TaskSimpleBean();
        task.setBatchId(getStringValue(jb, "batchId"));
        task.setBatchName(getStringValue(jb, "batchName"));
        String taskId = getStringValue(jb, "taskId");
        task.setTaskId(taskId);
        task.setTaskPosition(getStringValue(jb, "taskPosition"));
        task.setWkt(getStringValue(jb, "wkt"));
        task.setZqDescribe(getStringValue(jb, "zqDescribe"));
        task.setUserId(getStringValue(jb, "userId"));
        task.setUserName(getStringValue(jb, "userName"));
        task.setCreatTime(getStringValue(jb, "creatTime"));
        task.setEnable(getStringValue(jb, "enable"));
        task.setDescribe(getStringValue(jb, "describe"));
        task.setAllotedSystemCode(getStringValue(jb, "allotedSystemCode"));
        task.setAllotedSystemName(getStringValue(jb, "allotedSystemName"));
        task.setAllotedId(getStringValue(jb, "allotedId"));
        task.setAllotedUserId(getStringValue(jb, "allotedUserId"));
        task.setAllotedUserName(getStringValue(jb, "allotedUserName"));
        task.setAllotedPosition(getStringValue(jb, "allotedPosition"));
        task.setAllotedSTATUS(getStringValue(jb, "allotedSTATUS"));
        task.setAllotedTime(getStringValue(jb, "allotedTime"));
        task.setReceivedTime(getStringValue(jb, "receivedTime"));
        task.setDoTaskTime(getStringValue(jb, "doTaskTime"));
        task.setResponseUserId(getStringValue(jb, "responseUserId"));
        task.setResponseUserName(getStringValue(jb, "responseUserName"));
        task.setResponseTime(getStringValue(jb, "responseTime"));
        task.setResponseDescribe(getStringValue(jb, "responseDescribe"));
        task.setResponseStatus(getStringValue(jb, "responseStatus"));
        task.setRecordStatus(getStringValue(jb, "recordStatus"));

        // contentJson may arrive as text or as a nested object, since getStringValue turns either
        // into JSON text that parseObject accepts; when it is absent the organization fields are
        // not set.
        String contentJson = getStringValue(jb, "contentJson");
        if (!TextUtils.isEmpty(contentJson)) {
            JSONObject cb = JSON.parseObject(contentJson);
            task.setXhZzjgCode(getStringValue(cb, "xhZzjgCode"));
            task.setXhZzjgName(getStringValue(cb, "xhZzjgName"));
            task.setXhZzjgFullName(getStringValue(cb, "xhZzjgFullName"));
            task.setAllotXhZzjgCode(getStringValue(cb, "allotXhZzjgCode"));
            task.setAllotXhZzjgName(getStringValue(cb, "allotXhZzjgName"));
            task.setAllotXhZzjgFullName(getStringValue(cb, "allotXhZzjgFullName"));
            task.setHandleXhZzjgCode(getStringValue(cb, "handleXhZzjgCode"));
            task.setHandleXhZzjgName(getStringValue(cb, "handleXhZzjgName"));
            task.setHandleXhZzjgFullName(getStringValue(cb, "handleXhZzjgFullName"));
        }

        task.setContentText(getStringValue(jb, "contentText"));
        task.setFiles(getStringValue(jb, "files"));
        task.setAllotedDescribe(getStringValue(jb, "allotedDescribe"));

        // Each call gets a new random mzguid, including calls that take the save path for an
        // existing task.
        task.setDataType("1");
        task.setMzguid(UUID.randomUUID() + "");


        // Single quotes are doubled to keep the id inside the SQL literal, e.g. ab'c becomes
        // 'ab''c'.
        String query = "SELECT * FROM TABLE_TASK_CONTENT where taskId = '" + taskId.replace("'", "''") + "'";
        List<TaskSimpleBean> taskSimples = DatabaseManager.getInstance().getSettingDao().queryBySql(query);
        // Exactly one existing row takes the save path; none, or several, takes insert.
        if (taskSimples != null && taskSimples.size() == 1) {
            DatabaseManager.getInstance().getSettingDao().save(task);
        } else {
            DatabaseManager.getInstance().getSettingDao().insert(task);
        }
    }

    /**
     * Uses toString on the stored value, so the number 5 becomes "5" and a nested object becomes
     * its JSON text; a missing key and a JSON null both give the empty string.
     */
    public   String getStringValue(JSONObject jb, String key) {
        if (jb.containsKey(key) && jb.get(key) != null) {
            return jb.get(key).toString();
        } else {
            return "";
        }
    }
}
