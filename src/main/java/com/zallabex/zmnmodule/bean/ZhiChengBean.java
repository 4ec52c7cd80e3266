package com.zallabex.zmnmodule.bean;

/**
 * A job title of the contacts filter: its code and name.
 */
public class ZhiChengBean {
    private String code;
    private String name;

    public ZhiChengBean(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
