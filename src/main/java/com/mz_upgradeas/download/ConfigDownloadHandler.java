package com.mz_upgradeas.download;

import android.content.Context;

import com.calvira.dradavo.common.AppSettings;
import com.mz_upgradeas.tools.DataConfigUpgrader;
import com.mz_upgradeas.upgrade.DataUpgrader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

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
        String server = AppSettings.getInstance().getPreference(KEY_UPDATE_URL, "");
        if (server.isEmpty()) {
            return;
        }
        AppSettings settings = AppSettings.getInstance();
        String xmlPath = settings.getXmlPath();
        String configDir = xmlPath.isEmpty() ? settings.getConfigDir() : new File(xmlPath).getParent();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(server + "/dataconfig?resourceId="
                    + URLEncoder.encode(resourceId, "UTF-8") + "&version=" + DataUpgrader.installedVersion(configDir)).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                return;
            }
            File packageDir = new File(baseDir, DataUpgrader.PACKAGE_DIR);
            packageDir.mkdirs();
            File zip = new File(packageDir, resourceId + ".zip");
            try (InputStream in = connection.getInputStream()) {
                Files.copy(in, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                connection.disconnect();
            }
            DataConfigUpgrader.upgrade(packageDir.getPath(), zip.getPath(), true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
