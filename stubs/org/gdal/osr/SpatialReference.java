// Stand-in for org.gdal.osr.SpatialReference (GDAL's Java binding, native and not served here):
// holds the WKT read from a shapefile's .prj, turns the ESRI spellings of datum and projection
// names into the OGC ones, and gives the WKT back. Only the members the program calls.
package org.gdal.osr;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpatialReference {
    private static final Pattern DATUM = Pattern.compile("DATUM\\[\"D_([^\"]*)\"");
    private String mWkt = "";

    /** Reads WKT; 0 on success, 5 (OGRERR_CORRUPT_DATA) when it holds no coordinate system. */
    public int ImportFromWkt(String wkt) {
        String text = wkt == null ? "" : wkt.trim();
        if (!text.startsWith("GEOGCS[") && !text.startsWith("PROJCS[")) {
            mWkt = "";
            return 5;
        }
        mWkt = text;
        return 0;
    }

    public int MorphFromESRI() {
        Matcher m = DATUM.matcher(mWkt);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(out, Matcher.quoteReplacement("DATUM[\"" + m.group(1) + "\""));
        }
        m.appendTail(out);
        mWkt = out.toString().replace("PROJECTION[\"Gauss_Kruger\"]", "PROJECTION[\"Transverse_Mercator\"]");
        return 0;
    }

    public String ExportToWkt() {
        return mWkt;
    }
}
