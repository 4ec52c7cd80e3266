package cn.dradavo.mapzoneloginmodule.util;

import com.calvira.dradavo.mode.ModeHolder;

/**
 * 用户服务地址：取自 app_settings 的 user_service_ip
 */
public class HttpUrlConfig {

    public static String getServiceIP() {
        return ModeHolder.getInstance().getServiceIp();
    }
}
