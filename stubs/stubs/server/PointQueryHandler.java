/*
 * addFeature parses each WKT into a JTS geometry and appends it, with a copy of its attributes, to
 * its table's list in insertion order. handle reads the JSON param, Base64-decodes tableName and
 * the optional filter, and answers from those lists. Field lists come from the first feature's
 * attribute names alone. A point query returns at most one feature: the first in insertion order
 * that covers the point. Both methods are synchronized on the handler, so additions and requests
 * never interleave.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the point query server under /pointquery/: it keeps polygons with attributes per
 * table. A request whose param holds "xy" answers {"message":"success","data":[feature]} with the
 * first polygon that holds the point and passes the Base64 filter ("FIELD = 'v'" or
 * "FIELD in ('a','b')"), its outline as a GeoJSON MultiPolygon in SHAPE; a request with only
 * tableName answers the table's fields (I_FIELDID, S_FIELDNAME, S_FIELDALIASNAME, S_CANSHOW,
 * S_DATATYPE).
 */
public final class PointQueryHandler implements StubServer.Handler {
    private static final class Feature {
        Geometry shape;
        Map<String, String> attributes;
    }

    private final Map<String, List<Feature>> tables = new LinkedHashMap<>();
    private final GeometryFactory factory = new GeometryFactory();

    /** A polygon (WKT) of table with its attribute values; the table's fields are the attributes' names. */
    public synchronized void addFeature(String table, String wkt, Map<String, String> attributes) throws ParseException {
        Feature feature = new Feature();
        feature.shape = new WKTReader(factory).read(wkt);
        feature.attributes = new LinkedHashMap<>(attributes);
        tables.computeIfAbsent(table, key -> new ArrayList<>()).add(feature);
    }

    @Override
    public synchronized void handle(Exchange ex) throws IOException {
        JsonObject param = JsonParser.parseString(ex.param("param")).getAsJsonObject();
        String table = decode(param.get("tableName").getAsString());
        List<Feature> features = tables.get(table);
        JsonObject reply = new JsonObject();
        if (features == null) {
            reply.addProperty("message", "没有表 " + table);
            ex.json(reply);
            return;
        }
        JsonArray data = new JsonArray();
        reply.addProperty("message", "success");
        reply.add("data", data);
        if (!param.has("xy")) {
            int id = 0;
            for (String name : features.get(0).attributes.keySet()) {
                JsonObject field = new JsonObject();
                field.addProperty("I_FIELDID", ++id);
                field.addProperty("S_FIELDNAME", name);
                field.addProperty("S_FIELDALIASNAME", name);
                field.addProperty("S_CANSHOW", "是");
                field.addProperty("S_DATATYPE", "TEXT");
                data.add(field);
            }
            ex.json(reply);
            return;
        }
        String[] xy = param.get("xy").getAsString().split(",");
        Geometry point = factory.createPoint(new Coordinate(Double.parseDouble(xy[0]), Double.parseDouble(xy[1])));
        String filter = param.has("filter") ? decode(param.get("filter").getAsString()) : "";
        for (Feature feature : features) {
            if (!feature.shape.covers(point) || !passes(filter, feature.attributes)) continue;
            JsonObject found = new JsonObject();
            for (Map.Entry<String, String> value : feature.attributes.entrySet()) found.addProperty(value.getKey(), value.getValue());
            found.addProperty("SHAPE", shape(feature.shape).toString());
            data.add(found);
            break;
        }
        ex.json(reply);
    }

    private static boolean passes(String filter, Map<String, String> attributes) {
        if (filter.isEmpty()) return true;
        Matcher m = Pattern.compile("\\s*(\\w+)\\s*(=|in)\\s*\\(?([^)]*)\\)?\\s*", Pattern.CASE_INSENSITIVE).matcher(filter);
        if (!m.matches()) return false;
        String value = attributes.get(m.group(1));
        for (String wanted : m.group(3).split(",")) {
            if (wanted.trim().replace("'", "").equals(value)) return true;
        }
        return false;
    }

    private static JsonObject shape(Geometry geometry) {
        JsonArray polygons = new JsonArray();
        for (int i = 0; i < geometry.getNumGeometries(); i++) {
            Polygon polygon = (Polygon) geometry.getGeometryN(i);
            JsonArray rings = new JsonArray();
            rings.add(ring(polygon.getExteriorRing().getCoordinates()));
            for (int h = 0; h < polygon.getNumInteriorRing(); h++) rings.add(ring(polygon.getInteriorRingN(h).getCoordinates()));
            polygons.add(rings);
        }
        JsonObject shape = new JsonObject();
        shape.addProperty("type", "MultiPolygon");
        shape.add("coordinates", polygons);
        return shape;
    }

    private static JsonArray ring(Coordinate[] coordinates) {
        JsonArray ring = new JsonArray();
        for (Coordinate c : coordinates) {
            JsonArray xy = new JsonArray();
            xy.add(c.x);
            xy.add(c.y);
            ring.add(xy);
        }
        return ring;
    }

    private static String decode(String base64) {
        return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
    }
}
