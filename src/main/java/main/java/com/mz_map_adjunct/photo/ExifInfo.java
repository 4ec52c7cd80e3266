package main.java.com.mz_map_adjunct.photo;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * What a photo carries after its image bytes (and in its sidecar file while it waits in the
 * temporary folder): where and when it was taken, the MD5 of the original picture and the sensor
 * info (takePictureInfo). Layout: UTF-8 JSON, then a 2-byte big-endian length of the whole block,
 * then the two bytes "MZ"; the length is read 4 bytes before the end.
 */
public class ExifInfo {

    private static final byte[] MAGIC = {'M', 'Z'};

    private double longitude;
    private double latitude;
    private long time;
    private final String md5;
    private final String pictureInfo;

    public ExifInfo(Location location, String md5, String pictureInfo) {
        if (location != null) {
            longitude = location.getLongitude();
            latitude = location.getLatitude();
            time = location.getTime();
        }
        if (time == 0) {
            time = System.currentTimeMillis();
        }
        this.md5 = md5;
        this.pictureInfo = pictureInfo;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getMd5() {
        return md5;
    }

    public String getPictureInfo() {
        return pictureInfo;
    }

    public byte[] toBytes() {
        JSONObject json = new JSONObject();
        try {
            json.put("lon", longitude);
            json.put("lat", latitude);
            json.put("time", time);
            json.put("md5", md5 == null ? "" : md5);
            json.put("info", pictureInfo == null ? "" : pictureInfo);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        byte[] payload = json.toString().getBytes(StandardCharsets.UTF_8);
        byte[] bytes = Arrays.copyOf(payload, payload.length + 4);
        byte[] length = ByteUtil.shortToBytes((short) bytes.length);
        bytes[payload.length] = length[0];
        bytes[payload.length + 1] = length[1];
        bytes[payload.length + 2] = MAGIC[0];
        bytes[payload.length + 3] = MAGIC[1];
        return bytes;
    }

    /** The info of a block written by toBytes, null when the bytes are not one. */
    public static ExifInfo fromBytes(byte[] bytes) {
        if (bytes == null || bytes.length < 4 || bytes[bytes.length - 2] != MAGIC[0]
                || bytes[bytes.length - 1] != MAGIC[1]) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(new String(bytes, 0, bytes.length - 4, StandardCharsets.UTF_8));
            ExifInfo info = new ExifInfo(null, json.optString("md5"), json.optString("info"));
            info.longitude = json.optDouble("lon", 0);
            info.latitude = json.optDouble("lat", 0);
            info.time = json.optLong("time", info.time);
            return info;
        } catch (JSONException e) {
            return null;
        }
    }
}
