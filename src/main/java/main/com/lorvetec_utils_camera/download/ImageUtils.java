package main.com.mapzone_utils_camera.download;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import main.com.mapzone_utils_camera.model.MediaItem;
import main.java.com.mz_map_adjunct.photo.CameraUtil;
import main.java.com.mz_map_adjunct.photo.ExifInfo;

/**
 * Helpers of the camera screens for pictures and media files.
 */
public class ImageUtils {

    /** The MD5 of the file's bytes in hex, empty when it can't be read. */
    public static String computeFileInfo(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return "";
        }
    }

    /**
     * Fills the item from its file: the time it was written, then where and when it was taken and
     * the info kept in its trailer, when it has one.
     */
    public static void readMediaInfo(MediaItem item) {
        item.setTime(new File(item.getPath()).lastModified());
        try {
            ExifInfo info = ExifInfo.fromBytes(CameraUtil.readAppendedInfo(item.getPath()));
            if (info == null) {
                return;
            }
            item.setLongitude(info.getLongitude());
            item.setLatitude(info.getLatitude());
            if (info.getTime() > 0) {
                item.setTime(info.getTime());
            }
            if (!TextUtils.isEmpty(info.getPictureInfo())) {
                item.setExtraInfo(CameraUtil.parseJsonToMap(info.getPictureInfo()));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
