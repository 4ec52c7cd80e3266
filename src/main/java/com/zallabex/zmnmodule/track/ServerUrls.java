package com.zallabex.zmnmodule.track;

/**
 * 记录/对接服务器相关的地址信息
 */
public class ServerUrls {
    //服务器地址
    public static String baseUrl = "http://203.0.113.10";
    public static String webServicePath = "patrol/mobile/webService";

    public static String webServiceV1Path = "patrol/mobile/webService/v1.0.3";

    public static String trackModifyPath = "/track/modify";

    public static String oneTaskPath = "/oneTask/v3.5.1/oneTask/";

    public static String mobilePath = "patrol/mobile/";

    public static String defaultBaseUrl = "http://203.0.113.10";
    public static String serverHost;

    //任务服务器与附件服务器地址，与服务器地址相同
    public static String taskServerUrl = defaultBaseUrl;
    public static String fileServerUrl = defaultBaseUrl;

    public static int configVersion = 1;

    static {
        String defaultServerHost = defaultBaseUrl + webServicePath;
    }

    /** The help pages' server (patrol/help/..., the card manuals, the card firmware log), a setting pointed at this machine in runs. */
    public static String helpUrl = "https://forest-help.example";

    /** The reverse geocoder that names a track's or an event's place (a setting, pointed at this machine in runs). */
    public static String geocoderUrl = "http://api.tianditu.gov.cn/geocoder";

    /** The address the services ping to see that the network answers (a setting, pointed at this machine in runs). */
    public static String pingUrl = "http://www.baidu.com";
}
