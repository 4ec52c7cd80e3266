// Stand-in for the map engine's layer entry of a map document: a data layer of the project's
// .zdb, an image layer or a web tile layer, with its visibility.
package geo.map.sdk.core.base.model.project.node;

public class ProjectNode {
    public static final String TYPE_FEATURE = "feature";
    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_TILE = "tile";

    private final String type;
    private final String name;
    private String path;
    private boolean visible = true;

    public ProjectNode(String type, String name, String path) {
        this.type = type;
        this.name = name;
        this.path = path;
    }

    public String getType() { return type; }
    public String getName() { return name; }
    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean isImage() { return TYPE_IMAGE.equals(type); }
    public boolean isTile() { return TYPE_TILE.equals(type); }
    /** The file the layer reads, as the document names it (relative to the document or absolute). */
    public java.io.File getSource() { return new java.io.File(path); }

    /** A feature layer's scale range (0: no limit) and alpha (0-255), kept in the document. */
    private double zoomOutScale, zoomInScale;
    private int alpha = 255;
    public double getZoomOutScale() { return zoomOutScale; }
    public double getZoomInScale() { return zoomInScale; }
    public int getAlpha() { return alpha; }
    public void setLayerSettings(double zoomOutScale, double zoomInScale, int alpha) {
        this.zoomOutScale = zoomOutScale;
        this.zoomInScale = zoomInScale;
        this.alpha = alpha;
    }

    /** A web tile layer's key, URL template (empty: the base map address setting) and the table a point query names. */
    private String key = "", url = "", table = "";
    public String getKey() { return key; }
    public String getUrl() { return url; }
    public String getTable() { return table; }
    public void setTile(String key, String url, String table) {
        this.key = key;
        this.url = url;
        this.table = table;
    }
}
