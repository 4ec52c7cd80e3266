/*
 * Holds one coordinate transformation parameter and writes it to, and reads it from, a JSON object
 * whose keys match the field names. The three shifts are kept twice, as dx, dy and dz and in
 * canshu. setData fills both from one array, while setDx, setDy and setDz change only the single
 * values and setCanshu changes only the array. equals and hashCode compare the JSON text, so two
 * beans match only when every field serializes the same.
 */
package cn.dradavo.mapzone.bean;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * A saved GNSS coordinate parameter: from which system to which (labels such as "54参数" and
 * "WGS84", and their srids), the transformation's name, its three shifts and the name the user
 * gave it. It is stored as JSON (toString) under its field name "source到target,name".
 */
public class GPSCoordinateParameterBean {
    private String sourceSrid = "";
    private String targetSrid = "";
    private String sourceCoordinateName = "";
    private String targetCoordinateName = "";
    private String type = "";
    private String gpsSettingName = "";
    private double dx;
    private double dy;
    private double dz;
    /**
     * Always three long: setCanshu pads or cuts to three, and the JSON reader writes at most three
     * entries.
     */
    private double[] canshu = new double[3];

    public GPSCoordinateParameterBean() {
    }

    /** Reads the JSON that toString wrote; what is missing stays empty or 0. */
    public GPSCoordinateParameterBean(String json) {
        try {
            // Invalid JSON throws here before any field is set, so the bean keeps its empty
            // strings and zeros.
            JSONObject object = new JSONObject(json);
            // optString gives an empty string for a missing key.
            sourceSrid = object.optString("sourceSrid");
            targetSrid = object.optString("targetSrid");
            sourceCoordinateName = object.optString("sourceCoordinateName");
            targetCoordinateName = object.optString("targetCoordinateName");
            type = object.optString("type");
            gpsSettingName = object.optString("gpsSettingName");
            dx = object.optDouble("dx", 0);
            dy = object.optDouble("dy", 0);
            dz = object.optDouble("dz", 0);
            JSONArray array = object.optJSONArray("canshu");
            // Entries past the third are ignored and missing ones stay 0; e.g. [1.5] gives {1.5,
            // 0, 0}.
            for (int i = 0; array != null && i < array.length() && i < 3; i++) {
                canshu[i] = array.optDouble(i, 0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setData(String sourceSrid, String targetSrid, String sourceName, String targetName, String type,
            double[] canshu, String settingName) {
        this.sourceSrid = sourceSrid;
        this.targetSrid = targetSrid;
        this.sourceCoordinateName = sourceName;
        this.targetCoordinateName = targetName;
        this.type = type;
        // setCanshu copies the array, so later changes to the caller's array do not reach this
        // bean.
        setCanshu(canshu);
        this.dx = canshu[0];
        this.dy = canshu[1];
        this.dz = canshu[2];
        this.gpsSettingName = settingName;
    }

    /** The settings key it is saved under: "source到target,name". */
    public String getFieldName() {
        // e.g. source 54参数, target WGS84 and name A give 54参数到WGS84,A.
        return sourceCoordinateName + "到" + targetCoordinateName + "," + gpsSettingName;
    }

    /** Whether it names a transformation, and so has parameters to show. */
    public boolean isPublicable() {
        return !TextUtils.isEmpty(type);
    }

    public String getSourceSrid() {
        return sourceSrid;
    }

    public String getTargetSrid() {
        return targetSrid;
    }

    public String getSourceCoordinateName() {
        return sourceCoordinateName;
    }

    public String getTargetCoordinateName() {
        return targetCoordinateName;
    }

    public String getType() {
        return type;
    }

    public String getGpsSettingName() {
        return gpsSettingName;
    }

    public double getDx() {
        return dx;
    }

    public void setDx(double dx) {
        this.dx = dx;
    }

    public double getDy() {
        return dy;
    }

    public void setDy(double dy) {
        this.dy = dy;
    }

    public double getDz() {
        return dz;
    }

    public void setDz(double dz) {
        this.dz = dz;
    }

    public void setCanshu(double[] canshu) {
        // Copies exactly three values: a shorter array is padded with 0 and a longer one is cut.
        this.canshu = Arrays.copyOf(canshu, 3);
    }

    @Override
    public String toString() {
        try {
            JSONObject object = new JSONObject();
            object.put("sourceSrid", sourceSrid);
            object.put("targetSrid", targetSrid);
            object.put("sourceCoordinateName", sourceCoordinateName);
            object.put("targetCoordinateName", targetCoordinateName);
            object.put("type", type);
            object.put("gpsSettingName", gpsSettingName);
            object.put("dx", dx);
            object.put("dy", dy);
            object.put("dz", dz);
            JSONArray array = new JSONArray();
            for (double value : canshu) {
                array.put(value);
            }
            object.put("canshu", array);
            return object.toString();
        } catch (JSONException e) {
            // JSONObject.put rejects NaN and infinite doubles, so such a shift makes the result
            // "{}".
            return "{}";
        }
    }

    @Override
    public boolean equals(Object other) {
        // Compares the serialized text, so a bean equals another only if every field, canshu
        // included, matches.
        return other instanceof GPSCoordinateParameterBean && toString().equals(other.toString());
    }

    @Override
    public int hashCode() {
        // Built from the same text as equals, so equal beans get the same hash.
        return toString().hashCode();
    }
}
