/*
 * Writes a minimal shapefile pair by hand and imports it into a new zdb with mzShapeIO. The writer
 * fills fixed byte offsets for the .shp geometry and the .dbf attributes. The test checks three
 * imports: the first succeeds, a repeat into the same layer is refused, and a missing source is
 * refused. It then reads the layer back through a workspace for its geometry type, SRID, extent
 * and area. Last, it reads the attributes through ConfigManager.
 */
package com.lorvetec.api.spatialdatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.QueryResult;

import geo.mobile.map.sdk.core.data.geometry.Geometry2;
import geo.mobile.map.sdk.core.data.geometry.GeometryType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import workspace.mapzone.WorkspaceImpl;
import workspace.model.Layer;
import workspace.model.Workspace;

@RunWith(RobolectricTestRunner.class)
public class mzShapeIOTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Two square polygons (sides 1 and 2) with NAME and CODE attributes. */
    public static void writeSquares(File base) throws IOException {
        // Each entry is the lower-left x, y and the side length of one square.
        double[][] squares = {{0, 0, 1}, {10, 10, 2}};
        // 100 header bytes plus, per square, an 8-byte record header and 128 bytes of content: 4
        // for the type, 32 for the bounding box, 12 for the part and point counts and the part
        // start, and 80 for five 16-byte points. That gives 372 bytes.
        ByteBuffer shp = ByteBuffer.allocate(100 + squares.length * (8 + 128)).order(ByteOrder.BIG_ENDIAN);
        // The length field counts 16-bit words, so 372 bytes are stored as 186.
        shp.putInt(0, 9994).putInt(24, shp.capacity() / 2);
        shp.order(ByteOrder.LITTLE_ENDIAN).putInt(28, 1000).putInt(32, 5);
        int p = 100;
        for (int i = 0; i < squares.length; i++) {
            double x = squares[i][0], y = squares[i][1], s = squares[i][2];
            // The record number is 1-based; the content length 64 is in 16-bit words, so it equals
            // the 128 content bytes.
            shp.order(ByteOrder.BIG_ENDIAN).putInt(p, i + 1).putInt(p + 4, 64);
            // One part of five points starting at index 0; the bounding box bytes at p+12 to p+43
            // are left zero.
            shp.order(ByteOrder.LITTLE_ENDIAN).putInt(p + 8, 5).putInt(p + 44, 1).putInt(p + 48, 5).putInt(p + 52, 0);
            // Five points, the last repeating the first, so the ring closes. For side 2 at (10,
            // 10), x reaches 12.
            double[] xy = {x, y, x, y + s, x + s, y + s, x + s, y, x, y};
            for (int k = 0; k < xy.length; k++) {
                shp.putDouble(p + 56 + 8 * k, xy[k]);
            }
            p += 8 + 128;
        }
        // 32 bytes for the file header, two 32-byte field descriptors, one terminator byte and two
        // 16-byte rows, plus one trailing byte.
        ByteBuffer dbf = ByteBuffer.allocate(32 + 64 + 1 + 2 * 16 + 1).order(ByteOrder.LITTLE_ENDIAN);
        // Holds 2 records, a header length of 97 (32 + 64 + 1) and a record length of 16 (1 flag
        // byte + 10 + 5).
        dbf.put(0, (byte) 3).putInt(4, 2).putShort(8, (short) 97).putShort(10, (short) 16);
        field(dbf, 32, "NAME", 'C', 10);
        field(dbf, 64, "CODE", 'N', 5);
        dbf.put(96, (byte) 0x0d);
        // Each row starts with a blank flag byte, then NAME padded to 10 characters and CODE as 5
        // digits.
        String[] rows = {" A         00001", " B         00002"};
        for (int i = 0; i < rows.length; i++) {
            byte[] r = rows[i].getBytes(StandardCharsets.US_ASCII);
            for (int k = 0; k < r.length; k++) {
                dbf.put(97 + 16 * i + k, r[k]);
            }
        }
        try (FileOutputStream out = new FileOutputStream(base + ".shp")) {
            out.write(shp.array());
        }
        try (FileOutputStream out = new FileOutputStream(base + ".dbf")) {
            out.write(dbf.array());
        }
    }

    /**
     * A field name takes the first 11 bytes of the descriptor; the type byte sits at offset 11 and
     * the length at offset 16.
     */
    private static void field(ByteBuffer dbf, int at, String name, char type, int length) {
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        for (int k = 0; k < n.length; k++) {
            dbf.put(at + k, n[k]);
        }
        dbf.put(at + 11, (byte) type).put(at + 16, (byte) length);
    }

    @Test
    public void shapefilePolygonsAndAttributesBecomeALayerOfTheZdb() throws Exception {
        File dir = folder.newFolder("p");
        writeSquares(new File(dir, "plots"));
        String zdb = dir + "/data.zdb";
        // 0 means success; the same call again fails because layer PLOTS already exists in the
        // zdb.
        assertEquals(0, mzShapeIO.shapeToZdb(dir + "/plots.shp", zdb, "PLOTS", "地块", 4490, 2, ""));
        assertNotEquals(0, mzShapeIO.shapeToZdb(dir + "/plots.shp", zdb, "PLOTS", "地块", 4490, 2, ""));
        // A missing source file also gives a non-zero code.
        assertNotEquals(0, mzShapeIO.shapeToZdb(dir + "/none.shp", zdb, "OTHER", "地块", 4490, 2, ""));

        Workspace workspace = new WorkspaceImpl();
        assertTrue(workspace.load(zdb));
        Layer layer = workspace.getLayerByName("PLOTS");
        assertEquals(GeometryType.GeometryTypePolygon, layer.getGeometryType());
        assertEquals(4490, layer.getSpatialRef().getSrid());
        // The second square spans x from 10 to 12.
        assertEquals(12.0, layer.getExtent().getMaxX(), 1e-9);
        // Feature "2" is the second square, side 2, so its area is 4.
        assertEquals(4.0, ((Geometry2) layer.loadFeatureGeometry("2")).toJts().getArea(), 1e-9);

        // The attribute table is reached only after ConfigManager is opened on the loaded
        // workspace's path and handle.
        ConfigManager.getInstance().open(RuntimeEnvironment.getApplication(), workspace.getPath(), workspace.getHandle());
        QueryResult rows = ConfigManager.getInstance().getTable("PLOTS").query("NAME,CODE", "");
        assertEquals("地块", ConfigManager.getInstance().getTable("PLOTS").getAliasName());
        // Row 1 is the second shapefile record, so NAME is B and CODE reads back as the integer 2.
        assertEquals("B", rows.getRecord(1).getValue("NAME"));
        assertEquals(2, rows.getRecord(1).getInt("CODE"));
    }
}
