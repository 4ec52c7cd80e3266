// Stand-in for the map engine's project template step: one layer (name, alias, geometry kind,
// fields) that a new project is created with, in the coordinate system the user chose.
package mz.gis.map.engine.core.project.create;

import android.content.Context;

import com.draderio.core.data.table.FieldInfo;
import com.draderio.core.data.table.FieldTypes;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.geometry.crs.CoordinateSystem;
import geo.mobile.map.sdk.core.data.geometry.GeometryType;
import gis.map.engine.core.sdk.tools.layer.LayerCreator;
import gis.map.engine.core.sdk.tools.layer.LayerTemplate;

public class ProjectStep {

    private final String name;
    private final String alias;
    private final GeometryType geometryType;
    private final List<FieldInfo> fields = new ArrayList<>();
    private CoordinateSystem coordinateSystem;

    /** A layer of a template: {"name", "alias", "geometryType": "Point"|"Polyline"|"Polygon", "fields": [...]}. */
    ProjectStep(JSONObject layer) {
        name = layer.optString("name");
        alias = layer.optString("alias", name);
        geometryType = GeometryType.valueOf("GeometryType" + layer.optString("geometryType", "Point"));
        JSONArray list = layer.optJSONArray("fields");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject f = list.optJSONObject(i);
            FieldInfo field = new FieldInfo(i, f.optString("name"), f.optString("alias", f.optString("name")), f.optInt("digits"));
            field.setDataType(FieldTypes.parse(f.optString("type", "TEXT")));
            field.length = f.optInt("length", field.length);
            fields.add(field);
        }
    }

    public void apply(CoordinateSystem coordinateSystem) {
        this.coordinateSystem = coordinateSystem;
    }

    /** Creates the layer in the project's database. */
    boolean run(Context context, String zdbPath) {
        LayerTemplate template = new LayerTemplate(name, alias, coordinateSystem, geometryType);
        template.setFields(fields);
        return LayerCreator.createLayer(context, template, zdbPath, null);
    }

    public String getAlias() {
        return alias;
    }
}
