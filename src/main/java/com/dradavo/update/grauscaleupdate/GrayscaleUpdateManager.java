package com.dradavo.update.grauscaleupdate;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.calvira.dradavo.common.AppSettings;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Asks the update server whether a newer version of the app is out for this user (the server may
 * release a version to some users first) and tells the caller on the main thread.
 * <p>
 * The server answers {"versionCode", "versionName", "description"} of the newest version for the
 * user; it is newer when its versionCode is above the installed one.
 */
public class GrayscaleUpdateManager {
    /** The AppSettings key of the update server's address. */
    public static final String KEY_UPDATE_URL = "update_server_url";
    private static GrayscaleUpdateManager instance;
    private String userInfo = "{}";

    public interface UpdateCallback {
        /** versionName and description are the newer version's when hasUpdate, else the reason. */
        void onChecked(boolean hasUpdate, String versionName, String description);
    }

    public static synchronized GrayscaleUpdateManager getInstance() {
        if (instance == null) {
            instance = new GrayscaleUpdateManager();
        }
        return instance;
    }

    /** The user's details as JSON, sent with each check. */
    public void setUserInfo(String userInfo) {
        this.userInfo = userInfo;
    }

    /** Checks off the main thread; a null callback is told nothing. */
    public void checkUpdate(final UpdateCallback callback) {
        final Context context = AppSettings.getInstance().getContext();
        final String server = AppSettings.getInstance().getPreference(KEY_UPDATE_URL, "");
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            boolean hasUpdate = false;
            String versionName;
            String description;
            try {
                PackageInfo installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                JSONObject answer = post(server + "/app/checkUpdate", "packageName="
                        + URLEncoder.encode(context.getPackageName(), "UTF-8") + "&versionCode=" + installed.versionCode
                        + "&userInfo=" + URLEncoder.encode(userInfo, "UTF-8"));
                if (answer.optInt("versionCode", 0) > installed.versionCode) {
                    hasUpdate = true;
                    versionName = answer.optString("versionName");
                    description = answer.optString("description");
                } else {
                    versionName = installed.versionName;
                    description = "已是最新版本";
                }
            } catch (IOException | JSONException | PackageManager.NameNotFoundException e) {
                versionName = "";
                description = "检查更新失败";
            }
            if (callback != null) {
                final boolean found = hasUpdate;
                final String name = versionName;
                final String text = description;
                main.post(() -> callback.onChecked(found, name, text));
            }
        }).start();
    }

    private static JSONObject post(String url, String form) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            return new JSONObject(body.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}
