package cn.dradavo.mapzoneloginmodule.model;

/**
 * 注册服务的通用返回：{"success":true|false,"msg":"..."}
 */
public class CommonResultBean {
    public boolean success;
    public String msg;
}
