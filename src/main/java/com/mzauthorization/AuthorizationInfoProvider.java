package com.mzauthorization;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.calvira.dradavo.common.AppSettings;
import com.mzauthorization.device.MachineInfo;
import com.mzauthorization.info.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/**
 * This device's info and the one saved in the base folder's UID file (UUID_&lt;id&gt;.uid, the
 * info as JSON). The file is written once, on this device; a copy from another device does not
 * match the local info.
 */
public class AuthorizationInfoProvider {
    private final Context context;
    final String baseDir;

    public AuthorizationInfoProvider(Context context) {
        this(context, AppSettings.getInstance().getBaseDir());
    }

    AuthorizationInfoProvider(Context context, String baseDir) {
        this.context = context;
        this.baseDir = baseDir;
    }

    public MachineInfo getLocalMachineInfo() {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        JSONObject data = new JSONObject();
        try {
            data.put("androidId", androidId == null ? "" : androidId);
            data.put("manufacturer", Build.MANUFACTURER);
            data.put("brand", Build.BRAND);
            data.put("model", Build.MODEL);
            String source = androidId + "|" + Build.MANUFACTURER + "|" + Build.BRAND + "|" + Build.MODEL;
            data.put("id", UUID.nameUUIDFromBytes(source.getBytes(StandardCharsets.UTF_8))
                    .toString().replace("-", ""));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new MachineInfo(data);
    }

    /** The info in the UID file, empty when there is none or it can't be read. */
    public MachineInfo getSavedMachineInfo() {
        File file = findUidFile();
        if (file != null) {
            try {
                return new MachineInfo(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        return new MachineInfo(new JSONObject());
    }

    public DeviceInfo getLocalInfo() {
        return getLocalMachineInfo();
    }

    public DeviceInfo getSavedInfo() {
        return getSavedMachineInfo();
    }

    File findUidFile() {
        File[] files = new File(baseDir).listFiles((dir, name) -> name.endsWith(".uid"));
        return files == null || files.length == 0 ? null : files[0];
    }

    /** Writes this device's UID file unless the base folder holds one. */
    void ensureUidFile() throws IOException {
        if (findUidFile() != null) {
            return;
        }
        MachineInfo local = getLocalMachineInfo();
        File dir = new File(baseDir);
        dir.mkdirs();
        Files.write(new File(dir, "UUID_" + local.getId() + ".uid").toPath(),
                local.getData().toString().getBytes(StandardCharsets.UTF_8));
    }
}
