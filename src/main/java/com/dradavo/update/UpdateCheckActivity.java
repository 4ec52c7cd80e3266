/*
 * Shows a waiting text, then replaces it with the check's result.
 */
package com.dradavo.update;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.dradavo.update.grauscaleupdate.GrayscaleUpdateManager;

/**
 * The settings' update check: asks GrayscaleUpdateManager and shows whether a newer version is out.
 */
public class UpdateCheckActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("检查更新");
        final TextView result = new TextView(this);
        result.setPadding(32, 32, 32, 32);
        result.setText("正在检查更新…");
        setContentView(result);
        // The manager posts the callback to the main looper, so calling setText here is fine. On
        // failure versionName is empty, so no current-version line is added.
        GrayscaleUpdateManager.getInstance().checkUpdate((hasUpdate, versionName, description) ->
                result.setText(hasUpdate ? "发现新版本 " + versionName + "\n" + description
                        : description + (versionName.isEmpty() ? "" : "\n当前版本 " + versionName)));
    }
}
