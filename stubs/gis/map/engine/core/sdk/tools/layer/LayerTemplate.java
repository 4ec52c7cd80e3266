// Stand-in for the map engine's new-layer description: name, alias, coordinate system, geometry
// kind and fields.
package gis.map.engine.core.sdk.tools.layer;

import java.util.ArrayList;
import java.util.List;

import app.geometry.crs.CoordinateSystem;
import com.draderio.core.data.table.FieldInfo;
import geo.mobile.map.sdk.core.data.geometry.GeometryType;

public class LayerTemplate {
    private final String name;
    private final String alias;
    private final CoordinateSystem coordinateSystem;
    private final GeometryType geometryType;
    private List<FieldInfo> fields = new ArrayList<>();

    public LayerTemplate(String name, String alias, CoordinateSystem cs, GeometryType geometryType) {
        this.name = name;
        this.alias = alias;
        this.coordinateSystem = cs;
        this.geometryType = geometryType;
    }

    public String getName() { return name; }
    public String getAlias() { return alias; }
    public CoordinateSystem getCoordinateSystem() { return coordinateSystem; }
    public GeometryType getGeometryType() { return geometryType; }
    public List<FieldInfo> getFields() { return fields; }
    public void setFields(List<FieldInfo> fields) { this.fields = fields; }
}
