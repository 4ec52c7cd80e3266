package main.com.mapzone_utils_camera;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import main.java.com.mz_map_adjunct.photo.CameraUtil;
import main.java.com.mz_map_adjunct.photo.ExifInfo;

/**
 * A file the camera writes a picture or video to; where and when it was taken come from the info
 * block appended to it.
 */
public class MediaFile extends File {

    public MediaFile(String path) {
        super(path);
    }

    public Uri getUri() {
        return Uri.fromFile(this);
    }

    /** Longitude and latitude of the info block, 0 and 0 without one. */
    public double[] getCoordinates() {
        ExifInfo info = readInfo();
        return info == null ? new double[] {0, 0} : new double[] {info.getLongitude(), info.getLatitude()};
    }

    /** When it was taken (else last written), as yyyyMMddHHmmss. */
    public String getTime() {
        ExifInfo info = readInfo();
        long time = info != null && info.getTime() > 0 ? info.getTime() : lastModified();
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date(time));
    }

    private ExifInfo readInfo() {
        try {
            return ExifInfo.fromBytes(CameraUtil.readAppendedInfo(getPath()));
        } catch (IOException e) {
            return null;
        }
    }
}
