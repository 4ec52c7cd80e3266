/*
 * Forward cursor over query results: next yields features and close releases the cursor.
 */
package workspace.model;

import geo.mobile.map.sdk.core.data.geometry.Geometry2;

public interface Cursor2 {

    String getPosition();

    boolean isEnd();

    Feature next();

    void close();

    boolean hasNext();

    Geometry2 getGeometry();
}
