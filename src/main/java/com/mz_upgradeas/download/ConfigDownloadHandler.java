package com.mz_upgradeas.download;

import android.content.Context;

import com.calvira.dradavo.common.AppSettings;
import com.mz_upgradeas.tools.DataConfigUpgrader;
import com.mz_upgradeas.upgrade.DataUpgrader;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks the update server ({server}/update/config/{resourceId}/check?version=N, answering
 * {"update", "version", "url"}) for a data configuration package of the product newer than the
 * one the project has, downloads it to the base folder's package folder and applies it.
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
        HttpUrl url = HttpUrl.parse(AppSettings.getInstance().getPreference(KEY_UPDATE_URL, "") + "/update/config");
        if (url == null) {
            return;
        }
        url = url.newBuilder().addPathSegment(resourceId).addPathSegment("check")
                .addQueryParameter("version", String.valueOf(DataUpgrader.installedVersion(DataConfigUpgrader.projectDir()))).build();
        OkHttpClient client = new OkHttpClient();
        try (Response check = client.newCall(new Request.Builder().url(url).build()).execute()) {
            JSONObject answer = new JSONObject(check.body().string());
            if (!answer.optBoolean("update")) {
                return;
            }
            File packageDir = new File(baseDir, DataUpgrader.PACKAGE_DIR);
            packageDir.mkdirs();
            File zip = new File(packageDir, resourceId + ".zip");
            try (Response download = client.newCall(new Request.Builder().url(answer.getString("url")).build()).execute()) {
                if (!download.isSuccessful()) {
                    return;
                }
                Files.write(zip.toPath(), download.body().bytes());
            }
            DataConfigUpgrader.upgrade(packageDir.getPath(), zip.getPath(), true);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }
}
