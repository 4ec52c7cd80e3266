package cn.dradavo.mapzone.project;

import android.app.Activity;

/**
 * A project's own data download and update (MapzoneApplication.getSettingsHelper); the project
 * screens fall back to the built-in download when there is none.
 */
public interface SettingsHelper {
    void download(Activity activity);

    void showDownload(Activity activity);

    void syncToDirectory(String directory, Activity activity);
}
