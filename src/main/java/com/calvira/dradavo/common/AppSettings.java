/*
 * Holds the app's settings in a single shared instance: folder paths built from external storage
 * plus a base folder name, values persisted in a private SharedPreferences file, and in-memory
 * fields such as map key, user and project that callers set each session. Every typed setter
 * writes through preferences.edit().apply() and then synchronously calls each registered
 * SettingListener with the key and new value. Map center and scale keys are prefixed with the
 * current map key, and the photo, video and recording folders change with it, so setMapKey must
 * run before those are read or written for a given map.
 */
package com.calvira.dradavo.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Environment;
import android.text.TextUtils;

import com.calvira.dradavo.cache.EnvironmentVariables;
import com.calvira.dradavo.database.SystemDbHelper;

import java.io.File;
import java.io.Serializable;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class AppSettings implements Serializable, StorageInit {

	/**
	 * Null until getInstance or initInstance first runs; whichever runs first picks the
	 * constructor, and later calls return that same object, ignoring any new context.
	 */
	private static AppSettings mInstance = null;

	/**
	 * Last path segment under external storage for every folder getter, so setBaseFolderName moves
	 * all of them at once, e.g. "survey" turns the data folder into
	 * /storage/emulated/0/survey/数据/.
	 */
	private String baseFolderName = "mapzone3";
	private String sourceDir;
	private String outputDir;
	private String importDir;
	/**
	 * Prefix for the per-map preference keys and switch for the attachment folders; while null or
	 * empty, the photo, video and recording folders fall back to the shared attachment folder.
	 */
	private String mapKey;
	private String syncDir;
	private String currentProject;
	private SharedPreferences preferences;
	private EnvironmentVariables spatialReference;
	private String userId;
	/**
	 * Root used for offline map data when the offline folder type is 1; it lives only in memory,
	 * so it must be set again on each run.
	 */
	private String offlineBaseDir;
	private String workspaceDir;
	private Context context;
	// 是否初始化存储位置
	private boolean initialized = false;
	// 附件文件夹
	private String attachmentFolder = "附件";
	private String defaultTableName = "未挂接表";

	/**
	 * Called in registration order on the thread that changes a setting.
	 */
	private List<SettingListener> listeners = new ArrayList<>();
	/**
	 * 登录名有效期（天）
	 */
	private int loginExpireDays = 30;

	/**
	 * Receives the raw key and the new value boxed as String, Integer, Long, Float or Boolean,
	 * right after the write is queued.
	 */
	public interface SettingListener {
		void onSettingChanged(String key, Object newValue);
	}

	public void setString(String key, String value) {
		// apply() updates the in-memory values at once and writes to disk in the background, so a
		// getter called right after already sees the new value.
		preferences.edit().putString(key, value).apply();
		notifyListeners(key, value);
	}

	public boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	private AppSettings() {
	}

	public static AppSettings getInstance() {
		if (mInstance == null) {
			mInstance = new AppSettings();
		}
		return mInstance;
	}

	public static AppSettings initInstance(Context context) {
		if (mInstance == null) {
			mInstance = new AppSettings(context);
		}
		return mInstance;
	}

	public void setBaseFolderName(String baseFolderName) {
		this.baseFolderName = baseFolderName;
	}

	/**
	 * 获取基础存储位置 例如：/storage/emulated/0/mapzone3
	 */
	public String getBaseDir() {
		// Rebuilt on every call from the current external storage directory and base folder name;
		// nothing is cached.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + baseFolderName;
	}

	/**
	 * 获取坐标系统配置文件 例如：/storage/emulated/0/mapzone3/spatialreference.cfg
	 *
	 * @return String
	 */
	public String getSpatialReferenceFile() {
		return getBaseDir() + "/spatialreference.cfg";
	}

	/**
	 * 获取影像存储文件夹 例如：/storage/emulated/0/mapzone3/影像/(影像)
	 *
	 * @return String
	 */
	public String getImageDir() {
		return getBaseDir() + "/影像/";
	}

	public String getTrackDir() {
		return getBaseDir() + "/轨迹/";
	}

	public String getBaseFolderName() {
		return this.baseFolderName;
	}

	/**
	 * 获取在线地图缓存文件夹 例如：/storage/emulated/0/mapzone3/地图缓存/(地图缓存)
	 *
	 * @return String
	 */
	public String getMapCacheDir() {
		return getBaseDir() + "/地图缓存/";
	}

	// ///////////////////系统设置内容//////////////////////////////////
	/**
	 * 获取地图中心点
	 *
	 * @return double[]
	 */
	public double[] getMapCenter() {
		// centerX centerY srid
		return new double[]{
				Double.parseDouble(preferences.getString(mapKey + "centerX", "0")),
				Double.parseDouble(preferences.getString(mapKey + "centerY", "0")),
				Double.parseDouble(preferences.getString(mapKey + "srid", "0"))
		};
	}

	/**
	 * 获取地图比例尺
	 *
	 * @return double
	 */
	public double getMapScale() {
		// setMapScale stores the value as text, e.g. 5000.0 is saved as "5000.0" under the current
		// map key followed by mapScale; an unset scale reads as 0.
		return Double.parseDouble(preferences.getString(mapKey + "mapScale", "0"));
	}

	/**
	 * 地图图层透明设置
	 *
	 * @return boolean
	 */
	public boolean isMapTransparent() {
		return preferences.getBoolean("MAP_TRANSPARENT_BOOLEAN", false);
	}

	/**
	 * 离线地图路径 默认值Environment.getExternalStorageDirectory().getAbsolutePath()+
	 * "/mapzone3/离线地图/"
	 *
	 * @return String
	 */
	public String getOfflineMapDir() {
		// Type 1, which is also the default when nothing was saved, puts offline maps under
		// offlineBaseDir; any other type uses the base folder, e.g. type 0 gives
		// /storage/emulated/0/mapzone3/离线地图/.
		int offlineDirType = getOfflineDirType();

		String offlineMapDir = getBaseDir() + "/离线地图/";
		if (offlineDirType == 1) {
			offlineMapDir = offlineBaseDir + "/离线地图/";
		}

		return offlineMapDir;
	}

	public int getOfflineDirType() {
		return getInt("offline_dir_type", 1);
	}

	/**
	 * 定位图标颜色
	 *
	 * @return
	 */
	public int getGnssIconColor() {

		return preferences.getInt("GNSS_ICON_SHOW_COLOR", Color.GREEN);

	}

	// /////////////////系统元数据内容/////////////////////////
	/**
	 * 地图图层管理
	 *
	 * @return SystemDbHelper
	 */
	public SystemDbHelper getMapLayerManager() {
		return SystemDbHelper.getInstance();
	}

	/**
	 * 轨迹线颜色 -1=白色
	 *
	 * @return
	 */
	public int getTrackLineColor() {
		return preferences.getInt("TRACK_LINE_COLOR_INT", -1);
	}

	/**
	 * 轨迹记录频率 5秒一个点
	 *
	 * @return String
	 */
	public String getTrackCollectionFrequency() {
		return preferences.getString("TRACK_LINE_COLLECTION_FREQUENCY_STRING", "5");
	}

	public int getTrackHistoryColor() {
		// -16777216 is the ARGB int of opaque black.
		return preferences.getInt("TRACK_LINE_HISTORY_COLOR_INT", -16777216);
	}

	/**
	 * 轨迹记录宽度
	 *
	 * @return String
	 */
	public String getTrackLineWidth() {
		return preferences.getString("TRACK_LINE_WIDTH_FLOAT", "1");
	}

	/**
	 * 轨迹记录步长，移动距离10米即每10米记录一个点
	 *
	 * @return String
	 */
	public String getTrackCollectionStepDistance() {
		return preferences.getString("TRACK_LINE_COLLECTION_STEP_DISTANCE_STRING", "10");
	}

	public Context getContext() {
		return this.context;
	}

	/**
	 * 是否初始化存储位置
	 *
	 * @return
	 */
	public boolean isInitialized() {
		// Kept only in memory; it starts false each time the process creates the instance.
		return initialized;
	}

	/**
	 * 获取十字光标配置
	 *
	 * @return boolean
	 */
	public boolean isCrossShown() {
		return preferences.getBoolean("CROSS_SHOW_BOOLEAN", true);
	}

	/**
	 * 获取Debug是否显示页面
	 *
	 * @return boolean
	 */
	public boolean isDebugShown() {
		return preferences.getBoolean("DEBUG_SHOW_BOOLEAN", false);
	}

	public boolean isGnssIconShown() {
		return preferences.getBoolean("GNSS_ICON_SHOW_BOOLEAN", true);
	}

	public void setCompassViewColor(int color) {
		setInt("COMMASS_VIEW_COLOR_INT", color);
	}

	/**
	 * 设置debug页面是否显示
	 *
	 * @param value 是否显示
	 */
	public void setDebugShown(boolean value) {
		setBoolean("DEBUG_SHOW_BOOLEAN", value);
	}

	/**
	 * 设置初始化是否完成
	 *
	 * @param value 参数
	 */
	public void setInitialized(boolean value) {
		this.initialized = value;
	}

	/**
	 * 设置地图透明度
	 *
	 * @param value 是否透明
	 */
	public void setMapTransparent(boolean value) {
		setBoolean("MAP_TRANSPARENT_BOOLEAN", value);
	}

	public void setTrackLineColor(int color) {
		setInt("TRACK_LINE_COLOR_INT", color);
	}

	public void setTrackHistoryColor(int color) {
		setInt("TRACK_LINE_HISTORY_COLOR_INT", color);
	}

	/**
	 * 显示实时设备定位符号
	 *
	 * @param value 是否显示
	 */
	public void setGnssIconShown(boolean value) {
		setBoolean("GNSS_ICON_SHOW_BOOLEAN", value);
	}

	public void setImportDir(String importDir) {
		this.importDir = importDir;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * 下载文件夹 例如：/storage/emulated/0/mapzone3/Download
	 *
	 * @return String
	 */
	public String getDownloadDir() {
		return getBaseDir() + File.separator + "Download" + File.separator;
	}

	public void setSourceDir(String sourceDir) {
		this.sourceDir = sourceDir;
	}

	public String getUserId() {
		return userId;
	}

	public String getOutputDir() {
		return outputDir;
	}

	public String getSourceDir() {
		return sourceDir;
	}

	public String getOfflineBaseDir() {
		return offlineBaseDir;
	}


	/**
	 * 轨迹记录频率
	 *
	 * @param value 值
	 */
	public void setTrackCollectionFrequency(String value) {
		setString("TRACK_LINE_COLLECTION_FREQUENCY_STRING", value);
	}

	/**
	 * 轨迹记录宽度
	 *
	 * @param value 值
	 */
	public void setTrackLineWidth(String value) {
		setString("TRACK_LINE_WIDTH_FLOAT", value);
	}

	/**
	 * 轨迹记录步长
	 *
	 * @param value 值
	 */
	public void setTrackCollectionStepDistance(String value) {
		setString("TRACK_LINE_COLLECTION_STEP_DISTANCE_STRING", value);
	}

	/**
	 * 备份文件夹 例如：/storage/emulated/0/mapzone3/备份/(备份)
	 *
	 * @return String
	 */
	public String getBackupDir() {
		return getBaseDir() + "/备份/";
	}

	/**
	 * 数据存放路径 例如：/storage/emulated/0/mapzone3/数据/(数据)
	 *
	 * @return String
	 */
	public String getDataDir() {
		return getBaseDir() + "/数据/";
	}

	public String getFormDir() {
		return getBaseDir() + "/表单/";
	}

	public String getGdalDataDir() {
		return getBaseDir() + "/gdal_data/";
	}

	public String getHistoryDir() {
		return getBaseDir() + "/历史/";
	}

	/**
	 * 日志文件夹(Log文件夹) 例如：/storage/emulated/0/mapzone3/日志/(日志)
	 *
	 * @return
	 */
	public String getLogDir() {
		return getBaseDir() + "/日志/";
	}

	/**
	 * 节点列表导出路径 例如：/storage/emulated/0/mapzone3/节点列表导出/(节点列表导出)
	 *
	 * @return String
	 */
	public String getNodeListExportDir() {
		return getBaseDir() + "/节点列表导出/";
	}

	/**
	 * 配置文件夹 例如：/storage/emulated/0/mapzone3/config/
	 *
	 * @return String
	 */
	public String getConfigDir() {
		return getBaseDir() + "/config/";
	}

	public int getCompassBackgroundColor() {
		return preferences.getInt("COMMASS_BACKGROUD_COLOR_INT", Color.BLACK);
	}

	public String getPreferenceString(String preferenceKey) {
		return preferences.getString(preferenceKey, "");
	}

	public boolean isCompassViewShown() {
		return preferences.getBoolean("COMPASS_VIEW_SHOW_BOOLEAN", false);
	}

	public void setGnssIconColor(int color) {
		setInt("GNSS_ICON_SHOW_COLOR", color);
	}

	public void setMapScale(double scale) {
		setString(mapKey + "mapScale", "" + scale);
	}

	public void setOnlineTileCacheEnabled(boolean value) {
		setBoolean("ONLINE_TILE_IS_USE_CACHE_BOOLEAN", value);
	}

	public void setOnlineTileWifiOnly(boolean value) {
		setBoolean("ONLINE_TILE_UPLOAD_ONLY_WIFI_BOOLEAN", value);
	}

	public void setWorkspaceDir(String workspaceDir) {
		this.workspaceDir = workspaceDir;
	}

	public String getWorkspaceDir() {
		// Derived lazily from the folder that holds the project XML and then kept, so a later
		// change of XML path does not move it unless setWorkspaceDir is called. An empty XML path
		// gives a File with no parent, so the result stays null and is derived again on the next
		// call.
		if (TextUtils.isEmpty(workspaceDir)) {
			workspaceDir = new File(getXmlPath()).getParent();
		}

		return workspaceDir;
	}

	public String getImportDir() {
		return importDir;
	}

	public void setOutputDir(String outputDir) {
		this.outputDir = outputDir;
	}

	public EnvironmentVariables getSpatialReference() {
		return spatialReference;
	}

	public void setOfflineBaseDir(String offlineBaseDir) {
		this.offlineBaseDir = offlineBaseDir;
	}

	/**
	 * 保存登录名，并记录登录时间
	 *
	 * @param loginName 登录名
	 */
	public void setLoginName(String loginName) {
		// Stamps the current time along with the name so getLoginName can expire it after
		// loginExpireDays.
		setLong("lastLoginTime", System.currentTimeMillis());
		setString("LOGIN_NAME_KEY", loginName);
	}

	public void setLoginPassword(String password) {
		// 只保存密码的 SHA-256 摘要，不保存明文
		String digest = password;
		// An empty or null password is stored as given; otherwise only the hex digest is stored.
		try {
			if (!TextUtils.isEmpty(password)) {
				// BigInteger with signum 1 treats the 32 digest bytes as a positive number, and
				// %064x pads with leading zeros so the text is always 64 hex characters.
				digest = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8))));
			}
		} catch (NoSuchAlgorithmException e) {
			// If SHA-256 is unavailable an empty string is stored instead of the password.
			digest = "";
		}
		setString("LOGIN_PASSWORD_KEY", digest);
	}

	public String getXmlPath() {
		// 为不同包名设置独立的xmlpath，避免不同包名加载统一项目
		String xmlPath = getPreference(context.getPackageName() + "_XMLPATH", null);
		if (TextUtils.isEmpty(xmlPath)) {
			xmlPath = getPreference("XMLPATH", "");
		}
		return xmlPath;
	}

	public String getLoginName() {
		String loginName = getPreferenceString("LOGIN_NAME_KEY");
		if (!TextUtils.isEmpty(loginName)) {
			// 登录名有效期，超过有效期则清除登录名
			long lastLoginTime = getLong("lastLoginTime", -1);
			if (lastLoginTime == -1) {
				// 没有登录时间记录时不校验有效期
				return loginName;
			} else {
				long intervalTime = System.currentTimeMillis() - lastLoginTime;
				// Converts elapsed milliseconds to fractional days, e.g. 2,592,000,000 ms is 30.0
				// days.
				double days = ((intervalTime / 1000.00) / 60.00) / 60 / 24.00;
				// With the default of 30 days the name is cleared once 30.0 or more days have
				// passed, and the stored name is blanked so later calls return empty at once.
				if (loginExpireDays <= days) {
					loginName = "";
					setString("LOGIN_NAME_KEY", "");
				}
			}
		}
		return loginName;
	}

	/**
	 * 附件文件夹 例如：/storage/emulated/0/mapzone3/附件
	 *
	 * @return String
	 */
	public String getAttachmentDir() {
		return getBaseDir() + File.separator + attachmentFolder + File.separator;
	}

	public void setCrossShown(boolean value) {
		setBoolean("CROSS_SHOW_BOOLEAN", value);
	}

	public int getCompassViewColor() {
		return preferences.getInt("COMMASS_VIEW_COLOR_INT", -16777216);
	}

	/**
	 * 视频文件夹 例如：/storage/emulated/0/mapzone3/视频/(视频)
	 *
	 * @return String
	 */
	public String getVideoDir(String entityName, String mapName) {

		// Three cases: no current map key uses the shared attachment folder; a missing entity or
		// map name uses the default-table folder in the workspace; otherwise the path is
		// workspace/附件/mapName/entityName/视频/. The photo and recording folders follow the same
		// rules.
		if (TextUtils.isEmpty(mapKey)) {
			return getAttachmentDir() + "/视频/";
		}
		if (TextUtils.isEmpty(entityName) || TextUtils.isEmpty(mapName)) {
			return this.getWorkspaceDir() + File.separator + attachmentFolder + File.separator + defaultTableName + "/视频/";
		}

		return this.getWorkspaceDir() + File.separator + attachmentFolder + File.separator + mapName + File.separator + entityName + "/视频/";

	}

	/**
	 * 相机文件夹 例如：/storage/emulated/0/mapzone3/照片/(照片)
	 *
	 * @return String
	 */
	public String getPhotoDir(String entityName, String mapName) {
		if (TextUtils.isEmpty(mapKey)) {
			return getAttachmentDir() + "/照片/";
		}
		if (TextUtils.isEmpty(entityName) || TextUtils.isEmpty(mapName)) {
			return this.getWorkspaceDir() + File.separator + attachmentFolder + File.separator + defaultTableName + "/照片/";
		}

		// Example: map "m1" and entity "e1" with workspace /data/ws give /data/ws/附件/m1/e1/照片/.
		return this.getWorkspaceDir() + File.separator + attachmentFolder + File.separator + mapName + File.separator + entityName + "/照片/";

	}

	/**
	 * 录音文件夹 例如：/storage/emulated/0/mapzone3/录音/(录音)
	 *
	 * @return String
	 */
	public String getRecordDir(String entityName, String mapName) {

		if (TextUtils.isEmpty(mapKey)) {
			return getAttachmentDir() + "/录音/";
		}
		if (TextUtils.isEmpty(entityName) || TextUtils.isEmpty(mapName)) {
			return this.getWorkspaceDir() + File.separator + attachmentFolder + File.separator + defaultTableName + "/录音/";
		}

		return this.getWorkspaceDir() + File.separator + attachmentFolder + File.separator + mapName + File.separator +
				entityName + "/录音/";

	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}

	public String getPreference(String key, String defValue) {
		return preferences.getString(key, defValue);
	}

	public float getFloat(String key, float defaultValue) {
		return preferences.getFloat(key, defaultValue);
	}

	public void setLong(String key, long value) {
		preferences.edit().putLong(key, value).apply();
		notifyListeners(key, value);
	}

	public long getLong(String key, long defaultValue) {
		return preferences.getLong(key, defaultValue);
	}

	public long getLong(String key) {
		return preferences.getLong(key, 0);
	}

	public void addListener(SettingListener listener) {
		// Duplicates by equals are ignored, so registering the same listener twice still yields
		// one callback per change.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void setInt(String key, int value) {
		preferences.edit().putInt(key, value).apply();
		notifyListeners(key, value);
	}

	public void setFloat(String key, float value) {
		preferences.edit().putFloat(key, value).apply();
		notifyListeners(key, value);
	}

	public void setBoolean(String key, boolean value) {
		preferences.edit().putBoolean(key, value).apply();
		notifyListeners(key, value);
	}

	private void notifyListeners(String key, Object value) {
		// 通知所有监听器
		for (SettingListener listener : listeners) {
			// Listeners run synchronously inside the setter; one that throws stops the rest and
			// propagates to the setter's caller after the value is already saved.
			listener.onSettingChanged(key, value);
		}
	}

	public int getInt(String key, int defaultValue) {
		return preferences.getInt(key, defaultValue);
	}

	public int getCrossColor() {
		return preferences.getInt("CROSS_SHOW_COLOR_INT", Color.GREEN);
	}

	public void setCrossColor(int color) {
		setInt("CROSS_SHOW_COLOR_INT", color);
	}

	public void setXmlPath(String value) {
		setString(context.getPackageName() + "_XMLPATH", value);
	}

	public void setSyncDir(String value) {
		this.syncDir = value;
	}

	public String getSyncDir() {
		return syncDir;
	}

	public String getMapKey() {
		return mapKey;
	}

	/**
	 * 设置地图中心点
	 *
	 * @param centerX 点X
	 * @param centerY 点Y
	 * @param srid    空间参考ID
	 */
	public void setMapCenter(double centerX, double centerY, int srid) {
		// A center at exactly (0, 0) is not saved, so the previous center stays; an unset center
		// reads back from getMapCenter with every part as 0.
		if (centerX == 0 && centerY == 0) {
			return;
		}

		// Each part is saved as text under the current map key plus centerX, centerY or srid, e.g.
		// key "m1" stores "m1centerX"; getMapCenter parses them back and returns srid as a double.
		setString(mapKey + "centerX", "" + centerX);
		setString(mapKey + "centerY", "" + centerY);
		setString(mapKey + "srid", "" + srid);
	}

	public void setCompassViewShown(boolean value) {
		setBoolean("COMPASS_VIEW_SHOW_BOOLEAN", value);
	}

	private AppSettings(Context context) {
		this.context = context;
		// All typed settings live in the private MAPZONE_3_SETTING preferences file.
		preferences = this.context.getSharedPreferences("MAPZONE_3_SETTING", Context.MODE_PRIVATE);
		spatialReference = EnvironmentVariables.getInstance();
	}

	public void setCompassBackgroundColor(int color) {
		setInt("COMMASS_BACKGROUD_COLOR_INT", color);
	}

	public void setCurrentProject(String currentProject) {
		this.currentProject = currentProject;
	}

	/**
	 * 当前项目
	 *
	 * @return String
	 */
	public String getCurrentProject() {
		return this.currentProject;
	}

	public void setMapKey(String mapKey) {
		this.mapKey = mapKey;
	}

	/**
	 * 设置机载和离线 地图数据统一的存放路径
	 */
	public void setOfflineDirType(int dirType) {
		// Type 1 sends offline maps to offlineBaseDir; other values use the base folder, as
		// getOfflineMapDir decides.
		setInt("offline_dir_type", dirType);
	}
}
