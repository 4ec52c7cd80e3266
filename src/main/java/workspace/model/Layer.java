/*
 * Layer contract covering names, geometry type, fields, coordinate system, extent, owning
 * workspace and envelope queries that return a Cursor2; it also extends FeatureEditor.
 */
package workspace.model;

import com.draderio.core.data.table.FeatureEditor;

import app.map.geometry.Envelope;
import geo.mobile.map.sdk.core.data.geometry.GeometryType;
import app.geometry.crs.CoordinateSystem;
import app.map.render.CancelToken;

public interface Layer extends FeatureEditor {

    String getName();

    String getTableName();

    GeometryType getGeometryType();

    FieldList getFieldList();

    CoordinateSystem getSpatialRef();

    Envelope getExtent();

    Workspace getWorkspace();

    Cursor2 query(QueryRequest query, CancelToken token);

}
