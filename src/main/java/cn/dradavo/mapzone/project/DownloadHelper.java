package cn.dradavo.mapzone.project;

import android.content.Context;

/**
 * A project's own download of its data, as the project list offers it.
 */
public interface DownloadHelper {
    void download(Context context);
}
