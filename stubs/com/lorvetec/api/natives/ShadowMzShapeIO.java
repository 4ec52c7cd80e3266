/*
 * Stand-in for the native half of com.lorvetec.api.spatialdatabase.mzShapeIO (Robolectric shadow):
 * reads a shapefile (.shp points, polylines or polygons and the .dbf attributes) into a new layer
 * of a .zdb. Returns 0 on success, 1 when the shapefile is missing or unreadable, 2 when the layer
 * exists or can't be created. The callers hand the layer alias in the charset slot and the srid in
 * the geometry-type slot: a name that is no supported charset is taken as the alias (the .dbf is
 * then read as UTF-8), and a type code above 5 as the srid; the geometry type comes from the .shp.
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
}
