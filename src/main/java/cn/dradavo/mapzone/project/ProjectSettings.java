package cn.dradavo.mapzone.project;

import android.content.Context;

/**
 * A project's own download of its data and configuration (MapzoneApplication.getAppSettings),
 * used by the project screens when no SettingsHelper is set.
 */
public interface ProjectSettings {
    void download(Context context);

    void startDownload(String dataPath, Context context);

    /** Fetches the configuration; the message the screens show. */
    String fetchConfig();
}
