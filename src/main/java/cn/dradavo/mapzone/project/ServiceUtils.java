package cn.dradavo.mapzone.project;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.view.DialogHelper;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.TableInfo;
import com.tornelor.MessageListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Checks of services and permissions, table names for display, and what the start is handed: a
 * login passed in by another app, an authorization code.
 */
public class ServiceUtils {
    /** The intent extra that carries an authorization code to the authorization screen. */
    public static final String KEY_AUTHORIZATION_CODE = "authorizationCode";

    /** A login handed over by the app that started this one (null when none). */
    public static String loginName;
    public static String loginPassword;

    private static final String[] MEDIA_PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo info : services) {
            if (info.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasPermission(String permission, Context context) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasCameraPermission(Activity activity) {
        return hasPermission(Manifest.permission.CAMERA, activity);
    }

    /** Camera and storage; when one is missing, asks for them (from an activity) and says false. */
    public static boolean hasPermissions(Context context) {
        for (String permission : MEDIA_PERMISSIONS) {
            if (!hasPermission(permission, context)) {
                if (context instanceof Activity) {
                    ((Activity) context).requestPermissions(MEDIA_PERMISSIONS, 112);
                }
                return false;
            }
        }
        return true;
    }

    /** A GPS service can start: location is permitted and the GPS is on. */
    public static boolean canStartService(Context context) {
        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION, context)) {
            return false;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /** As canStartService, telling the user when it cannot. */
    public static boolean checkService(Activity activity) {
        if (canStartService(activity)) {
            return true;
        }
        DialogHelper.showMessage(activity, "请允许定位并打开GPS");
        return false;
    }

    public static String getDisplayName(TableInfo table) {
        return table.getDisplayName();
    }

    public static String getTableTitle(TableInfo table) {
        return table.getTitle();
    }

    /** The alias of a table of the open project; "" when there is no such table. */
    public static String getTableAliasName(String tableName) {
        TableInfo table = ConfigManager.getInstance().getTableInfo(tableName);
        return table == null ? "" : table.getAliasName();
    }

    /** Days from the first yyyyMMdd date to the second (negative when the second is earlier). */
    public static long daysBetween(String from, String to) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.ROOT);
        try {
            long millis = format.parse(to).getTime() - format.parse(from).getTime();
            return TimeUnit.MILLISECONDS.toDays(millis);
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * After the authorization succeeded: a login handed over by the app that started this one
     * (StartActivity's extras) is used to log in, when no user is logged in yet.
     */
    public static void onAuthorized(Activity activity) {
        if (loginName == null || LoginSet.userLogin.isLogin()) {
            return;
        }
        LoginSet.userLogin.setUser(loginName);
        LoginSet.userLogin.setPwd(loginPassword);
        LoginSet.userLogin.getPublicKey(loginName, loginPassword, (code, message) -> {
            if (code == -1) {
                onLoginFailed(activity);
            }
        });
    }

    /** The stored login was refused: a handed-over login is not tried again, and the user is told. */
    public static void onLoginFailed(Context context) {
        loginName = null;
        loginPassword = null;
        Toast.makeText(context, "登录已失效，请重新登录", Toast.LENGTH_LONG).show();
    }

    /**
     * What a scanned QR code says: a project package's http(s) address is downloaded to the
     * download folder and unzipped into the data folder, and the project's folder goes to
     * listener.onComplete (a failed download to onError with its HTTP code or -1); a path of this
     * device goes to onComplete as it is; any other text to onMessage. The listener hears on the
     * main thread.
     */
    public static void handleScanResult(String text, Context context, MessageListener listener) {
        if (text == null || !(text.startsWith("http://") || text.startsWith("https://"))) {
            if (text != null && new File(text).exists()) {
                listener.onComplete(text, null);
            } else {
                listener.onMessage(text, null);
            }
            return;
        }
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            File zip = new File(AppSettings.getInstance().getDownloadDir(),
                    "scan_" + System.currentTimeMillis() + ".zip");
            try (Response response = new OkHttpClient().newCall(
                    new Request.Builder().url(text).build()).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    main.post(() -> listener.onError(response.code(), text, null));
                    return;
                }
                zip.getParentFile().mkdirs();
                try (InputStream in = response.body().byteStream();
                     OutputStream out = new FileOutputStream(zip)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                String projectDir = FileUtils.unzip(zip, AppSettings.getInstance().getDataDir());
                zip.delete();
                main.post(() -> listener.onComplete(projectDir, null));
            } catch (IOException e) {
                main.post(() -> listener.onError(-1, text, e));
            } catch (IllegalArgumentException e) {
                main.post(() -> listener.onError(-1, text, null));
            }
        }).start();
    }
}
