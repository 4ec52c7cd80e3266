// Stand-in for the map engine's coordinate system: one srid, built as a proj4j CRS (geographic
// CGCS2000 / WGS84 / Xian 80 / Beijing 54, web mercator and their Gauss-Krüger 3 and 6 degree
// zones), with transforms between any two through proj4j.
package app.geometry.crs;

import app.geometry.GeoPoint;
import app.map.geometry.Envelope;
import app.map.geometry.projection.ZoneType;
import app.map.geometry.srs.GeometryCursor;
import geo.map.sdk.core.base.model.geometry.crs.TransformMethod;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;

import java.util.HashMap;
import java.util.Map;

public class CoordinateSystem {
    public static final int WGS84 = 4326;
    public static final int CGCS2000 = 4490;
    public static final int XIAN80 = 4610;
    public static final int BEIJING54 = 4214;
    public static final int WEB_MERCATOR = 3857;
    /** GCJ-02 has no proj4 definition; it is carried as WGS 84 lon/lat under its own code. */
    public static final int GCJ02 = 990001;

    private static final CRSFactory CRS_FACTORY = new CRSFactory();
    private static final Map<Integer, CoordinateSystem> CACHE = new HashMap<>();
    /** Datum shifts set by setTransformParams: key "from>to". */
    static final Map<String, double[]> PARAMS = new HashMap<>();
    private static CoordinateSystem current;

    private final int srid;
    private final String name;
    private final String proj4;
    private final boolean geographic;
    private final int datum;
    private final double centralMeridian;
    private CoordinateReferenceSystem crs;

    private CoordinateSystem(int srid, String name, String proj4, boolean geographic, int datum, double centralMeridian) {
        this.srid = srid;
        this.name = name;
        this.proj4 = proj4;
        this.geographic = geographic;
        this.datum = datum;
        this.centralMeridian = centralMeridian;
    }

    private static String ellps(int datum) {
        switch (datum) {
            case XIAN80:
                return "+a=6378140 +b=6356755.288157528";
            case BEIJING54:
                return "+ellps=krass";
            case WGS84:
                return "+ellps=WGS84";
            default:
                return "+ellps=GRS80";
        }
    }

    private static String datumName(int datum) {
        switch (datum) {
            case XIAN80: return "Xian 1980";
            case BEIJING54: return "Beijing 1954";
            case WGS84: return "WGS 84";
            default: return "CGCS2000";
        }
    }

    private static CoordinateSystem geographic(int srid, int datum) {
        return new CoordinateSystem(srid, datumName(datum), "+proj=longlat " + ellps(datum) + " +no_defs", true, datum, 0);
    }

    private static CoordinateSystem zoned(int srid, int datum, int width, int zone, boolean prefix) {
        double cm = width == 3 ? zone * 3 : zone * 6 - 3;
        double x0 = prefix ? zone * 1000000.0 + 500000 : 500000;
        String name = datumName(datum) + " / Gauss-Kruger " + (prefix ? "zone " + zone : "CM " + (int) cm + "E")
                + " (" + width + " degree)";
        return new CoordinateSystem(srid, name, "+proj=tmerc +lat_0=0 +lon_0=" + cm + " +k=1 +x_0=" + x0 + " +y_0=0 "
                + ellps(datum) + " +units=m +no_defs", false, datum, cm);
    }

    /** srid ranges of the Gauss-Krüger zones: {first srid, datum, width, first zone, prefix(1/0), count}. */
    private static final int[][] ZONES = {
            {4491, CGCS2000, 6, 13, 1, 11}, {4502, CGCS2000, 6, 13, 0, 11},
            {4513, CGCS2000, 3, 25, 1, 21}, {4534, CGCS2000, 3, 25, 0, 21},
            {2327, XIAN80, 6, 13, 1, 11}, {2338, XIAN80, 6, 13, 0, 11},
            {2349, XIAN80, 3, 25, 1, 21}, {2370, XIAN80, 3, 25, 0, 21},
            {21413, BEIJING54, 6, 13, 1, 11}, {21453, BEIJING54, 6, 13, 0, 11},
            {2401, BEIJING54, 3, 25, 1, 21}, {2422, BEIJING54, 3, 25, 0, 21},
            {32601, WGS84, 6, 1, 1, 60}};

    public static synchronized CoordinateSystem fromSrid(int srid) {
        CoordinateSystem cs = CACHE.get(srid);
        if (cs != null) return cs;
        switch (srid) {
            case WGS84:
            case CGCS2000:
            case XIAN80:
            case BEIJING54:
                cs = geographic(srid, srid);
                break;
            case GCJ02:
                cs = new CoordinateSystem(GCJ02, "GCJ-02", "+proj=longlat +ellps=WGS84 +no_defs", true, WGS84, 0);
                break;
            case WEB_MERCATOR:
                cs = new CoordinateSystem(srid, "WGS 84 / Pseudo-Mercator", "+proj=merc +a=6378137 +b=6378137 +lat_ts=0 "
                        + "+lon_0=0 +x_0=0 +y_0=0 +k=1 +units=m +nadgrids=@null +no_defs", false, WGS84, 0);
                break;
            default:
                for (int[] z : ZONES) {
                    if (srid >= z[0] && srid < z[0] + z[5]) {
                        if (z[1] == WGS84) {
                            int zone = srid - z[0] + 1;
                            cs = new CoordinateSystem(srid, "WGS 84 / UTM zone " + zone + "N", "+proj=utm +zone=" + zone
                                    + " +datum=WGS84 +units=m +no_defs", false, WGS84, zone * 6 - 183);
                        } else {
                            cs = zoned(srid, z[1], z[2], z[3] + srid - z[0], z[4] == 1);
                        }
                        break;
                    }
                }
        }
        if (cs == null) return null;
        CACHE.put(srid, cs);
        return cs;
    }

    public static CoordinateSystem fromCode(int code) {
        return fromSrid(code);
    }

    /** srid of the datum's zone; 0 when the zone lies outside the table. */
    private static int zoneSrid(int datum, int width, int zone, boolean prefix) {
        for (int[] z : ZONES) {
            if (z[1] == datum && z[2] == width && (z[4] == 1) == prefix && zone >= z[3] && zone < z[3] + z[5]) {
                return z[0] + zone - z[3];
            }
        }
        return 0;
    }

    private static CoordinateSystem createZone(int datum, ZoneType zoneType, int zone, boolean prefix) {
        int width = zoneType.getValue();
        if (datum == WGS84 && width == 3) datum = CGCS2000;
        int srid = zoneSrid(datum, width, zone, prefix);
        if (srid != 0) return fromSrid(srid);
        // Outside the table: an unregistered zone under a private code.
        int code = 900000 + datum % 1000 * 100 + zone + (prefix ? 0 : 5000) + width * 10000;
        synchronized (CoordinateSystem.class) {
            CoordinateSystem cs = CACHE.get(code);
            if (cs == null) {
                cs = zoned(code, datum, width, zone, prefix);
                CACHE.put(code, cs);
            }
            return cs;
        }
    }

    public static int zoneOf(double longitude, ZoneType zoneType) {
        return zoneType == ZoneType.ZoneType6 ? (int) Math.floor(longitude / 6) + 1 : (int) Math.round(longitude / 3);
    }

    /** The zone (three or six degree) around the longitude, on CGCS2000. */
    public static CoordinateSystem createZoned(double longitude, double y, ZoneType zoneType, boolean prefix) {
        return createZone(CGCS2000, zoneType, zoneOf(longitude, zoneType), prefix);
    }

    /** The zone around x (a longitude, or an easting of source's system), on the datum of source. */
    public static CoordinateSystem createProjected(CoordinateSystem source, double x, ZoneType zoneType, boolean prefix) {
        double lon = x;
        if (source != null && !source.isGeographic()) lon = source.centralMeridian;
        int datum = source == null ? CGCS2000 : source.datum;
        return createZone(datum, zoneType, zoneOf(lon, zoneType), prefix);
    }

    public static CoordinateSystem createZoneCrs(CoordinateSystem source, double x, ZoneType zoneType, boolean prefix) {
        return createProjected(source, x, zoneType, prefix);
    }

    public static CoordinateSystem createWgs84(ZoneType zoneType, int zone, boolean prefix) {
        return createZone(WGS84, zoneType, zone, prefix);
    }

    public static CoordinateSystem createCgcs2000(ZoneType zoneType, int zone, boolean prefix) {
        return createZone(CGCS2000, zoneType, zone, prefix);
    }

    public static CoordinateSystem createBeijing54(ZoneType zoneType, int zone, boolean prefix) {
        return createZone(BEIJING54, zoneType, zone, prefix);
    }

    public static CoordinateSystem createXian(ZoneType zoneType, int zone, boolean prefix) {
        return createZone(XIAN80, zoneType, zone, prefix);
    }

    public static CoordinateSystem getDefault() {
        return fromSrid(CGCS2000);
    }

    public static CoordinateSystem getDefaultSystem() {
        return getDefault();
    }

    public static CoordinateSystem getDefaultGeographic() {
        return getDefault();
    }

    public static CoordinateSystem getGeographic() {
        return getDefault();
    }

    public static CoordinateSystem getPrimary() {
        return getDefault();
    }

    public static CoordinateSystem getWgs84() {
        return fromSrid(WGS84);
    }

    public static CoordinateSystem getSecondary() {
        return getWgs84();
    }

    public static CoordinateSystem getGcj02() {
        return fromSrid(GCJ02);
    }

    /** The coordinate system of the open map (set by GeoMap); CGCS2000 before a map opens. */
    public static CoordinateSystem getCurrent() {
        return current != null ? current : getDefault();
    }

    public static void setCurrent(CoordinateSystem cs) {
        current = cs;
    }

    public static String getNameByCode(int code) {
        CoordinateSystem cs = fromSrid(code);
        return cs == null ? "" : cs.getName();
    }

    /** Zone width (3 or 6) of a Gauss-Krüger code, 0 otherwise. */
    public static Integer getBandName(int code) {
        for (int[] z : ZONES) {
            if (code >= z[0] && code < z[0] + z[5]) return z[2];
        }
        return 0;
    }

    public static void setTransformParams(CoordinateSystem from, CoordinateSystem to, TransformMethod method, double[] params) {
        if (from == null || to == null) return;
        PARAMS.put(from.datum + ">" + to.datum, params.clone());
    }

    public static void registerTransform(CoordinateSystem from, CoordinateSystem to, TransformMethod method, double[] params) {
        setTransformParams(from, to, method, params);
    }

    /** Longitude and latitude of a point in the current map system. */
    public static void projectToLonLat(double x, double y, double[] lonLat) {
        double[] p = {x, y};
        CoordinateSystem cs = getCurrent();
        if (!cs.isGeographic()) createTransform(cs, cs.getGeographicSystem()).transformPoint(p);
        lonLat[0] = p[0];
        lonLat[1] = p[1];
    }

    public static GeometryCursor createTransform(CoordinateSystem from, CoordinateSystem to) {
        return new GeometryCursor(from, to);
    }

    public static GeometryCursor getTransform(CoordinateSystem from, CoordinateSystem to) {
        return createTransform(from, to);
    }

    public static GeometryCursor getTransformation(CoordinateSystem from, CoordinateSystem to) {
        return createTransform(from, to);
    }

    /** Writes src, converted into dst's system, into dst. */
    public static void transform(GeoPoint src, GeoPoint dst) {
        double[] p = {src.getX(), src.getY()};
        createTransform(src.getCoordinateSystem(), dst.getCoordinateSystem()).transformPoint(p);
        dst.setXY(p[0], p[1]);
    }

    /** The envelope of env's four corners converted into to. */
    public static Envelope transform(CoordinateSystem from, CoordinateSystem to, Envelope env) {
        if (from == null || to == null || from.equals(to)) return env;
        GeometryCursor t = createTransform(from, to);
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        double[][] corners = {{env.getMinX(), env.getMinY()}, {env.getMinX(), env.getMaxY()},
                {env.getMaxX(), env.getMinY()}, {env.getMaxX(), env.getMaxY()}};
        for (double[] c : corners) {
            t.transformPoint(c);
            minX = Math.min(minX, c[0]);
            maxX = Math.max(maxX, c[0]);
            minY = Math.min(minY, c[1]);
            maxY = Math.max(maxY, c[1]);
        }
        return new Envelope(to, minX, maxX, minY, maxY);
    }

    /** The three-parameter shift set between the datums of from and to, or null. */
    public static double[] getShift(CoordinateSystem from, CoordinateSystem to) {
        return PARAMS.get(from.datum + ">" + to.datum);
    }

    public static CoordinateReferenceSystem crsOf(CoordinateSystem cs, String towgs84) {
        return cs.getCrs(towgs84);
    }

    synchronized CoordinateReferenceSystem getCrs(String towgs84) {
        if (towgs84 != null) return CRS_FACTORY.createFromParameters(name, proj4.replace("+no_defs", "+towgs84=" + towgs84 + " +no_defs"));
        if (crs == null) crs = CRS_FACTORY.createFromParameters(name, proj4);
        return crs;
    }

    public CoordinateSystem getGeographicCrs() {
        return getGeographicSystem();
    }

    public CoordinateSystem getGeographicSystem() {
        return geographic ? this : fromSrid(datum);
    }

    public int getSrid() {
        return srid;
    }

    public int getCode() {
        return srid;
    }

    public String getName() {
        return name;
    }

    public String getProj4() {
        return proj4;
    }

    /** A system with no definition to transform through: positions can't be shown in it. */
    public boolean isLocked() {
        return proj4 == null || proj4.isEmpty();
    }

    public int getDatum() {
        return datum;
    }

    public double getCentralMeridian() {
        return centralMeridian;
    }

    public boolean isProjected() {
        return !geographic;
    }

    public boolean isGeographic() {
        return geographic;
    }

    public int getId() {
        return srid;
    }

    public CoordinateSystem getReference() {
        return this;
    }

    public CoordinateSystem getNativeReference() {
        return this;
    }

    public CoordinateSystem getSpatialRef() {
        return this;
    }

    public CoordinateSystem getSpatialReference() {
        return this;
    }

    public double getMinX() {
        return geographic ? -180 : -2.0E7 + (srid == WEB_MERCATOR ? 0 : 0);
    }

    public double getMaxX() {
        return geographic ? 180 : 1.0E8;
    }

    public double getMinY() {
        return geographic ? -90 : -2.0E7;
    }

    public double getMaxY() {
        return geographic ? 90 : 2.0E7;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CoordinateSystem && ((CoordinateSystem) o).srid == srid;
    }

    @Override
    public int hashCode() {
        return srid;
    }

    @Override
    public String toString() {
        return srid + " " + name;
    }
}
