/*
 * Copies files bundled in assets into the AppSettings base directory, driven by the JSON list
 * app_filelist.conf. releaseConfig reads that list and uses its top-level version to pick a parser
 * (1001 or 1002). Each entry's version is compared with the same entry in the copy saved by the
 * last successful run, and only entries whose bundled version is higher are copied. Format 1002
 * lets zip entries name a follow-up step: built-in extraction, a data configuration upgrade, or a
 * registered listener. The saved copy is replaced only when every entry succeeds, so failed
 * entries are tried again on the next call.
 */
package cn.dradavo.mapzone.config;

import android.content.Context;
import android.text.TextUtils;

import cn.dradavo.mapzone.project.FileUtils;
import cn.dradavo.mapzone.project.ServerConfig;

import com.mz_upgradeas.tools.DataConfigUpgrader;
import cn.dradavo.mapzone.project.ZipUtils;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 可根据实际需要，编写执行额外功能，只需要实现APPReleaseFilePostListener的postExecuteType 方法，然后方法会在复制成功后执行。
 * 内置处理了unZipFile（zip文件解压）和updateDataConfig（数据配置升级）。unZipFile的解压目标路径同zip文件目录。
 */
public class APPReleaseFileConfig extends APPConfigUtils {

	/**
	 * 文件配置种 版本号关键字
	 */
	private static final String KEY_VERSION = "version";
	/**
	 * 文件配置 执行类型关键字如unZipFile
	 */
	private static final String KEY_POST_EXECUTE_TYPE = "postexecutetype";

	/**
	 * 文件配置 文件列表关键字
	 */
	private static final String KEY_FILE_LIST = "filelist";

	/**
	 * 文件配置名称关键字
	 */
	private static final String KEY_FILE_NAME = "filename";

	/**
	 * 文件配置路径关键字
	 */
	private static final String KEY_FILE_PATH = "filepath";

	/**
	 * 文件配置类型关键字
	 */
	private static final String KEY_FILE_TYPE = "filetype";

	/**
	 * 默认配置文件名称
	 */
	private static final String APP_FILE_LIST = "app_filelist.conf";
	/**
	 * executePostEvent calls this for any execute type other than updateDataConfig and unZipFile;
	 * while it is null such types succeed without doing anything.
	 */
	public APPReleaseFilePostListener appReleaseFilePostListener;
	private String errorMessage = "程序启动时功能文件释放失败，错误原因：\n";

	public APPReleaseFileConfig(Context ctx) {
		this.context = ctx;
	}

	/**
	 * Format 1002 works like analysis1001, but for names ending in "zip" it also reads
	 * postexecutetype and runs executePostEvent after a successful copy; other entries ignore that
	 * key. Because obj.get throws on a missing key, a zip entry without postexecutetype fails the
	 * whole pass through the JSONException branch.
	 */
	private boolean analysis1002(String fileJson, String localVersionJson) {
		String fileName, filePath, version, postExecuteType;
		int fileType;
		try {
			Object jsonObjectList = null;
			JSONObject jsonObject = new JSONObject(fileJson);
			jsonObjectList = jsonObject.get(KEY_FILE_LIST);
			// A string in place of the array counts as failure, as does any other non-array value
			// checked below.
			if (jsonObjectList instanceof String) {
				return false;
			}

			JSONArray jsonArray = null;
			if (jsonObjectList instanceof JSONArray) {
				jsonArray = (JSONArray) jsonObjectList;
			}

			if (jsonArray == null) {
				return false;
			} else {
				int errorNumber = 0;
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject obj = (JSONObject) jsonArray.get(i);

					fileName = (String) obj.get(KEY_FILE_NAME);
					version = (String) obj.get(KEY_VERSION);
					// An entry missing from the saved list, or no saved list at all, gives "-1".
					// Both sides go through FileUtils.parseVersion, and the entry is copied only
					// when the saved value is strictly lower, so equal versions are skipped.
					String localVersion = getLocalVersionByName(fileName, localVersionJson);
					int version_int = FileUtils.parseVersion(version);
					int localVersion_int = FileUtils.parseVersion(localVersion);
					if (localVersion_int < version_int) {
						if (fileName.endsWith("zip")) {
							filePath = (String) obj.get(KEY_FILE_PATH);

							postExecuteType = (String) obj.get(KEY_POST_EXECUTE_TYPE);

							fileType = (int) obj.get(KEY_FILE_TYPE);
							if (copyFile(fileName, filePath, fileType) == false) {
								showDialog(errorMessage + APP_FILE_LIST + "中的" + fileName + "文件释放失败");
								errorNumber += 1;
							} else {
								// executePostEvent shows its own dialog on failure, so only the
								// count is kept here.
								if (executePostEvent(fileName, filePath, version, fileType, postExecuteType)) {

								} else {
									errorNumber += 1;
								}
							}
						} else {
							filePath = (String) obj.get(KEY_FILE_PATH);
							fileType = (int) obj.get(KEY_FILE_TYPE);

							if (copyFile(fileName, filePath, fileType)) {
							} else {
								showDialog(errorMessage + APP_FILE_LIST + "中的" + fileName + "文件释放失败");
								errorNumber += 1;
							}
						}
					}
				}
				if (errorNumber == 0) {
					return true;
				} else {
					return false;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			showDialog(errorMessage + APP_FILE_LIST + "文件解析失败");
			return false;
		}

	}

	/**
	 * The target is baseDir/filePath/fileName, with the filePath folders created first; an empty
	 * filePath puts the file straight into baseDir. For example "maps" and "a.zip" give
	 * baseDir/maps/a.zip. Type 0 copies one asset, type 1 copies an asset folder recursively, and
	 * any other type returns false, which fails the entry.
	 */
	private boolean copyFile(String fileName, String filePath, int fileType) {
		String fullPath = AppSettings.getInstance().getBaseDir();
		if (TextUtils.isEmpty(filePath) == false) {
			fullPath = fullPath + File.separator + filePath;
			File file = new File(fullPath);
			file.mkdirs();
		}
		fullPath = fullPath + File.separator + fileName;
		boolean result = false;
		switch (fileType) {
			case 0:
				result = FileUtils.copyAssetFile(this.context, fileName, fullPath);
				break;
			case 1:
				result = copyAssetsFilesToSdCard(fileName, fullPath);
				break;
			default:
				break;

		}
		return result;
	}

	/**
	 * Replaces the saved list at getFileListPath with the assets copy. releaseConfig calls it
	 * last, so the saved versions describe what has been released and the next run skips those
	 * entries.
	 */
	private void copyFileLitToSDCard() {

		final String saveFileName = getFileListPath();
		FileUtils.deleteFile(saveFileName);
		File file = new File(saveFileName);
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		FileUtils.copyAssetFile(this.context, APP_FILE_LIST, saveFileName);
	}

	/**
	 * Format 1001: each entry with a newer bundled version is copied through copyFile, with no
	 * follow-up step. A failed entry shows its own dialog and increments errorNumber while the
	 * loop goes on; any failure, or a JSON error such as a missing key, makes the result false.
	 */
	private boolean analysis1001(String fileJson, String localVersionJson) {

		String fileName, filePath, version;
		int fileType;
		try {
			Object jsonObjectList = null;

			JSONObject jsonObject = new JSONObject(fileJson);

			jsonObjectList = jsonObject.get(KEY_FILE_LIST);

			if (jsonObjectList instanceof String) {
				return false;
			}
			JSONArray jsonArray = null;
			if (jsonObjectList instanceof JSONArray) {
				jsonArray = (JSONArray) jsonObjectList;
			}

			if (jsonArray == null) {
				return false;
			} else {
				int errorNumber = 0;
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject obj = (JSONObject) jsonArray.get(i);

					fileName = (String) obj.get(KEY_FILE_NAME);
					version = (String) obj.get(KEY_VERSION);
					String localVersion = getLocalVersionByName(fileName, localVersionJson);
					int version_int = FileUtils.parseVersion(version);
					int localVersion_int = FileUtils.parseVersion(localVersion);
					if (localVersion_int < version_int) {

						filePath = (String) obj.get(KEY_FILE_PATH);

						fileType = (int) obj.get(KEY_FILE_TYPE);
						if (copyFile(fileName, filePath, fileType) == false) {
							showDialog(errorMessage + APP_FILE_LIST + "中的" + fileName + "文件释放失败");
							errorNumber += 1;
						}
					}

				}
				if (errorNumber == 0) {
					return true;
				} else {
					return false;
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			showDialog(errorMessage + APP_FILE_LIST + "文件解析失败");
			return false;
		}

	}

	/**
	 * Returns the version of the first saved entry whose filename equals name, or "-1" when the
	 * saved JSON is empty, lacks the name, or fails to parse (which also shows a dialog).
	 */
	private String getLocalVersionByName(String name, String fileJson) {
		String version = "-1";
		if (TextUtils.isEmpty(fileJson))
			return version;

		String fileName;
		try {
			JSONObject jsonObject = new JSONObject(fileJson);

			JSONArray jsonArray = jsonObject.getJSONArray(KEY_FILE_LIST);

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject obj = (JSONObject) jsonArray.get(i);

				fileName = (String) obj.get(KEY_FILE_NAME);
				if (fileName.equals(name)) {
					return (String) obj.get(KEY_VERSION);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			showDialog(errorMessage + "程序安装目录的" + APP_FILE_LIST + "文件解析失败");
		}

		return version;
	}

	/**
	 * Names with a dot are treated as files to copy, and names without one as folders to recurse
	 * into.
	 */
	private boolean isFileByName(String name) {
		if (name.contains(".")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Picks the parser for the list format version; an unknown version shows a dialog and returns
	 * false.
	 */
	private boolean releaseFile(int version, String fileJson, String localVersionJson) {
		boolean result = false;
		switch (version) {
			case 1001:
				result = analysis1001(fileJson, localVersionJson);
				break;
			case 1002:
				result = analysis1002(fileJson, localVersionJson);
				break;
			default:
				showDialog(errorMessage + "解析" + APP_FILE_LIST + "文件出错，没有对应" + version + "版本号的解析！");
				result = false;
				break;
		}

		return result;
	}

	/**
	 * Recursively copies the asset path src into the folder dis, creating dis first. Returns false
	 * when a folder cannot be listed (after showing a dialog) or a file cannot be copied.
	 */
	public boolean copyAssetsFilesToSdCard(String src, String dis) {
		String fileNames[];
		boolean result = true;
		try {
			File file = new File(dis); // 创建目录
			if (!file.exists()) {
				file.mkdirs();
			}

			fileNames = context.getAssets().list(src);
			// Every child is still handled after a failure, because result is combined with &=
			// instead of returning early.
			for (String fileName : fileNames) {

				String next_src = src + ServerConfig.PATH_SEPARATOR + fileName;
				String next_dis = dis + ServerConfig.PATH_SEPARATOR + fileName;

				if (isFileByName(fileName)) {
					result &= FileUtils.copyAssetFile(this.context, next_src, next_dis);
				} else {
					result &= copyAssetsFilesToSdCard(next_src, next_dis);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			showDialog(errorMessage + APP_FILE_LIST + "释放文件时，从assets中读取" + src + " 失败");
			result = false;
		}

		return result;
	}

	/**
	 * 文件复制成功后，按配置的执行类型执行后续操作
	 */
	public boolean executePostEvent(String fileName, String filePath, String version, int fileType,
			String executeType) {
		// An empty execute type needs no follow-up and counts as success. Both built-in types
		// expect the zip at baseDir/filePath/fileName, where copyFile wrote it.
		boolean result = true;
		if (TextUtils.isEmpty(executeType)) {
			return true;
		}

		if (executeType.equalsIgnoreCase("updateDataConfig")) {
			String baseDir = AppSettings.getInstance().getBaseDir();
			String filePathName = baseDir + File.separator + filePath + File.separator + fileName;
			File zipFile = new File(filePathName);
			if (zipFile.isFile()) {
			} else {
				showDialog(errorMessage + APP_FILE_LIST + "释放文件时，数据配置升级文件解压失败," + fileName
						+ "不是zip压缩包文件！");
				return false;
			}

			// updateDataConfig extracts into the fixed folder 数据更新 under baseDir, not beside the
			// zip.
			String descPath = baseDir + "/数据更新";

			try {
				// Entry names are decoded as GB18030 here, unlike the plain unzip used for
				// unZipFile. The zip is deleted only if extraction did not throw.
				ZipUtils.unzipWithCharset(zipFile, descPath, "GB18030");
				zipFile.delete();

				File descFile = new File(descPath);
				File upDatazipFile = null;
				if (descFile.isDirectory()) {
					// If several .zip files are in the folder, the last one returned by listFiles
					// is used, and listFiles gives no order guarantee.
					for (File descF : descFile.listFiles()) {
						if (descF.getName().endsWith(".zip")) {
							upDatazipFile = descF;
						}
					}
				}

				int returnResult = DataConfigUpgrader.upgrade(descPath,
						upDatazipFile.getPath(), true);

				// Only 0 counts as success; every other code, including the positive 1 and 2, is
				// described through getErrorMessageByUpdateDataConfig and fails the entry.
				if (returnResult == 0) {
					return result;
				} else {
					showDialog(errorMessage + APP_FILE_LIST + "释放文件时，数据配置升级文件解压失败," + fileName
							+ getErrorMessageByUpdateDataConfig(returnResult));
					result = false;
				}
			} catch (IOException e) {
				e.printStackTrace();
				showDialog(errorMessage + APP_FILE_LIST + "释放文件时，数据配置升级文件解压失败," + fileName);
				result = false;
			}

		} else if (executeType.equalsIgnoreCase("unZipFile")) {
			String zipPath = AppSettings.getInstance().getBaseDir();
			zipPath = zipPath + File.separator + filePath;

			File zipFile = new File(zipPath + File.separator + fileName);
			if (zipFile.isFile()) {
			} else {
				showDialog(errorMessage + APP_FILE_LIST + "释放文件时，" + fileName + "文件不存在！");
				return false;
			}
			try {
				// Extracts next to the zip in baseDir/filePath, then removes the archive once
				// extraction succeeds.
				ZipUtils.unzip(zipFile, zipPath);
				zipFile.delete();
			} catch (IOException e) {
				e.printStackTrace();
				showDialog(errorMessage + APP_FILE_LIST + "释放文件时，" + fileName + "解压失败");
				result = false;
			}

		} else {
			// Without a listener a custom type is skipped and result stays true.
			if (appReleaseFilePostListener != null) {
				result = appReleaseFilePostListener.postExecuteType(fileName, filePath, version, fileType,
						executeType);
			}
		}

		return result;
	}

	public APPReleaseFilePostListener getAppReleaseFilePostListener() {
		return appReleaseFilePostListener;
	}

	public String getFileListPath() {
		return getConfigPath() + "/" + APP_FILE_LIST;
	}

	/**
	 * An empty list text means there is nothing to release and returns true. A false result from
	 * releaseFile returns before copyFileLitToSDCard runs, so the old saved versions stay and the
	 * same entries are retried.
	 */
	public boolean releaseConfig() {
		RunLogger.log("APPReleaseFileConfig，执行释放文件的功能");
		String fileJson = getAssetsJson(APP_FILE_LIST);
		if (TextUtils.isEmpty(fileJson))
			return true;
		int version = this.getJsonVersion(fileJson);
		if (version == -1) {
			showDialog(errorMessage + "从assets中读取" + APP_FILE_LIST + "版本号失败");
			return false;
		}

		String localVersionJson = getLocalFileJson(getFileListPath());

		if (releaseFile(version, fileJson, localVersionJson) == false) {
			return false;
		}

		copyFileLitToSDCard();
		return true;
	}

	public void setAppReleaseFilePostListener(APPReleaseFilePostListener appReleaseFilePostListener) {
		this.appReleaseFilePostListener = appReleaseFilePostListener;
	}

	/**
	 * Returning false marks the entry as failed and makes releaseConfig return false.
	 */
	public interface APPReleaseFilePostListener {
		boolean postExecuteType(String fileName, String filePath, String version, int fileType, String executeType);
	}

	/**
	 * 根据updateDataConfig返回的错误编码，给出相应的描述信息
	 */
	public static String getErrorMessageByUpdateDataConfig(int returnType) {
		// Unlisted codes, 0 among them, leave the result null. Codes -5 and -8 share one text, as
		// do -11 and 1.
		String resultMessage = null;
		switch (returnType) {
			case -1: {
				resultMessage = "更新失败";
				break;
			}
			case -2: {
				resultMessage = "解析配置文件失败";
				break;
			}
			case -3: {
				resultMessage = "升级包格式不正确，找不到配置文件";
				break;
			}
			case -4: {
				resultMessage = "数据库升级包格式不正确，找不到配置文件";
				break;
			}
			case -5: {
				resultMessage = "拷贝或恢复本地文件失败";
				break;
			}
			case -6: {
				resultMessage = "数据库类型错误";
				break;
			}
			case -7: {
				resultMessage = "没有找到配置文件中的升级文件";
				break;
			}
			case -8: {
				resultMessage = "拷贝或恢复本地文件失败";
				break;
			}
			case -9: {
				resultMessage = "拷贝升级文件时失败";
				break;
			}
			case -10: {
				resultMessage = "数据库升级失败";
				break;
			}
			case -11: {
				resultMessage = "没有更新配置文件";
				break;
			}
			case -12: {
				resultMessage = "数据库解压失败";
				break;
			}
			case -13: {
				resultMessage = "解压升级包失败";
				break;
			}
			case 1: {
				resultMessage = "没有更新配置文件";
				break;
			}
			case 2: {
				resultMessage = "没有比数据版本高的更新包";
				break;
			}
			default: {
				break;
			}
		}
		return resultMessage;
	}
}
