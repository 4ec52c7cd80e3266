package cn.dradavo.mapzone.project;

/**
 * The data server's address and paths. The start sets them from app_settings.conf
 * (user_service_ip, user_service_project, download_data_scheme_mode, increment package pattern,
 * scheme_id, create_new_mission) and the patrol login from its server address.
 */
public class ServerConfig {
    public static final String PATH_SEPARATOR = "/";

    /** The server's web application, as user_service_project names it. */
    public static String contextPath = "";
    /** The data kind of the data sync service ("AppService" when not configured). */
    public static String downloadDataService = "AppService";
    /** 1: an incremental package replaces the older ones and is named by its time. */
    public static int incrementPackagePattern = 0;
    /** A scheme that the download screen takes without asking; empty for none. */
    public static String fixedSchemeId = "";
    public static boolean createMissionEnabled = false;
    /** The URL template ({z}, {x}, {y}, {mask}) of the base map that map documents name; empty: none. */
    public static String baseMapUrl = "";

    /** "host:port" */
    private static String serverAddress = "";

    public static void setServiceIp(String ip) {
        serverAddress = ip;
    }

    public static void setServerAddress(String address) {
        serverAddress = address;
    }

    public static void setServiceProject(String project) {
        contextPath = project;
    }

    public static String getServerAddress() {
        return serverAddress;
    }

    public static String getServerHost() {
        return serverAddress;
    }

    public static String getHost() {
        return serverAddress;
    }

    public static String getServerUrl() {
        return serverAddress;
    }

    public static String getDownloadDataService() {
        return downloadDataService;
    }

    /** "http://host:port/project/": the login actions and uploads are appended to it. */
    public static String getBaseUrl() {
        return "http://" + serverAddress + "/" + contextPath + "/";
    }

    public static String getServiceUrl() {
        return getBaseUrl();
    }

    public static String getUserLoginServer() {
        return getBaseUrl();
    }

    public static String getTileLoginServer() {
        return getBaseUrl();
    }
}
