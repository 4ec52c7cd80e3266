/*
 * Generic envelope that Gson fills from each server reply: a status code, two message texts, a
 * success flag and the typed payload.
 */
package com.zallabex.zmnmodule.network;

public class BaseResponse<T> {
    // 返回码
    private String code;
    // 错误消息
    private String errorMsg;
    /**
     * Gson binds by field name, so the JSON keys are datas and message even though the accessors
     * are named getData and getMsg.
     */
    private T datas;
    private String message;
    private boolean success;

    public String getCode() {
        return this.code;
    }

    public T getData() {
        return this.datas;
    }

    public String getErrorMsg() {
        return this.errorMsg;
    }

    public String getMsg() {
        return this.message;
    }

    public boolean isSuccess() {
        return this.success;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setData(T datas) {
        this.datas = datas;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public void setMsg(String message) {
        this.message = message;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
