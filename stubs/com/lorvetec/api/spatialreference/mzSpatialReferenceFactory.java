// Stand-in for the spatial library's spatial reference factory: finds the srid of a WKT
// coordinate system (as GDAL exports it) among the systems CoordinateSystem knows, by datum and,
// for a Transverse Mercator projection, central meridian and false easting.
package com.lorvetec.api.spatialreference;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.geometry.crs.CoordinateSystem;

public class mzSpatialReferenceFactory {

    /** srid ranges searched for a projected system: Xian 80, CGCS2000, Beijing 54 zones, WGS 84 UTM. */
    private static final int[][] PROJECTED = {{2327, 2442}, {4491, 4554}, {21413, 21473}, {32601, 32660}};

    private static int datumOf(String wkt) {
        Matcher m = Pattern.compile("DATUM\\[\"([^\"]*)\"").matcher(wkt);
        String datum = m.find() ? m.group(1).toUpperCase().replace(' ', '_') : "";
        if (datum.contains("2000")) {
            return CoordinateSystem.CGCS2000;
        }
        if (datum.contains("XIAN") || datum.contains("1980")) {
            return CoordinateSystem.XIAN80;
        }
        if (datum.contains("BEIJING") || datum.contains("1954")) {
            return CoordinateSystem.BEIJING54;
        }
        if (datum.contains("WGS") && datum.contains("84")) {
            return CoordinateSystem.WGS84;
        }
        return 0;
    }

    private static double parameter(String text, String pattern) {
        Matcher m = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(text);
        return m.find() ? Double.parseDouble(m.group(1)) : Double.NaN;
    }

    /** The srid of the system the WKT describes; 0 when it is none of the known ones. */
    public int getSridFromWkt(String wkt) {
        int datum = datumOf(wkt == null ? "" : wkt);
        if (datum == 0) {
            return 0;
        }
        if (wkt.startsWith("GEOGCS[")) {
            return datum;
        }
        if (!wkt.contains("Transverse_Mercator")) {
            return 0;
        }
        double meridian = parameter(wkt, "PARAMETER\\[\"central_meridian\",\\s*([-0-9.eE]+)");
        double easting = parameter(wkt, "PARAMETER\\[\"false_easting\",\\s*([-0-9.eE]+)");
        for (int[] range : PROJECTED) {
            for (int srid = range[0]; srid <= range[1]; srid++) {
                CoordinateSystem cs = CoordinateSystem.fromSrid(srid);
                if (cs != null && cs.getDatum() == datum && Math.abs(cs.getCentralMeridian() - meridian) < 1e-6
                        && Math.abs(parameter(cs.getProj4(), "\\+x_0=([-0-9.eE]+)") - easting) < 1e-3) {
                    return srid;
                }
            }
        }
        return 0;
    }
}
