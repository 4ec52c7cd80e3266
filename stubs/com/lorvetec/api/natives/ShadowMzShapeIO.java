/*
 * Stand-in for the native half of com.lorvetec.api.spatialdatabase.mzShapeIO (Robolectric shadow):
 * reads a shapefile (.shp points, polylines or polygons and the .dbf attributes) into a new layer
 * of a .zdb. Returns 0 on success, 1 when the shapefile is missing or unreadable, 2 when the layer
 * exists or can't be created. The callers hand the layer alias in the charset slot and the srid in
 * the geometry-type slot: a name that is no supported charset is taken as the alias (the .dbf is
 * then read as UTF-8), and a type code above 5 as the srid; the geometry type comes from the .shp.
 * The way back writes a layer of a .zdb (the query names it, with an optional "where" condition)
 * as a shapefile (.shp, .shx, a .dbf of text fields and the .prj of the layer's coordinate system
 * as ESRI WKT): 0 on success, 1 when the .zdb is missing, 2 when it has no such layer, 3 when the
 * files can't be written.
 */
package com.lorvetec.api.natives;

import com.lorvetec.api.spatialdatabase.mzShapeIO;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.io.WKBWriter;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(mzShapeIO.class)
public class ShadowMzShapeIO {

    private static String progress = "";

    @Implementation
    protected static int mzShapeIO_ShapeToZdb(String shapeFile, String zdbFile, String table, String charset,
                                              int geoType, int geoDim, String toProvider) {
        File shp = new File(shapeFile);
        String base = shapeFile.substring(0, shapeFile.length() - 4);
        File dbf = new File(base + ".dbf");
        if (!shp.isFile() || !dbf.isFile()) {
            return 1;
        }
        boolean isCharset = isCharset(charset);
        Charset cs = isCharset ? Charset.forName(charset) : Charset.forName("UTF-8");
        List<Geometry> shapes;
        List<ZdbNative.Field> fields = new ArrayList<>();
        List<Map<String, String>> records;
        int shapeType;
        try {
            ByteBuffer s = ByteBuffer.wrap(Files.readAllBytes(shp.toPath()));
            shapeType = s.order(ByteOrder.LITTLE_ENDIAN).getInt(32);
            shapes = readShapes(s);
            records = readDbf(ByteBuffer.wrap(Files.readAllBytes(dbf.toPath())), cs, fields);
        } catch (IOException | RuntimeException e) {
            progress = String.valueOf(e.getMessage());
            return 1;
        }
        int type = shapeType == 1 ? 1 : shapeType == 8 ? 2 : shapeType == 3 ? 3 : shapeType == 5 ? 5 : 0;
        ZdbNative.Database database = ZdbNative.open(zdbFile);
        try {
            ZdbNative.Dataset dataset = ZdbNative.createDataset(database, fields, table, type, geoDim,
                    geoType > 5 ? geoType : 0);
            if (dataset == null) {
                return 2;
            }
            if (charset != null && !isCharset) {
                database.db.execSQL("UPDATE FL_SYS_DATAREG SET S_TABLEALIASNAME=? WHERE S_TABLENAME=?", new Object[]{charset, table});
            }
            WKBWriter writer = new WKBWriter();
            database.db.beginTransaction();
            try {
                for (int i = 0; i < shapes.size(); i++) {
                    Geometry g = shapes.get(i);
                    ZdbNative.insert(dataset, i < records.size() ? records.get(i) : new LinkedHashMap<>(),
                            g == null ? null : writer.write(g));
                    progress = (i + 1) + "/" + shapes.size();
                }
                database.db.setTransactionSuccessful();
            } finally {
                database.db.endTransaction();
            }
            return 0;
        } finally {
            ZdbNative.close(database);
        }
    }

    private static boolean isCharset(String name) {
        try {
            return name != null && Charset.isSupported(name);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Implementation
    protected static String mzShapeIO_GetProgressInfo() {
        return progress;
    }

    private static List<Geometry> readShapes(ByteBuffer b) {
        GeometryFactory factory = new GeometryFactory();
        List<Geometry> shapes = new ArrayList<>();
        int fileLength = b.order(ByteOrder.BIG_ENDIAN).getInt(24) * 2;
        int pos = 100;
        while (pos + 8 <= fileLength) {
            int contentLength = b.order(ByteOrder.BIG_ENDIAN).getInt(pos + 4) * 2;
            b.order(ByteOrder.LITTLE_ENDIAN);
            int p = pos + 8;
            int type = b.getInt(p);
            Geometry g = null;
            if (type == 1) {
                g = factory.createPoint(new Coordinate(b.getDouble(p + 4), b.getDouble(p + 12)));
            } else if (type == 8) {
                int n = b.getInt(p + 36);
                Coordinate[] cs = new Coordinate[n];
                for (int i = 0; i < n; i++) {
                    cs[i] = new Coordinate(b.getDouble(p + 40 + 16 * i), b.getDouble(p + 48 + 16 * i));
                }
                g = factory.createMultiPointFromCoords(cs);
            } else if (type == 3 || type == 5) {
                int parts = b.getInt(p + 36);
                int points = b.getInt(p + 40);
                int xy = p + 44 + 4 * parts;
                List<Coordinate[]> lines = new ArrayList<>();
                for (int i = 0; i < parts; i++) {
                    int from = b.getInt(p + 44 + 4 * i);
                    int to = i + 1 < parts ? b.getInt(p + 48 + 4 * i) : points;
                    Coordinate[] cs = new Coordinate[to - from];
                    for (int k = from; k < to; k++) {
                        cs[k - from] = new Coordinate(b.getDouble(xy + 16 * k), b.getDouble(xy + 8 + 16 * k));
                    }
                    lines.add(cs);
                }
                if (type == 3) {
                    LineString[] ls = new LineString[lines.size()];
                    for (int i = 0; i < ls.length; i++) {
                        ls[i] = factory.createLineString(lines.get(i));
                    }
                    g = ls.length == 1 ? ls[0] : factory.createMultiLineString(ls);
                } else {
                    LinearRing shell = factory.createLinearRing(lines.get(0));
                    LinearRing[] holes = new LinearRing[lines.size() - 1];
                    for (int i = 1; i < lines.size(); i++) {
                        holes[i - 1] = factory.createLinearRing(lines.get(i));
                    }
                    Polygon polygon = factory.createPolygon(shell, holes);
                    g = polygon;
                }
            }
            shapes.add(g);
            pos += 8 + contentLength;
        }
        return shapes;
    }

    private static List<Map<String, String>> readDbf(ByteBuffer b, Charset cs, List<ZdbNative.Field> fields) {
        b.order(ByteOrder.LITTLE_ENDIAN);
        int count = b.getInt(4);
        int headerLength = b.getShort(8) & 0xffff;
        int recordLength = b.getShort(10) & 0xffff;
        List<int[]> sizes = new ArrayList<>();
        for (int p = 32; p + 32 <= headerLength && b.get(p) != 0x0d; p += 32) {
            byte[] name = new byte[11];
            b.position(p);
            b.get(name);
            int end = 0;
            while (end < 11 && name[end] != 0) {
                end++;
            }
            ZdbNative.Field f = new ZdbNative.Field();
            f.name = new String(name, 0, end, cs).trim();
            char type = (char) b.get(p + 11);
            f.length = b.get(p + 16) & 0xff;
            f.precision = b.get(p + 17) & 0xff;
            f.type = type == 'N' || type == 'F' ? (f.precision > 0 ? 7 : 4) : 10;
            fields.add(f);
            sizes.add(new int[]{f.length});
        }
        List<Map<String, String>> records = new ArrayList<>();
        for (int r = 0; r < count; r++) {
            int p = headerLength + r * recordLength + 1;
            Map<String, String> values = new LinkedHashMap<>();
            for (int i = 0; i < fields.size(); i++) {
                byte[] raw = new byte[sizes.get(i)[0]];
                b.position(p);
                b.get(raw);
                p += raw.length;
                values.put(fields.get(i).name, new String(raw, cs).trim());
            }
            records.add(values);
        }
        return records;
    }

    @Implementation
    protected static int mzShapeIO_ZdbToShape(String zdbFile, String shapeFile, String query, String inputEncoding,
                                              String charset, boolean outputQueryInfo) {
        if (!new File(zdbFile).isFile()) {
            return 1;
        }
        String[] parts = query.trim().split("(?i)\\s+where\\s+", 2);
        ZdbNative.Database database = ZdbNative.open(zdbFile);
        try {
            ZdbNative.Dataset dataset = ZdbNative.findDataset(database, parts[0]);
            if (dataset == null) {
                return 2;
            }
            List<ZdbNative.Row> rows = ZdbNative.query(dataset, parts.length > 1 ? parts[1] : null, null, 0);
            List<Geometry> shapes = new ArrayList<>();
            org.locationtech.jts.io.WKBReader reader = new org.locationtech.jts.io.WKBReader();
            for (ZdbNative.Row row : rows) {
                shapes.add(row.wkb == null ? null : reader.read(row.wkb));
            }
            String base = shapeFile.toLowerCase().endsWith(".shp") ? shapeFile.substring(0, shapeFile.length() - 4) : shapeFile;
            File folder = new File(base).getAbsoluteFile().getParentFile();
            if (folder != null) {
                folder.mkdirs();
            }
            writeShapes(base, shapes);
            writePrj(new File(base + ".prj"), app.geometry.crs.CoordinateSystem.fromSrid(dataset.srid));
            writeDbf(new File(base + ".dbf"), rows, isCharset(charset) ? Charset.forName(charset) : Charset.forName("UTF-8"));
            progress = rows.size() + "/" + rows.size();
            return 0;
        } catch (IOException | org.locationtech.jts.io.ParseException e) {
            progress = String.valueOf(e.getMessage());
            return 3;
        } finally {
            ZdbNative.close(database);
        }
    }

    /** The datums' ESRI names and spheroids: CGCS2000, WGS 84, Xian 80, Beijing 54. */
    private static final Object[][] DATUMS = {{4490, "China_2000", "CGCS2000\",6378137.0,298.257222101"},
            {4326, "WGS_1984", "WGS_1984\",6378137.0,298.257223563"}, {4610, "Xian_1980", "Xian_1980\",6378140.0,298.257"},
            {4214, "Beijing_1954", "Krasovsky_1940\",6378245.0,298.3"}};

    /** The system's WKT on one line: geographic, or Transverse Mercator from its proj4 parameters; none for others. */
    private static void writePrj(File file, app.geometry.crs.CoordinateSystem cs) throws IOException {
        if (cs == null || !cs.isGeographic() && !cs.getProj4().contains("+proj=tmerc")) {
            return;
        }
        Object[] datum = DATUMS[0];
        for (Object[] d : DATUMS) {
            if (d[0].equals(cs.getDatum())) datum = d;
        }
        String wkt = "GEOGCS[\"GCS_" + datum[1] + "\",DATUM[\"D_" + datum[1] + "\",SPHEROID[\"" + datum[2]
                + "]],PRIMEM[\"Greenwich\",0.0],UNIT[\"Degree\",0.0174532925199433]]";
        if (!cs.isGeographic()) {
            java.util.regex.Matcher x0 = java.util.regex.Pattern.compile("\\+x_0=(\\S+)").matcher(cs.getProj4());
            wkt = "PROJCS[\"" + cs.getName() + "\"," + wkt + ",PROJECTION[\"Transverse_Mercator\"],PARAMETER[\"false_easting\","
                    + (x0.find() ? x0.group(1) : "500000") + "],PARAMETER[\"false_northing\",0.0],PARAMETER[\"central_meridian\","
                    + cs.getCentralMeridian() + "],PARAMETER[\"scale_factor\",1.0],PARAMETER[\"latitude_of_origin\",0.0],UNIT[\"Meter\",1.0]]";
        }
        Files.write(file.toPath(), wkt.getBytes("UTF-8"));
    }

    /** The shape type of the first geometry: 1 point, 8 multipoint, 3 polyline, 5 polygon (0 none). */
    private static int shapeTypeOf(List<Geometry> shapes) {
        for (Geometry g : shapes) {
            if (g != null) {
                return g.getDimension() == 0 ? (g.getNumGeometries() > 1 ? 8 : 1) : g.getDimension() == 1 ? 3 : 5;
            }
        }
        return 0;
    }

    private static void writeShapes(String base, List<Geometry> shapes) throws IOException {
        int type = shapeTypeOf(shapes);
        List<byte[]> contents = new ArrayList<>();
        org.locationtech.jts.geom.Envelope all = new org.locationtech.jts.geom.Envelope();
        for (Geometry g : shapes) {
            contents.add(shapeContent(g, type));
            if (g != null) {
                all.expandToInclude(g.getEnvelopeInternal());
            }
        }
        int shpLength = 100;
        for (byte[] c : contents) {
            shpLength += 8 + c.length;
        }
        ByteBuffer shp = header(shpLength, type, all);
        ByteBuffer shx = header(100 + 8 * contents.size(), type, all);
        int offset = 100;
        for (int i = 0; i < contents.size(); i++) {
            byte[] c = contents.get(i);
            shp.order(ByteOrder.BIG_ENDIAN).putInt(i + 1).putInt(c.length / 2).put(c);
            shx.order(ByteOrder.BIG_ENDIAN).putInt(offset / 2).putInt(c.length / 2);
            offset += 8 + c.length;
        }
        Files.write(new File(base + ".shp").toPath(), shp.array());
        Files.write(new File(base + ".shx").toPath(), shx.array());
    }

    private static ByteBuffer header(int length, int type, org.locationtech.jts.geom.Envelope e) {
        ByteBuffer b = ByteBuffer.allocate(length);
        b.order(ByteOrder.BIG_ENDIAN).putInt(0, 9994).putInt(24, length / 2);
        b.order(ByteOrder.LITTLE_ENDIAN).putInt(28, 1000).putInt(32, type);
        if (!e.isNull()) {
            b.putDouble(36, e.getMinX()).putDouble(44, e.getMinY()).putDouble(52, e.getMaxX()).putDouble(60, e.getMaxY());
        }
        b.position(100);
        return b;
    }

    /** One record's content; polygons' outer rings clockwise and holes anticlockwise. */
    private static byte[] shapeContent(Geometry g, int type) {
        if (g == null || g.isEmpty()) {
            return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0).array();
        }
        if (type == 1) {
            Coordinate c = g.getCoordinate();
            return ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).putInt(1).putDouble(c.x).putDouble(c.y).array();
        }
        List<Coordinate[]> lines = new ArrayList<>();
        if (type == 8) {
            lines.add(g.getCoordinates());
        } else {
            for (int i = 0; i < g.getNumGeometries(); i++) {
                Geometry part = g.getGeometryN(i);
                if (part instanceof Polygon) {
                    Polygon polygon = (Polygon) part;
                    lines.add(oriented(polygon.getExteriorRing().getCoordinates(), false));
                    for (int k = 0; k < polygon.getNumInteriorRing(); k++) {
                        lines.add(oriented(polygon.getInteriorRingN(k).getCoordinates(), true));
                    }
                } else {
                    lines.add(part.getCoordinates());
                }
            }
        }
        int points = 0;
        for (Coordinate[] line : lines) {
            points += line.length;
        }
        int partCount = type == 8 ? 0 : lines.size();
        ByteBuffer b = ByteBuffer.allocate(44 + (type == 8 ? -4 : 4 * partCount) + 16 * points)
                .order(ByteOrder.LITTLE_ENDIAN);
        org.locationtech.jts.geom.Envelope e = g.getEnvelopeInternal();
        b.putInt(type).putDouble(e.getMinX()).putDouble(e.getMinY()).putDouble(e.getMaxX()).putDouble(e.getMaxY());
        if (type != 8) {
            b.putInt(partCount);
        }
        b.putInt(points);
        int start = 0;
        for (int i = 0; i < partCount; i++) {
            b.putInt(start);
            start += lines.get(i).length;
        }
        for (Coordinate[] line : lines) {
            for (Coordinate c : line) {
                b.putDouble(c.x).putDouble(c.y);
            }
        }
        return b.array();
    }

    private static Coordinate[] oriented(Coordinate[] ring, boolean anticlockwise) {
        if (org.locationtech.jts.algorithm.Orientation.isCCW(ring) != anticlockwise) {
            Coordinate[] reversed = ring.clone();
            java.util.Collections.reverse(java.util.Arrays.asList(reversed));
            return reversed;
        }
        return ring;
    }

    /** The rows' values as text fields, each as wide as its longest value (1 to 254 bytes). */
    private static void writeDbf(File file, List<ZdbNative.Row> rows, Charset cs) throws IOException {
        List<String> names = new ArrayList<>();
        for (ZdbNative.Row row : rows) {
            for (String name : row.values.keySet()) {
                if (!names.contains(name)) {
                    names.add(name);
                }
            }
        }
        int[] widths = new int[names.size()];
        for (int i = 0; i < names.size(); i++) {
            widths[i] = 1;
            for (ZdbNative.Row row : rows) {
                String v = row.values.get(names.get(i));
                widths[i] = Math.min(254, Math.max(widths[i], v == null ? 0 : v.getBytes(cs).length));
            }
        }
        int recordLength = 1;
        for (int w : widths) {
            recordLength += w;
        }
        int headerLength = 32 + 32 * names.size() + 1;
        ByteBuffer b = ByteBuffer.allocate(headerLength + recordLength * rows.size() + 1).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 3).put((byte) 126).put((byte) 1).put((byte) 1).putInt(rows.size())
                .putShort((short) headerLength).putShort((short) recordLength);
        b.position(32);
        for (int i = 0; i < names.size(); i++) {
            byte[] name = java.util.Arrays.copyOf(names.get(i).getBytes(cs), 11);
            name[10] = 0;
            b.put(name).put((byte) 'C').putInt(0).put((byte) widths[i]).put((byte) 0);
            b.position(b.position() + 14);
        }
        b.put((byte) 0x0d);
        for (ZdbNative.Row row : rows) {
            b.put((byte) ' ');
            for (int i = 0; i < names.size(); i++) {
                String v = row.values.get(names.get(i));
                byte[] raw = (v == null ? "" : v).getBytes(cs);
                byte[] cell = new byte[widths[i]];
                java.util.Arrays.fill(cell, (byte) ' ');
                System.arraycopy(raw, 0, cell, 0, Math.min(raw.length, cell.length));
                b.put(cell);
            }
        }
        b.put((byte) 0x1a);
        Files.write(file.toPath(), b.array());
    }
}
