package cn.dradavo.mapzoneloginmodule;

import org.json.JSONObject;

/**
 * 登录解析网络返回结果；返回 true 表示已自行处理，LoginCAS 不再继续
 */
public interface LoginCallback {
    boolean onParseResult(String action, JSONObject data);
}
