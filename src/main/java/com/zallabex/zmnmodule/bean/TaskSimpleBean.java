/*
 * Holds one task record as a flat set of string properties, each with a plain getter and setter
 * that add no validation, conversion or defaulting. Every field starts as null and stays null
 * until its setter is called, so callers must null-check before parsing or comparing. Because the
 * class is Serializable and every field is a String, a populated instance can be written and read
 * back whole through Java serialization.
 */
package com.zallabex.zmnmodule.bean;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the serialization runtime derives one from the class
 * structure; adding, removing or retyping a field changes it, and instances serialized before the
 * change can no longer be read back.
 */
public class TaskSimpleBean implements Serializable {

    /**
     * allotXhZzjgCode, allotXhZzjgFullName and allotXhZzjgName form a code, full-name and name
     * triple; the handleXhZzjg* and xhZzjg* fields below repeat the same three-part shape, and
     * nothing here keeps the members of a triple consistent with one another.
     */
    private String allotXhZzjgCode;
    private String allotXhZzjgFullName;
    private String allotXhZzjgName;
    /**
     * The alloted* fields are independent values: setting one, such as allotedId, neither fills
     * nor clears any other alloted* field.
     */
    private String allotedDescribe;
    private String allotedId;
    private String allotedPosition;
    /**
     * The upper-case suffix carries into the accessor names getAllotedSTATUS and setAllotedSTATUS,
     * so any code that maps properties by name must use this exact casing.
     */
    private String allotedSTATUS;
    private String allotedSystemCode;
    private String allotedSystemName;
    /**
     * allotedTime, creatTime, doTaskTime, receivedTime and responseTime are raw strings with no
     * enforced format; comparing them as text matches time order only if the producer wrote a
     * fixed-width, most-significant-first format.
     */
    private String allotedTime;
    private String allotedUserId;
    private String allotedUserName;
    private String batchId;
    private String batchName;
    private String contentText;
    /**
     * Spelled creatTime, so its accessors are getCreatTime and setCreatTime.
     */
    private String creatTime;
    private String dataType;
    private String describe;
    private String doTaskTime;
    /**
     * enable is a String, not a boolean, so the caller decides which text counts as enabled; an
     * unset value is null rather than false.
     */
    private String enable;
    /**
     * files is a single string, not a list, so splitting it into separate entries is left to the
     * caller.
     */
    private String files;
    private String handleXhZzjgCode;
    private String handleXhZzjgFullName;
    private String handleXhZzjgName;
    private String mzguid;
    /**
     * pageCount, pageNumber, pageSize and rowCount are Strings like every other field, so a caller
     * that needs numbers must parse them; Integer.parseInt throws NumberFormatException on null,
     * empty or non-digit text.
     */
    private String pageCount;
    private String pageNumber;
    private String pageSize;
    private String receivedTime;
    private String recordStatus;
    /**
     * The response* fields are independent of one another and of the alloted* fields; no setter
     * copies or checks across them.
     */
    private String responseDescribe;
    private String responseStatus;
    private String responseTime;
    private String responseUserId;
    private String responseUserName;
    private String rowCount;
    /**
     * taskId gets no uniqueness or format check here; two instances with equal taskId values are
     * still distinct objects, because equals is not overridden.
     */
    private String taskId;
    private String taskPosition;
    private String userId;
    private String userName;
    /**
     * wkt is an opaque string; nothing here parses or checks it.
     */
    private String wkt;
    private String xhZzjgCode;
    private String xhZzjgFullName;
    private String xhZzjgName;
    private String zqDescribe;

    /**
     * Each getter returns the stored reference directly, so a field that was never set yields
     * null.
     */
    public String getAllotXhZzjgCode() {
        return allotXhZzjgCode;
    }

    public String getAllotXhZzjgFullName() {
        return allotXhZzjgFullName;
    }

    public String getAllotXhZzjgName() {
        return allotXhZzjgName;
    }

    public String getAllotedDescribe() {
        return allotedDescribe;
    }

    public String getAllotedId() {
        return allotedId;
    }

    public String getAllotedPosition() {
        return allotedPosition;
    }

    public String getAllotedSTATUS() {
        return allotedSTATUS;
    }

    public String getAllotedSystemCode() {
        return allotedSystemCode;
    }

    public String getAllotedSystemName() {
        return allotedSystemName;
    }

    public String getAllotedTime() {
        return allotedTime;
    }

    public String getAllotedUserId() {
        return allotedUserId;
    }

    public String getAllotedUserName() {
        return allotedUserName;
    }

    public String getBatchId() {
        return batchId;
    }

    public String getBatchName() {
        return batchName;
    }

    public String getContentText() {
        return contentText;
    }

    public String getCreatTime() {
        return creatTime;
    }

    public String getDataType() {
        return dataType;
    }

    public String getDescribe() {
        return describe;
    }

    public String getDoTaskTime() {
        return doTaskTime;
    }

    public String getEnable() {
        return enable;
    }

    public String getFiles() {
        return files;
    }

    public String getHandleXhZzjgCode() {
        return handleXhZzjgCode;
    }

    public String getHandleXhZzjgFullName() {
        return handleXhZzjgFullName;
    }

    public String getHandleXhZzjgName() {
        return handleXhZzjgName;
    }

    public String getMzguid() {
        return mzguid;
    }

    public String getPageCount() {
        return pageCount;
    }

    public String getPageNumber() {
        return pageNumber;
    }

    public String getPageSize() {
        return pageSize;
    }

    public String getReceivedTime() {
        return receivedTime;
    }

    public String getRecordStatus() {
        return recordStatus;
    }

    public String getResponseDescribe() {
        return responseDescribe;
    }

    public String getResponseStatus() {
        return responseStatus;
    }

    public String getResponseTime() {
        return responseTime;
    }

    public String getResponseUserId() {
        return responseUserId;
    }

    public String getResponseUserName() {
        return responseUserName;
    }

    public String getRowCount() {
        return rowCount;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getTaskPosition() {
        return taskPosition;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getWkt() {
        return wkt;
    }

    public String getXhZzjgCode() {
        return xhZzjgCode;
    }

    public String getXhZzjgFullName() {
        return xhZzjgFullName;
    }

    public String getXhZzjgName() {
        return xhZzjgName;
    }

    public String getZqDescribe() {
        return zqDescribe;
    }

    /**
     * Each setter stores its argument unchanged, including null or empty strings, and has no side
     * effect on any other field.
     */
    public void setAllotXhZzjgCode(String allotXhZzjgCode) {
        this.allotXhZzjgCode = allotXhZzjgCode;
    }

    public void setAllotXhZzjgFullName(String allotXhZzjgFullName) {
        this.allotXhZzjgFullName = allotXhZzjgFullName;
    }

    public void setAllotXhZzjgName(String allotXhZzjgName) {
        this.allotXhZzjgName = allotXhZzjgName;
    }

    public void setAllotedDescribe(String allotedDescribe) {
        this.allotedDescribe = allotedDescribe;
    }

    public void setAllotedId(String allotedId) {
        this.allotedId = allotedId;
    }

    public void setAllotedPosition(String allotedPosition) {
        this.allotedPosition = allotedPosition;
    }

    public void setAllotedSTATUS(String allotedSTATUS) {
        this.allotedSTATUS = allotedSTATUS;
    }

    public void setAllotedSystemCode(String allotedSystemCode) {
        this.allotedSystemCode = allotedSystemCode;
    }

    public void setAllotedSystemName(String allotedSystemName) {
        this.allotedSystemName = allotedSystemName;
    }

    public void setAllotedTime(String allotedTime) {
        this.allotedTime = allotedTime;
    }

    public void setAllotedUserId(String allotedUserId) {
        this.allotedUserId = allotedUserId;
    }

    public void setAllotedUserName(String allotedUserName) {
        this.allotedUserName = allotedUserName;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public void setBatchName(String batchName) {
        this.batchName = batchName;
    }

    public void setContentText(String contentText) {
        this.contentText = contentText;
    }

    public void setCreatTime(String creatTime) {
        this.creatTime = creatTime;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public void setDescribe(String describe) {
        this.describe = describe;
    }

    public void setDoTaskTime(String doTaskTime) {
        this.doTaskTime = doTaskTime;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public void setFiles(String files) {
        this.files = files;
    }

    public void setHandleXhZzjgCode(String handleXhZzjgCode) {
        this.handleXhZzjgCode = handleXhZzjgCode;
    }

    public void setHandleXhZzjgFullName(String handleXhZzjgFullName) {
        this.handleXhZzjgFullName = handleXhZzjgFullName;
    }

    public void setHandleXhZzjgName(String handleXhZzjgName) {
        this.handleXhZzjgName = handleXhZzjgName;
    }

    public void setMzguid(String mzguid) {
        this.mzguid = mzguid;
    }

    public void setPageCount(String pageCount) {
        this.pageCount = pageCount;
    }

    public void setPageNumber(String pageNumber) {
        this.pageNumber = pageNumber;
    }

    public void setPageSize(String pageSize) {
        this.pageSize = pageSize;
    }

    public void setReceivedTime(String receivedTime) {
        this.receivedTime = receivedTime;
    }

    public void setRecordStatus(String recordStatus) {
        this.recordStatus = recordStatus;
    }

    public void setResponseDescribe(String responseDescribe) {
        this.responseDescribe = responseDescribe;
    }

    public void setResponseStatus(String responseStatus) {
        this.responseStatus = responseStatus;
    }

    public void setResponseTime(String responseTime) {
        this.responseTime = responseTime;
    }

    public void setResponseUserId(String responseUserId) {
        this.responseUserId = responseUserId;
    }

    public void setResponseUserName(String responseUserName) {
        this.responseUserName = responseUserName;
    }

    public void setRowCount(String rowCount) {
        this.rowCount = rowCount;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setTaskPosition(String taskPosition) {
        this.taskPosition = taskPosition;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setWkt(String wkt) {
        this.wkt = wkt;
    }

    public void setXhZzjgCode(String xhZzjgCode) {
        this.xhZzjgCode = xhZzjgCode;
    }

    public void setXhZzjgFullName(String xhZzjgFullName) {
        this.xhZzjgFullName = xhZzjgFullName;
    }

    public void setXhZzjgName(String xhZzjgName) {
        this.xhZzjgName = xhZzjgName;
    }

    public void setZqDescribe(String zqDescribe) {
        // As with every setter here, a repeated call overwrites the earlier value, so the last
        // call wins.
        this.zqDescribe = zqDescribe;
    }
}
