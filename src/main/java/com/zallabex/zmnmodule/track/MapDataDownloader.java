/*
 * Keeps one lazily created instance that downloads a project package from a server and then opens
 * it as the current map project. download rejects an empty organization code, stores the context
 * and a per-project file prefix, builds the request body and project identifier, and passes them
 * to the transfer object. The transfer callback later reads that stored context and prefix, so
 * download must run before any success callback arrives. On success it closes a loaded project,
 * deletes an older project file that shares the prefix, opens the new file and notifies the
 * listener.
 */
package com.zallabex.zmnmodule.track;

import android.content.Context;
import android.text.TextUtils;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.project.FileUtils;
import cn.dradavo.mapzone.project.ProjectOpener2;

import com.draderio.core.data.table.ConfigManager;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.view.DialogHelper;
import com.zallabex.zmnmodule.sos.TimeStamper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MapDataDownloader {

    /**
     * Receives the final outcome of a download: onComplete gets the description split off the
     * success path (empty when there is none), and onError gets the transfer's message unchanged.
     */
    public interface DownloadListener2 {
        void onError(String desc, Object param);
        void onComplete(String desc, Object param);

    }

    private DownloadListener2 listener;
    private Context context;
    private app.transfer.DataTransferDialog downloader;
    /**
     * "xhlayer_" plus the project identifier; it is the name sent with the download and also the
     * match used to find the older file to delete.
     */
    private String prefix;

    public void setListener(DownloadListener2 listener) {
        this.listener = listener;
    }

    private static MapDataDownloader instance;

    /**
     * The first call also runs init, which builds the transfer object with the shared callback and
     * the base directory.
     */
    public static MapDataDownloader getInstance() {
        if (instance == null) {
            instance = new MapDataDownloader();
            instance.init();
        }
        return instance;
    }

    private void init() {
        downloader = new app.transfer.DataTransferDialog(callback, AppSettings.getInstance().getBaseDir());
    }

    /**
     * 下载
     *
     * @param ip 服务器地址
     */
    public void download(Context context, String dwcode, String usercode, String orgcode, String zqcode, String ip,
                         String projectIdentifier) {

        // Returns before context and prefix are replaced, so an empty orgcode leaves any earlier
        // download state as it was.
        if (TextUtils.isEmpty(orgcode)) {
            DialogHelper.showMessage(context, "获取组织机构错误，导致无法下载数据，请重新登录。");
            return;
        }

        this.context = context;
        this.prefix = "xhlayer_" + projectIdentifier;
        Map<String, Object> body = new HashMap<>();
        body.put("dwcode", dwcode);
        body.put("usercode", usercode);
        body.put("orgcode", orgcode);
        // A missing zqcode is sent as "0".
        if (TextUtils.isEmpty(zqcode)) {
            zqcode = "0";
        }
        body.put("zqcode", zqcode);
        // 项目标识只取机构编号前4位
        String orgPrefix = !TextUtils.isEmpty(orgcode) && orgcode.length() > 4 ? orgcode.substring(0,4) : orgcode;

        // The identifier is the app id string, "_" and at most the first four characters of
        // orgcode; for example, "43012345" gives "<id>_4301", and a code of four characters or
        // fewer is used whole.
        String identifier = context.getResources().getString(R.string.mapzone_id) + "_" + orgPrefix;

        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "开始下载数据" +
                "ip:" + ip + " 工程名称:" + prefix + " 项目标识:" + identifier + " 项目参数：" + "dwcode:"
                + dwcode + "  usercode:" + usercode + "  orgcode:" + orgcode + "  zqcode:" + zqcode);
        downloader.downloadData(prefix, ip, identifier, body, context);
    }

    private app.transfer.TransferCallback callback = new app.transfer.TransferCallback() {
        @Override
        public void onProgress(int progress, String description, Object param) {
        }

        @Override
        public void onSuccess(String path, Object param) {
            // 回调开始加载数据
            String desc = "";
            // The success path may carry a description before "%%": "done%%/data/p.zdb" gives desc
            // "done" and path "/data/p.zdb"; a path without "%%" leaves desc empty.
            if (path.contains("%%")) {
                String[] arr = path.split("%%");
                desc = arr[0];
                path = arr[1];
            }

            File file = new File(path);
            // If the file does not exist, nothing is opened and the listener is not called.
            if (file.exists()) {
                String result = file.getAbsolutePath();

                RunLogger.log("打开工程");
                // A loaded project is prepared for switching before any files are deleted.
                if (ConfigManager.getInstance().isProjectLoaded()) {
                    ProjectOpener2.prepareSwitch(context, MapzoneApplication.getInstance().getMapControl());
                }

                // 删除原来旧的工程
                File sdRootDirFile = new File(AppSettings.getInstance().getDataDir());
                File[] files = sdRootDirFile.listFiles();
                // Deletes the first entry whose name starts with the prefix but differs from the
                // new file's name, then stops scanning.
                for (File f : files) {
                    if (f.getName().startsWith(prefix) && !f.getName().equals(file.getName())) {
                        FileUtils.deleteFile(f.getAbsolutePath());
                        break;
                    }
                }

                // The new project opens only after the cleanup, and the listener is told
                // afterwards.
                ProjectOpener2.openMapFile(context, result);

                if (listener != null) {
                    listener.onComplete(desc, param);
                }
            }
        }

        @Override
        public void onError(String msg, Object param) {
            if (listener != null) {
                listener.onError(msg, param);
            }
        }
    };
}
