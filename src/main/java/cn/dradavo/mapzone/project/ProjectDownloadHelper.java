package cn.dradavo.mapzone.project;

import android.content.Context;

/**
 * A project's own update of its data and configuration, as the project's property page offers
 * it.
 */
public interface ProjectDownloadHelper {
    void startDownload(String dataPath, Context context);

    /** Fetches the configuration; the message the screens show. */
    String fetchConfig();
}
