/*
 * Loads app_settings.conf through getAPPConfigJson and pushes its values into process-wide
 * holders: ServerConfig statics, ModeHolder, AdjunctManager, DatabaseChecker, AppSettings,
 * AdjunctConstants and APPConfiguration.ProjectConfig. The file's top-level version enters a
 * fall-through switch, so a file of version N runs the parsers of N and of every lower version
 * down to 1001. Reads go through CustomJSONObject, which returns a default for a missing key, so
 * absent settings mostly keep or reset values instead of failing. writeLoginServiceIp writes a new
 * user_service_ip back into the stored file.
 */
package cn.dradavo.mapzone.config;

import android.content.Context;
import android.text.TextUtils;

import cn.dradavo.mapzone.project.DatabaseChecker;
import cn.dradavo.mapzone.project.FileUtils;
import cn.dradavo.mapzone.project.ServerConfig;

import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.mode.ModeConfig;
import com.calvira.dradavo.mode.ModeHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import main.com.mapzone_utils_camera.download.AdjunctConstants;
import main.java.com.mz_map_adjunct.AdjunctManager;
import main.java.com.mz_map_adjunct.AdjunctSetting;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APPSettingsReflection extends APPConfigUtils {

    /**
     * 查询操作关键字.
     */
    public static final String QUERY_BY_GET_DATADETAILS = "interfaceForQueryByGetDataDetails";
    public static final String QUERY_BY_POINT = "interfaceForQueryByPoint";
    /**
     * KEY_INCREMENTPACKAGEPATTERN
     */
    public static final String KEY_INCREMENTPACKAGEPATTERN = "IncrementPackagePattern";
    /**
     * 照片删除管理关键字
     */
    public static final String KEY_PHOTO_DELETE_CONTROL = "PhotoDeleteControl";
    /**
     * serviceIp关键字
     */
    public static final String KEY_USER_SERVICE_IP = "user_service_ip";
    /**
     * serviceProjcet关键字
     */
    public static final String KEY_USER_SERVICE_PROJCET = "user_service_project";

    public static final String KEY_SCHEME_MODE = "download_data_scheme_mode";
    /**
     * scherme id关键字
     */
    public static final String KEY_SCHEME_ID = "scheme_id";
    /**
     * scherme project关键字
     */
    public static final String KEY_SCHEME_PROJECT = "scheme_project";
    /**
     * 新建任务关键字
     */
    public static final String KEY_SCHEME_CREATE_NEW_MISSION = "create_new_mission";
    /**
     * 增补功能配置关键字
     */
    public static final String JK_ADJUNCT_SETTING = "adjunctSetting";
    /**
     * 超长强制拦截开关
     */
    public static final String JK_BEYOND_LENGTH_FORCED_INTERCEPTION = "isBeyondLengthForcedInterception";
    /**
     * 复合检测SQL
     */
    public static final String JK_DATA_CHECK_SQL = "dataCheckSql";
    /**
     * app 默认配置文件名称
     */
    public static final String APP_SETTINGS = "app_settings.conf";
    /**
     * Prefix for every dialog text reflectionConfig shows.
     */
    private String errorMessage = "程序启动时配置文件功能加载失败，错误原因：\n";

    public APPSettingsReflection(Context ctx) {
        this.context = ctx;
    }

    /**
     * 反射设置增补功能
     */
    private void parseAdjunctSetting(CustomJSONObject object) throws JSONException {
        CustomJSONObject adjunctSettingJson = object.getJSONObject(JK_ADJUNCT_SETTING);
        if (adjunctSettingJson != null) {

            boolean isAllowedDownloadAdjunct = adjunctSettingJson.getBoolean("isAllowedDownloadAdjunct");

            String serviceAddress = adjunctSettingJson.getString("serviceAddress");
            if (TextUtils.isEmpty(serviceAddress)) {
                serviceAddress = object.getString(KEY_USER_SERVICE_IP);
            }

            String relativePath = adjunctSettingJson.getString("relativePath");
            int mode = adjunctSettingJson.getInt("downloadMode");

            AdjunctSetting imgConfig = new AdjunctSetting(isAllowedDownloadAdjunct,
                    serviceAddress, relativePath, mode);

            // 同一份增补配置同时交给两处保存
            ModeConfig modeConfig = new ModeConfig(isAllowedDownloadAdjunct, serviceAddress,
                    relativePath, mode);

            ModeHolder.getInstance().setModeConfig(modeConfig);

            AdjunctManager.getInstance().setSetting(imgConfig);
        }
        return;
    }

    /**
     * 反射设置复合检测SQL
     */
    private void parseDataCheckSql(CustomJSONObject object) throws JSONException {
        if (!object.has(JK_DATA_CHECK_SQL))
            return;
        JSONArray jsonArray = object.getJSONArray(JK_DATA_CHECK_SQL);
        if (jsonArray != null) {

            List<DatabaseChecker.CheckItem> checkItems = new ArrayList<DatabaseChecker.CheckItem>();

            final int count = jsonArray.length();
            for (int i = 0; i < count; i++) {
                JSONObject ruleObject = jsonArray.getJSONObject(i);
                String sql = ruleObject.getString("sql");
                String errorInfo = ruleObject.getString("errorInfo");

                checkItems.add(new DatabaseChecker.CheckItem(sql, errorInfo));
            }

            DatabaseChecker.getInstance().setItems(checkItems);
        }

        return;
    }

    /**
     * Maps "project_data" and a missing or empty value to "AppService"; any other text is stored
     * as given. A JSONException is only printed, never reported.
     */
    private void parseDownloadDataSchemeMode(CustomJSONObject object) {
        try {
            String download_data_scheme_mode = object.getString(KEY_SCHEME_MODE);
            if ("project_data".equals(download_data_scheme_mode) || TextUtils.isEmpty(download_data_scheme_mode)) {
                download_data_scheme_mode = "AppService";
            }
            ServerConfig.downloadDataService = download_data_scheme_mode;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing or empty value leaves both targets unchanged.
     */
    private void parseGNSSAutoFixDistance(CustomJSONObject object) throws JSONException {

        String key = "gnss_auto_fix_distance_range_control";

        if (!object.has(key)) {
            return;
        }
        String text = object.getString(key);
        if (text.isEmpty()) {
            return;
        }

        float value = FileUtils.parseDistance(text);

        // 未配置有效距离时本地设置默认使用200
        AppSettings.getInstance().setFloat(key, value == 0 ? 200f : value);

        // ModeHolder gets the parsed value unchanged, so where parseDistance yields 0 it holds 0
        // while AppSettings holds 200.
        ModeHolder.getInstance().setGnssAutoFixDistance(value);
    }

    /**
     * The scheme that the download screen lists missions of without asking ("" or missing: the
     * user picks a scheme) and whether its mission list may create a mission.
     */
    private void parseSchemeConfig(CustomJSONObject object) throws JSONException {
        // A missing create_new_mission key gives false.
        ServerConfig.fixedSchemeId = object.getString(KEY_SCHEME_ID);
        ServerConfig.createMissionEnabled = object.getBoolean(KEY_SCHEME_CREATE_NEW_MISSION);
    }

    /**
     * A missing key reads as 0 through the wrapper, and a non-integer value also ends as 0 through
     * the catch.
     */
    private void parseIncrementPackagePattern(CustomJSONObject object) {
        int IncrementPackagePattern = 0;
        try {
            IncrementPackagePattern = object.getInt(KEY_INCREMENTPACKAGEPATTERN);
        } catch (JSONException e) {
            e.printStackTrace();
            IncrementPackagePattern = 0;
        }
        ServerConfig.incrementPackagePattern = IncrementPackagePattern;
    }

    /**
     * Only a non-empty value overwrites AdjunctConstants.photoDeleteControl; otherwise its current
     * value stays.
     */
    private void parsePhotoDeleteControl(CustomJSONObject object) {
        try {
            String PhotoDeleteControl = object.getString(KEY_PHOTO_DELETE_CONTROL);
            if (!TextUtils.isEmpty(PhotoDeleteControl)) {
                AdjunctConstants.photoDeleteControl = PhotoDeleteControl;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Missing keys set both interfaces to ""; if the first read throws, the second is not
     * assigned.
     */
    private void parseQueryByPoint(CustomJSONObject object) {
        try {
            APPConfiguration.ProjectConfig.interfaceForQueryGetDataDetails = object.getString(QUERY_BY_GET_DATADETAILS);
            APPConfiguration.ProjectConfig.interfaceForQueryPoint = object.getString(QUERY_BY_POINT);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty or missing user_service_ip leaves ModeHolder and ServerConfig unchanged.
     */
    private void parseServiceIp(CustomJSONObject object) throws JSONException {
        String userServiceIp = object.getString(KEY_USER_SERVICE_IP);

        if (!userServiceIp.isEmpty()) {
            ModeHolder.getInstance().setServiceIp(userServiceIp);
            // 请注意，在APP启动时会用app_setting中的用户配置覆盖ServerConfig的ip
            ServerConfig.setServiceIp(userServiceIp);
        }

    }

    /**
     * Assigned even when the key is missing, in which case the project becomes "".
     */
    private void parseServiceProjcet(CustomJSONObject object) throws JSONException {

        String serviceProject = object.getString(KEY_USER_SERVICE_PROJCET);

        ServerConfig.setServiceProject(serviceProject);
    }

    /**
     * The two district versions use the defaulting getInt, so a missing or non-integer value gives
     * 1, not 0. service_id and service_path become "" when missing.
     */
    private void parseZQConfig(CustomJSONObject object) {
        try {
            String serviceId = object.getString("service_id");
            String servicePath = object.getString("service_path");
            int offlineVersion = object.getInt("offline_get_district_data_version", 1);
            int downloadVersion = object.getInt("download_data_get_district_data_version", 1);

            ModeHolder.getInstance().setServiceId(serviceId);
            ModeHolder.getInstance().setServicePath(servicePath);
            ModeHolder.getInstance().setOfflineDistrictVersion(offlineVersion);
            ModeHolder.getInstance().setDownloadDistrictVersion(downloadVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "" on success and the error text for the dialog otherwise. For example version 1005
     * runs parseServiceProjcet, parseGNSSAutoFixDistance with the interception flag,
     * parseDataCheckSql, parseAdjunctSetting and parseServiceIp, but not parseZQConfig or anything
     * above it; a version above 1010 or below 1001 hits default. A JSONException stops the
     * remaining lower-version parsers, while values set before it stay applied.
     */
    private String reflectionKeyValue(String configJson, int version) {

        JSONObject json = null;
        try {
            json = new JSONObject(configJson);
        } catch (JSONException e1) {
            e1.printStackTrace();
            return "app_settings.conf内容不是正确的Json 文件";
        }
        CustomJSONObject jsonObject = new CustomJSONObject(json);

        try {
            // 高版本依次向下执行低版本的解析
            switch (version) {
                case 1010:
                    parseQueryByPoint(jsonObject);

                case 1009:
                    parsePhotoDeleteControl(jsonObject);

                case 1008:
                    parseDownloadDataSchemeMode(jsonObject);
                    parseSchemeConfig(jsonObject);

                case 1007:
                    parseIncrementPackagePattern(jsonObject);

                case 1006:
                    parseZQConfig(jsonObject);

                case 1005:
                    parseServiceProjcet(jsonObject);

                case 1004:
                    parseGNSSAutoFixDistance(jsonObject);

                    // The flag is written only when present, so an absent key keeps the value
                    // already in AppSettings.
                    if (jsonObject.has(JK_BEYOND_LENGTH_FORCED_INTERCEPTION)) {
                        boolean value = jsonObject.getBoolean(JK_BEYOND_LENGTH_FORCED_INTERCEPTION);
                        AppSettings.getInstance().setBoolean(JK_BEYOND_LENGTH_FORCED_INTERCEPTION, value);
                    }

                case 1003:
                    parseDataCheckSql(jsonObject);

                case 1002:
                    parseAdjunctSetting(jsonObject);

                case 1001:
                    parseServiceIp(jsonObject);

                    // This is the only break, and every case above falls through to it.
                    break;
                default:
                    return "app_settings.conf配置的版本号错误";
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return "app_settings.conf解析JSON出错";
        }
        return "";
    }

    /**
     * An empty settings text counts as success with nothing applied. A version of -1 from
     * getJsonVersion, or any error text from reflectionKeyValue, shows a dialog and returns false.
     */
    public boolean reflectionConfig() {
        String jsonStr = getAPPConfigJson(APP_SETTINGS);
        if (TextUtils.isEmpty(jsonStr))
            return true;

        int version = this.getJsonVersion(jsonStr);
        if (version == -1) {
            showDialog(errorMessage + "从assets中读取" + APP_SETTINGS + "版本号失败");
            return false;
        }

        String error = reflectionKeyValue(jsonStr, version);
        if (!TextUtils.isEmpty(error)) {
            showDialog(errorMessage + error);
            return false;
        }

        return true;
    }

    /**
     * 写当前服务器链接地址到配置文件
     */
    public boolean writeLoginServiceIp(String serviceIp) {
        // Reads the current settings, replaces user_service_ip, and writes the whole object back
        // as app_settings.conf under getConfigPath(). An empty text returns false without writing.
        String jsonStr = this.getAPPConfigJson(APP_SETTINGS);

        if (TextUtils.isEmpty(jsonStr)) {
            return false;
        }

        try {
            JSONObject object = new JSONObject(jsonStr);
            object.put(KEY_USER_SERVICE_IP, serviceIp);

            // 增补服务地址为空时使用新的服务地址
            if (object.has(JK_ADJUNCT_SETTING)) {
                JSONObject adjunctSetting = object.getJSONObject(JK_ADJUNCT_SETTING);

                // Plain JSONObject.getString throws when serviceAddress is absent, which returns
                // false and skips the write. An empty address updates only the in-memory
                // AdjunctSetting; the stored adjunctSetting object is written back unchanged.
                if (TextUtils.isEmpty(adjunctSetting.getString("serviceAddress"))) {
                    AdjunctSetting imgConfig = AdjunctManager.getInstance().getSetting();
                    if (imgConfig != null) {
                        imgConfig.setServiceAddress(serviceIp);
                    }
                }

            }

            File file = new File(getConfigPath());
            return FileUtils.writeJson(object, file, APP_SETTINGS);
        } catch (JSONException e) {

            e.printStackTrace();
            return false;
        }
    }

    /**
     * Wraps a parsed JSONObject and forwards calls to it. Its own JSONObject base is empty, so
     * only the methods declared here see the data, and any other inherited method reads the empty
     * base.
     */
    private class CustomJSONObject extends JSONObject {
        private JSONObject jsonObject;
        /**
         * The last key asked for by getJSONObject, getString, getBoolean or the one-argument
         * getInt, available through getKey.
         */
        private String key;

        public CustomJSONObject(JSONObject jsonObject) {
            this.jsonObject = jsonObject;
        }

        public JSONArray getJSONArray(String key) throws JSONException {
            return jsonObject.getJSONArray(key);
        }

        /**
         * A missing key gives null instead of a JSONException; a present one is wrapped again so
         * nested reads keep these defaults.
         */
        @Override
        public CustomJSONObject getJSONObject(String key) throws JSONException {
            this.key = key;
            if (jsonObject.has(key))
                return new CustomJSONObject(jsonObject.getJSONObject(key));
            return null;
        }

        /**
         * A missing key gives "" rather than throwing; a present value goes through the wrapped
         * getString.
         */
        public String getString(String key) throws JSONException {
            this.key = key;
            if (jsonObject.has(key))
                return jsonObject.getString(key);
            return "";
        }

        /**
         * A missing key gives false.
         */
        public boolean getBoolean(String key) throws JSONException {
            this.key = key;
            if (jsonObject.has(key))
                return jsonObject.getBoolean(key);
            return false;
        }

        /**
         * A missing key gives 0; a present non-integer value still throws.
         */
        @Override
        public int getInt(String key) throws JSONException {
            this.key = key;
            return ((jsonObject.has(key)) ? jsonObject.getInt(key) : 0);
        }

        @Override
        public boolean has(String name) {
            return jsonObject.has(name);
        }

        public String getKey() {
            return key;
        }

        /**
         * Never throws: a missing or non-integer value prints the exception and returns
         * defaultValue. Unlike the other getters, it does not record key.
         */
        public int getInt(String key, int defaultValue) {
            try {
                return jsonObject.getInt(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return defaultValue;
        }
    }
}
