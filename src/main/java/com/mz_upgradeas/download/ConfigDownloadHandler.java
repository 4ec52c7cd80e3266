package com.mz_upgradeas.download;

import android.content.Context;

import com.calvira.dradavo.common.AppSettings;
import com.mz_upgradeas.tools.DataConfigUpgrader;
import com.mz_upgradeas.upgrade.DataUpgrader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks the update server for a data configuration package of the product newer than the one the
 * project has, downloads it to the base folder's package folder and applies it.
 */
public class ConfigDownloadHandler {
    /** The AppSettings key of the update server's address. */
    public static final String KEY_UPDATE_URL = "update_server_url";
    private final String resourceId;
    private final String baseDir;

    public ConfigDownloadHandler(String resourceId, String baseDir, Context context) {
        this.resourceId = resourceId;
        this.baseDir = baseDir;
    }

    /** Runs the download and upgrade off the main thread. */
    public Thread start() {
        Thread thread = new Thread(this::run);
        thread.start();
        return thread;
    }

    private void run() {
        HttpUrl url = HttpUrl.parse(AppSettings.getInstance().getPreference(KEY_UPDATE_URL, "") + "/dataconfig");
        if (url == null) {
            return;
        }
        url = url.newBuilder().addQueryParameter("resourceId", resourceId)
                .addQueryParameter("version", String.valueOf(DataUpgrader.installedVersion(DataConfigUpgrader.projectDir()))).build();
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            // Any other answer than 200 means there is no newer package.
            if (response.code() != 200) {
                return;
            }
            File packageDir = new File(baseDir, DataUpgrader.PACKAGE_DIR);
            packageDir.mkdirs();
            File zip = new File(packageDir, resourceId + ".zip");
            Files.write(zip.toPath(), response.body().bytes());
            DataConfigUpgrader.upgrade(packageDir.getPath(), zip.getPath(), true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
