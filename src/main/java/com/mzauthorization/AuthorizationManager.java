package com.mzauthorization;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.Toast;

import com.calvira.dradavo.common.AppSettings;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import cn.dradavo.mapzone.R;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Checks the licence file (.lic) in the base folder against this device, the product, the dates
 * and the local clock, and asks the licence server for activations.
 * <p>
 * A .lic file holds productId, uid, startDate, endDate (yyyyMMdd), licenseType (1 permanent,
 * 2 limited in time), subModuleId and sign: the licence maker's SHA256withRSA signature of the
 * other fields, checked with the public key of R.string.licence_public_key.
 * <p>
 * Statuses: 1 valid, 0 not matching (other device or product, bad signature, unreadable), -1
 * expired, -2 local time turned back, -3 local time file changed, -4 UID file not of this device.
 */
public class AuthorizationManager {
    /** The AppSettings key of the licence server's activation address. */
    public static final String KEY_SERVER_URL = "authorization_server_url";
    private static final String CLOCK_FILE = ".authtime";
    private static AuthorizationManager instance;

    private final List<AuthCallback> authCallbacks = new ArrayList<>();
    private final List<AuthorizeCallback> authorizeCallbacks = new ArrayList<>();
    private final List<AuthorizationListener> listeners = new ArrayList<>();
    private AuthorizationInfoProvider provider;
    private LicenseInfo license;
    private boolean checked;
    private long clockTime;

    public static synchronized AuthorizationManager getInstance() {
        if (instance == null) {
            instance = new AuthorizationManager();
        }
        return instance;
    }

    /** Told the end of each verification. */
    public void addAuthCallback(AuthCallback callback) {
        authCallbacks.add(callback);
    }

    /** Told the end of each activation. */
    public void addAuthorizeCallback(AuthorizeCallback callback) {
        authorizeCallbacks.add(callback);
    }

    public void registerListener(AuthorizationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** The provider of the last check, null before any. */
    public AuthorizationInfoProvider getInfoProvider() {
        return provider;
    }

    public AuthorizationInfoProvider getInfoStore() {
        if (provider == null) {
            provider = new AuthorizationInfoProvider(AppSettings.getInstance().getContext());
        }
        return provider;
    }

    public AuthorizationInfoProvider getMachineInfoStore() {
        return getInfoStore();
    }

    /** The licence as last checked, null when the base folder holds no licence file. */
    public LicenseInfo getLicenseInfo() {
        if (!checked) {
            check(AppSettings.getInstance().getContext(), AppSettings.getInstance().getBaseDir());
        }
        return license;
    }

    public AuthorizationFile getAuthorizationFile() {
        return getLicenseInfo();
    }

    public AuthorizationData getAuthorizationInfo() {
        return getLicenseInfo();
    }

    /** The sub-module of a valid licence, else null. */
    public SubModuleRecord getSubModuleRecord() {
        LicenseInfo info = getLicenseInfo();
        if (info == null || info.status <= 0 || info.subModuleId == null || info.subModuleId.isEmpty()) {
            return null;
        }
        return new SubModuleRecord(info.subModuleId);
    }

    /** Checks the licence of baseDir and tells the AuthCallbacks and listeners. */
    public void verifyAuthorization(Context context, String baseDir) {
        LicenseInfo info = check(context, baseDir);
        for (AuthCallback callback : new ArrayList<>(authCallbacks)) {
            tell(callback, info);
        }
        for (AuthorizationListener listener : new ArrayList<>(listeners)) {
            listener.onAuthorizationChecked(info);
        }
    }

    /**
     * Sends the request to the licence server off the main thread. A licence that the server
     * gives is saved and checked like any other; the server's answer is shown, and the
     * AuthorizeCallbacks and listeners are told on the main thread.
     */
    public void activate(Context context, AuthorizationRequest request) {
        final Context app = context.getApplicationContext();
        final String url = AppSettings.getInstance().getPreference(KEY_SERVER_URL, "");
        final String baseDir = request.uidFile.getParent();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String message;
            try {
                JSONObject answer = post(url, request.toForm());
                if (answer.optInt("code", -1) == 0 && answer.has("license")) {
                    String uid = request.uidFile.getName().replace("UUID_", "").replace(".uid", "");
                    Files.write(new File(baseDir, uid + ".lic").toPath(),
                            answer.getString("license").getBytes(StandardCharsets.UTF_8));
                    message = "激活成功";
                } else {
                    message = "激活失败:" + answer.optString("msg");
                }
            } catch (IOException | JSONException | IllegalArgumentException e) {
                message = "激活失败:无法连接授权服务器";
            }
            final String shown = message;
            main.post(() -> {
                Toast.makeText(app, shown, Toast.LENGTH_LONG).show();
                LicenseInfo info = check(app, baseDir);
                for (AuthorizeCallback callback : new ArrayList<>(authorizeCallbacks)) {
                    tell(callback, info);
                }
                long expiration = info == null ? 0 : parseDate(info.endDate);
                for (AuthorizationListener listener : new ArrayList<>(listeners)) {
                    listener.onAuthorizationUpdated(info, expiration);
                }
            });
        }).start();
    }

    private void tell(AuthCallback callback, LicenseInfo info) {
        if (info != null && info.status > 0) {
            callback.onSucceeded(info);
        } else {
            callback.onFailed(info, clockTime);
        }
    }

    private static JSONObject post(String url, FormBody form) throws IOException, JSONException {
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).post(form).build()).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    /** Reads the licence of baseDir; null when there is no .lic file. */
    synchronized LicenseInfo check(Context context, String baseDir) {
        checked = true;
        provider = new AuthorizationInfoProvider(context, baseDir);
        license = null;
        try {
            provider.ensureUidFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        File[] licenceFiles = new File(baseDir).listFiles((dir, name) -> name.endsWith(".lic"));
        if (licenceFiles == null || licenceFiles.length == 0) {
            return null;
        }
        LicenseInfo info = new LicenseInfo();
        info.currentTime = System.currentTimeMillis();
        Properties fields = new Properties();
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(licenceFiles[0]), StandardCharsets.UTF_8)) {
            fields.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        info.productId = fields.getProperty("productId", "");
        info.uid = fields.getProperty("uid", "");
        info.startDate = fields.getProperty("startDate", "");
        info.endDate = fields.getProperty("endDate", "");
        info.subModuleId = fields.getProperty("subModuleId", "");
        try {
            info.licenseType = Integer.parseInt(fields.getProperty("licenseType", "0"));
        } catch (NumberFormatException e) {
            info.licenseType = 0;
        }
        info.status = status(context, baseDir, info, fields.getProperty("sign", ""));
        license = info;
        return info;
    }

    private int status(Context context, String baseDir, LicenseInfo info, String sign) {
        String deviceId = provider.getLocalMachineInfo().getId();
        if (!deviceId.equals(provider.getSavedMachineInfo().getId())) {
            return -4;
        }
        int clock = checkClock(new File(baseDir, CLOCK_FILE), deviceId, info.currentTime);
        if (clock < 0) {
            return clock;
        }
        if (!context.getString(R.string.mapzone_id).equals(info.productId) || !deviceId.equals(info.uid)) {
            return 0;
        }
        long start = parseDate(info.startDate);
        long end = parseDate(info.endDate);
        if (start == 0 || end == 0) {
            return 0;
        }
        // The end date is valid through its whole day.
        if (info.licenseType != 1 && (info.currentTime < start || info.currentTime >= end + 24L * 3600 * 1000)) {
            return -1;
        }
        String signed = info.productId + "|" + info.uid + "|" + info.startDate + "|" + info.endDate
                + "|" + info.licenseType + "|" + info.subModuleId;
        return isSigned(context.getString(R.string.licence_public_key), signed, sign) ? 1 : 0;
    }

    /**
     * The clock file holds the latest time a check saw and its digest with the device id: a
     * changed file gives -3, a time before it -2, else the time is kept and 0 returned.
     */
    private int checkClock(File file, String deviceId, long now) {
        clockTime = now;
        if (file.exists()) {
            try {
                String[] lines = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\n");
                long saved = Long.parseLong(lines[0].trim());
                if (lines.length < 2 || !digest(saved, deviceId).equals(lines[1].trim())) {
                    return -3;
                }
                if (now < saved) {
                    clockTime = saved;
                    return -2;
                }
            } catch (IOException | NumberFormatException e) {
                return -3;
            }
        }
        try {
            Files.write(file.toPath(), (now + "\n" + digest(now, deviceId)).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    private static String digest(long time, String deviceId) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((time + "|" + deviceId).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isSigned(String publicKey, String text, String sign) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            verifier.update(text.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(sign, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    /** yyyyMMdd to milliseconds, 0 when it is no such date. */
    private static long parseDate(String date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        format.setLenient(false);
        try {
            Date parsed = format.parse(date);
            return parsed == null ? 0 : parsed.getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
