/*
 * Deletes a file by path, returning true only when it existed and File.delete succeeded.
 */
package app.camera.media;

import android.os.Environment;

import java.io.File;

public class FileUtils {
    static {
        Environment.getExternalStorageDirectory();
    }

    public static boolean deleteFile(String guid) {
        File videoFile = new File(guid);
        if (videoFile.exists()) {
            return videoFile.delete();
        } else {
            return false;
        }
    }
}
