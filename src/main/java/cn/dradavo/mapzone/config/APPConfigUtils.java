package cn.dradavo.mapzone.config;

import android.content.Context;

import cn.dradavo.mapzone.project.FileUtils;

import com.calvira.dradavo.view.DialogHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * What the start's configuration steps share: reading a JSON configuration from the assets or
 * from the configuration folder, its "version" (the format of the file), and the error dialog.
 */
public class APPConfigUtils {
    protected Context context;

    protected void showDialog(String message) {
        DialogHelper.showMessage(context, message);
    }

    public String getConfigPath() {
        return FileUtils.getConfigPath();
    }

    /** The asset's text; "" when there is no such asset. */
    public String getAssetsJson(String name) {
        try (InputStream in = context.getAssets().open(name)) {
            return readAll(in);
        } catch (IOException e) {
            return "";
        }
    }

    /** The file's text; "" when there is no such file. */
    public String getLocalFileJson(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return "";
        }
        try (InputStream in = new FileInputStream(file)) {
            return readAll(in);
        } catch (IOException e) {
            return "";
        }
    }

    /** The configuration as the configuration folder holds it (as written back), else as bundled. */
    public String getAPPConfigJson(String name) {
        String local = getLocalFileJson(getConfigPath() + File.separator + name);
        return local.isEmpty() ? getAssetsJson(name) : local;
    }

    /** The "version" of the JSON text; -1 when it has none or is not JSON. */
    public int getJsonVersion(String json) {
        try {
            return FileUtils.parseVersion(new JSONObject(json).getString("version"));
        } catch (JSONException e) {
            return -1;
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
