/*
 * Prunes the app's log folder and reports app and device details to the server once per app
 * version per phone number. uploadAppLog starts a background thread that deletes the oldest files
 * beyond 20, trims the folder to a byte limit, then compares a stored version marker with the
 * current version code. It calls uploadAppInfo when no marker exists or the two differ.
 * uploadAppInfo gathers ids from resources, preferences, the user session and getDeviceId, and on
 * success writes the marker that stops repeat uploads. uploadErrorLog hands off to
 * ErrorLogUploader on the caller's thread.
 */
package com.zallabex.zmnmodule.sos;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.error.upload.ErrorLogUploader;
import com.mzauthorization.DeviceIdentifier;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.bean.XhUser;
import com.zallabex.zmnmodule.login2.UserSession;
import com.zallabex.zmnmodule.track.ServiceLocator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LogUploader {

    /**
     * Static and mutable: whatever value is set before uploadAppInfo runs is the one sent with the
     * request.
     */
    public static String serverKey = "";

    /**
     * 获取设备码
     */
    private String getDeviceId(Context context) {

        DeviceIdentifier m = new DeviceIdentifier(context);
        m.load();
        String deviceId = m.getDeviceId();
        if (deviceId == null || TextUtils.isEmpty(deviceId)) {
            // When the primary id is null or empty, the id from the device info is used instead.
            deviceId = m.getDeviceInfo().getId();
        }

        // 避免出现deviceId太短的问题,保证长度至少20
        int minLength = 20;
        // Ids shorter than 20 characters are right-padded with 'x', so a 12-character id gets
        // eight x's. Null or empty ids, and ids of 20 or more characters, pass through unchanged.
        if (!TextUtils.isEmpty(deviceId) && deviceId.length() < minLength) {
            int minusLength = minLength - deviceId.length();
            StringBuffer sbf = new StringBuffer();
            sbf.append(deviceId);
            for (int i = 0; i < minusLength; i++) {
                sbf.append("x");
            }
            deviceId = sbf.toString();
        }
        return deviceId;
    }

    private boolean uploadAppInfo(Context context) {
        RunLogger.log("上传信息：uploaAppInfo");
        String token = UserSession.getInstance().getToken();
        RunLogger.log("上传信息：uploaAppInfo");
        String XH_MAPZONE_ID = context.getString(R.string.mapzone_id);
        String secondaryIotMapzoneId = context.getString(R.string.secondary_mapzone_id);
        SharedPreferences xhPreferences = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        RunLogger.log("上传信息：xhPreferences");
        String mobilePhone = xhPreferences.getString("last_login_phone", "");
        RunLogger.log("上传信息：uploaAppInfo"+mobilePhone);
        XhUser user = UserSession.getInstance().getUser();
        RunLogger.log("上传信息：xhUser");
        String deviceId = getDeviceId(context);
        RunLogger.log("上传信息：deviceId->"+deviceId);
        // The session user is dereferenced directly, so this expects someone to be logged in.
        boolean isSucc = ServiceLocator.getInstance().getCache().uploadAppInfo(XH_MAPZONE_ID, secondaryIotMapzoneId, user.getUser_id(),
                mobilePhone, user.getReal_name(), deviceId, android.os.Build.MODEL, android.os.Build.BRAND, "", android.os.Build.VERSION.RELEASE, Build.VERSION.SDK_INT + "",
                context.getResources().getString(R.string.app_version_code), serverKey, token);
        if (isSucc) {
            // 记录已上传的版本号
            AppSettings.getInstance().setString(context.getString(R.string.app_name) + "版本" + mobilePhone, context.getResources().getString(R.string.app_version_code));
        }
        return isSucc;
    }

    public void uploadAppLog(final Context context) {
        Log.e("fileName", "uploadAppLog");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // Logs live in a fixed subfolder under the app's base folder.
                    String filePath = AppSettings.getInstance().getBaseDir() + "/日志";
                    File files = new File(filePath);
                    if (files.exists() && files.isDirectory()) {
                        // listFiles also returns subfolders, so they count toward the limit of 20.
                        List<File> fileList = new ArrayList<File>(Arrays.asList(files.listFiles()));
                        if (fileList.size() > 20) {
                            // Sorts oldest first by lastModified. The comparator never returns 0,
                            // so files with equal times have no fixed order.
                            Collections.sort(fileList, new Comparator<File>() {
                                @Override
                                public int compare(File o1, File o2) {
                                    return o1.lastModified() > o2.lastModified() ? 1 : -1;
                                }
                            });

                            // 只保留最新的20个文件
                            ArrayList<File> tmplist = new ArrayList<File>();
                            // With 25 entries this loop collects indices 0 to 4, the five oldest,
                            // leaving the newest 20.
                            for (int i = 0; i < fileList.size() - 20; i++) {
                                tmplist.add(fileList.get(i));
                            }

                            for (File file : tmplist) {
                                file.delete();
                            }

                        }
                        File fp = new File(filePath);
                        // 日志目录总大小不超过 maxLogBytes KB
                        trimLogDirectory(fp, filePath, Constants.maxLogBytes * 1024);
                    }
                    SharedPreferences xhPreferences = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
                    RunLogger.log("上传信息：xhPreferences");
                    String mobilePhone = xhPreferences.getString("last_login_phone", "");
                    // An empty marker means no info upload has yet succeeded for this phone number
                    // and app name.
                    String name版本 = AppSettings.getInstance().getPreference(context.getString(R.string.app_name) + "版本" + mobilePhone, "");
                    RunLogger.log("上传信息："+name版本);
                    if (TextUtils.isEmpty(name版本)) {
                        RunLogger.log("上传信息：TextUtils.isEmpty(name版本)");
                        uploadAppInfo(context);
                    } else {
                        String versionCode = context.getResources().getString(R.string.app_version_code);
                        RunLogger.log("上传信息："+versionCode);
                        // An empty version code skips the upload even when a marker exists.
                        if (!TextUtils.isEmpty(versionCode)) {
                            if (!name版本.equals(versionCode)) {
                                uploadAppInfo(context);
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Any failure is printed and the thread ends; no retry is scheduled.
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * @param file     文件或文件夹
     * @param path     文件夹的路径
     * @param maxBytes 最大字节数，超过这个就需要删除靠前的文件
     */
    private void trimLogDirectory(File file, String path, int maxBytes) {
        // Only a folder is trimmed; a plain file passed in returns at once.
        if (file.isDirectory()) {
            long totalBytes = 0;
            File[] files = file.listFiles();
            for (File f : files) {
                if (f.isDirectory()) {
                    // Subfolders are deleted rather than sized, so only plain files add to
                    // totalBytes.
                    f.delete();
                } else {
                    totalBytes += f.length();
                }
            }
            // Nothing is deleted while the total stays within the limit.
            if (totalBytes <= maxBytes) {
                return;
            }
            List<File> fileList = new ArrayList<File>(Arrays.asList(files));
            Collections.sort(fileList, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    return o1.lastModified() > o2.lastModified() ? 1 : -1;
                }
            });
            // Deletes oldest first until the running total drops to the limit. For example, 40 MB
            // of logs against a 30 MB limit loses its oldest files until at most 30 MB remain.
            for (File f : fileList) {
                if (totalBytes > maxBytes) {
                    totalBytes -= f.length();
                    f.delete();
                } else {
                    return;
                }
            }
        }
    }


    /**
     * 上传日志
     *
     * @param context
     */
    public boolean uploadErrorLog(Context context) {
        try {
            ErrorLogUploader errorLogUploader = new ErrorLogUploader();
            // Runs synchronously on the caller's thread, and any exception is turned into a false
            // result.
            return errorLogUploader.uploadLogs(context);
        } catch (Exception eee) {
            eee.printStackTrace();
        }
        return false;
    }

}
