// Stand-in for the map engine's layer entry of a map document: a data layer of the project's
// .zdb, an image layer or a web tile layer, with its visibility and a feature layer's symbols (its
// renderer's field and each entry's symbol, as <symbol> elements of the layer's element).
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

    /** The feature layer's symbols; null when the document keeps none. */
    private app.map.renderer.SymbolRenderer renderer;
    public app.map.renderer.SymbolRenderer getRenderer() { return renderer; }
    public void setRenderer(app.map.renderer.SymbolRenderer renderer) { this.renderer = renderer; }

    /** Writes the renderer's field and symbols into the layer's element. */
    public void writeRenderer(org.w3c.dom.Element layer) {
        if (renderer == null) return;
        layer.setAttribute("renderField", renderer.getField());
        for (app.map.renderer.RenderItem item : renderer.getRenderItems()) {
            app.map.symbol.Symbol s = item.getSymbol();
            org.w3c.dom.Element e = layer.getOwnerDocument().createElement("symbol");
            e.setAttribute("value", item.getValue());
            e.setAttribute("color", String.valueOf(s.getColor()));
            e.setAttribute("alpha", String.valueOf(s.getAlpha()));
            if (s instanceof app.map.symbol.fill.FillSymbol) {
                app.map.symbol.fill.FillSymbol f = (app.map.symbol.fill.FillSymbol) s;
                e.setAttribute("kind", "fill");
                e.setAttribute("width", String.valueOf(f.getOutlineWidth()));
                e.setAttribute("lineColor", String.valueOf(f.getOutlineColor()));
                e.setAttribute("fill", String.valueOf(f.isFilled()));
            } else if (s instanceof app.map.symbol.marker.MarkerSymbol) {
                app.map.symbol.marker.MarkerSymbol m = (app.map.symbol.marker.MarkerSymbol) s;
                e.setAttribute("kind", "marker");
                e.setAttribute("shape", m.getType());
                e.setAttribute("width", String.valueOf(m.getSize()));
                e.setAttribute("lineColor", String.valueOf(m.getOutlineColor()));
                if (m.getSvgName() != null) e.setAttribute("svg", m.getSvgName());
            } else if (s instanceof app.map.symbol.line.LineSymbol) {
                app.map.symbol.line.LineSymbol l = (app.map.symbol.line.LineSymbol) s;
                e.setAttribute("kind", "line");
                e.setAttribute("width", String.valueOf(l.getWidth()));
                e.setAttribute("outlineWidth", String.valueOf(l.getOutlineWidth()));
                e.setAttribute("lineColor", String.valueOf(l.getOutlineColor()));
            }
            layer.appendChild(e);
        }
    }

    /** Reads the renderer that writeRenderer kept in the layer's element (none when it holds no symbol). */
    public void readRenderer(org.w3c.dom.Element layer) {
        org.w3c.dom.NodeList symbols = layer.getElementsByTagName("symbol");
        renderer = symbols.getLength() == 0 ? null : new app.map.renderer.SymbolRenderer(layer.getAttribute("renderField"));
        for (int i = 0; i < symbols.getLength(); i++) {
            org.w3c.dom.Element e = (org.w3c.dom.Element) symbols.item(i);
            float width = Float.parseFloat(e.getAttribute("width"));
            int color = Integer.parseInt(e.getAttribute("color"));
            int lineColor = Integer.parseInt(e.getAttribute("lineColor"));
            app.map.symbol.Symbol s;
            if ("fill".equals(e.getAttribute("kind"))) {
                s = new app.map.symbol.fill.SimplePolygonSymbol(width, lineColor, Boolean.parseBoolean(e.getAttribute("fill")), color);
            } else if ("marker".equals(e.getAttribute("kind"))) {
                app.map.symbol.marker.MarkerSymbol m = new app.map.symbol.marker.MarkerSymbol(e.getAttribute("shape"), width, 0.3f, color, true, lineColor);
                if (e.hasAttribute("svg")) m.setSvg(null, e.getAttribute("svg"));
                s = m;
            } else {
                float outline = Float.parseFloat(e.getAttribute("outlineWidth"));
                s = new app.map.symbol.line.LineSymbol(width, color, outline > 0, outline, lineColor);
            }
            s.setAlpha(Integer.parseInt(e.getAttribute("alpha")));
            renderer.addSymbol(e.getAttribute("value"), s);
        }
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
