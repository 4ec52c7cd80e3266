package com.dradavo.update.grauscaleupdate;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.calvira.dradavo.common.AppSettings;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks the update server whether a newer version of the app is out for this user (the server may
 * release a version to some users first) and tells the caller on the main thread.
 * <p>
 * The check sends the installed versionCode and the user's fields (org_bh among them) to
 * {server}/update/{package}/check, which answers {"update", "versionCode", "versionName",
 * "description"} of the newest version released to that user.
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
                FormBody.Builder form = new FormBody.Builder().add("versionCode", String.valueOf(installed.versionCode));
                JSONObject user = new JSONObject(userInfo);
                for (Iterator<String> keys = user.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    form.add(key, user.getString(key));
                }
                JSONObject answer;
                try (Response response = new OkHttpClient().newCall(new Request.Builder()
                        .url(server + "/update/" + context.getPackageName() + "/check").post(form.build()).build()).execute()) {
                    answer = new JSONObject(response.body().string());
                }
                if (answer.optBoolean("update") && answer.optInt("versionCode") > installed.versionCode) {
                    hasUpdate = true;
                    versionName = answer.optString("versionName");
                    description = answer.optString("description") + download(context, answer, main);
                } else {
                    versionName = installed.versionName;
                    description = "已是最新版本";
                }
            } catch (IOException | JSONException | PackageManager.NameNotFoundException | IllegalArgumentException e) {
                hasUpdate = false;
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

    /** Fetches the offered package; "" when it went to the installer, else the reason, on a new line. */
    private static String download(Context context, JSONObject answer, Handler main) throws IOException, JSONException {
        File apk = new File(AppSettings.getInstance().getDownloadDir(), context.getPackageName() + "_" + answer.optString("versionName") + ".apk");
        apk.getParentFile().mkdirs();
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(answer.getString("url")).build()).execute()) {
            if (!response.isSuccessful()) {
                return "\n安装包下载失败";
            }
            Files.write(apk.toPath(), response.body().bytes());
        }
        String sha256;
        try {
            sha256 = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk.toPath()))));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        if (!sha256.equalsIgnoreCase(answer.optString("sha256"))) {
            apk.delete();
            return "\n安装包校验失败，未安装";
        }
        Intent install = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk), "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        main.post(() -> context.startActivity(install));
        return "";
    }
}
