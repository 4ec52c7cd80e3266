// Stand-in for the map engine's map document loader: parses and saves the .mzmap XML, puts the
// workspace's layers into the map in the document's order, visibility and symbols, its web tile
// layers into the map's base map, and restores the document's coordinate system, centre and scale.
package gis.sdk.core.base.engine.data.project;

import android.content.Context;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import app.core.GeoMap;
import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;
import app.map.data.CheckResult;
import app.map.layer.FeatureLayer;
import app.map.layer.MapLayer;
import app.map.tile.MzWebTileSource;
import cn.dradavo.mapzone.project.ServerConfig;
import geo.map.base.core.sdk.cache.map.MapCache;
import geo.map.sdk.core.base.model.project.MapProjectConfig;
import geo.map.sdk.core.base.model.project.node.ProjectNode;
import lib.gis.map.engine.base.core.tile.TileSettings;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import map.tile.layers.TileLayer;
import map.tile.layers.TileLayer2;
import map.tile.layers.TileLayerManager;
import workspace.model.Layer;
import workspace.model.Workspace;

public class ProjectLoader {
    private static ProjectLoader instance;
    private MapProjectConfig current;

    public static synchronized ProjectLoader getInstance(Context context) {
        if (instance == null) instance = new ProjectLoader();
        return instance;
    }

    public MapProjectConfig getCurrentProject() {
        return current;
    }

    /** Reads the document; null (with a result saying why) when it cannot be read. */
    public MapProjectConfig parse(String mzmapPath, List<CheckResult> results) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(mzmapPath));
            Element map = doc.getDocumentElement();
            MapProjectConfig c = new MapProjectConfig();
            c.setXmlPath(mzmapPath);
            c.setMapTitle(map.getAttribute("title"));
            c.setMapRemark(map.getAttribute("remark"));
            c.setSrid(number(map.getAttribute("srid"), 4490).intValue());
            c.setCenter(number(map.getAttribute("centerX"), 0).doubleValue(), number(map.getAttribute("centerY"), 0).doubleValue());
            c.setScale(number(map.getAttribute("scale"), 0).doubleValue());
            c.setZdbPath(map.getAttribute("zdb"));
            NodeList layers = map.getElementsByTagName("layer");
            for (int i = 0; i < layers.getLength(); i++) {
                Element e = (Element) layers.item(i);
                ProjectNode n = new ProjectNode(e.getAttribute("type").isEmpty() ? ProjectNode.TYPE_FEATURE : e.getAttribute("type"),
                        e.getAttribute("name"), e.getAttribute("path"));
                n.setVisible(!"false".equals(e.getAttribute("visible")));
                n.setLayerSettings(number(e.getAttribute("zoomOutScale"), 0).doubleValue(),
                        number(e.getAttribute("zoomInScale"), 0).doubleValue(), number(e.getAttribute("alpha"), 255).intValue());
                n.readRenderer(e);
                if (n.isTile()) n.setTile(e.getAttribute("key"), e.getAttribute("url"), e.getAttribute("table"));
                c.addNode(n);
            }
            if (c.getTileNodes().isEmpty()) addBaseMap(c);
            current = c;
            return c;
        } catch (Exception e) {
            if (results != null) results.add(new CheckResult("地图文档", "地图文档无法读取: " + e.getMessage(), -500));
            return null;
        }
    }

    private static Number number(String s, double fallback) {
        try {
            return s == null || s.isEmpty() ? fallback : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Writes the document to its file. */
    public static boolean save(MapProjectConfig c) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element map = doc.createElement("map");
            map.setAttribute("title", c.getMapTitle());
            map.setAttribute("remark", c.getMapRemark());
            map.setAttribute("srid", String.valueOf(c.getSrid()));
            map.setAttribute("centerX", String.valueOf(c.getCenterX()));
            map.setAttribute("centerY", String.valueOf(c.getCenterY()));
            map.setAttribute("scale", String.valueOf(c.getScale()));
            String zdb = c.getMainZdbPath();
            String dir = new File(c.getXmlPath()).getParent();
            map.setAttribute("zdb", dir != null && zdb.startsWith(dir + File.separator) ? zdb.substring(dir.length() + 1) : zdb);
            for (ProjectNode n : c.getNodes()) {
                Element e = doc.createElement("layer");
                e.setAttribute("type", n.getType());
                e.setAttribute("name", n.getName());
                if (n.getPath() != null) e.setAttribute("path", n.getPath());
                e.setAttribute("visible", String.valueOf(n.isVisible()));
                if (n.isTile()) {
                    e.setAttribute("key", n.getKey());
                    if (!n.getUrl().isEmpty()) e.setAttribute("url", n.getUrl());
                    if (!n.getTable().isEmpty()) e.setAttribute("table", n.getTable());
                }
                if (!n.isImage()) {
                    e.setAttribute("zoomOutScale", String.valueOf(n.getZoomOutScale()));
                    e.setAttribute("zoomInScale", String.valueOf(n.getZoomInScale()));
                    e.setAttribute("alpha", String.valueOf(n.getAlpha()));
                    n.writeRenderer(e);
                }
                map.appendChild(e);
            }
            doc.appendChild(map);
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.transform(new DOMSource(doc), new StreamResult(new File(c.getXmlPath())));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** A map document for the database: its layers in order, in the first layer's coordinate system. */
    public MapProjectConfig createMapDocument(Workspace workspace, String zdbPath) {
        MapProjectConfig c = new MapProjectConfig();
        File folder = new File(zdbPath).getAbsoluteFile().getParentFile();
        c.setMapTitle(folder == null ? "" : folder.getName());
        c.setZdbPath(zdbPath);
        for (int i = 0; i < workspace.getLayerCount(); i++) {
            Layer layer = workspace.getLayer(i);
            if (i == 0 && layer.getSpatialRef() != null) c.setSrid(layer.getSpatialRef().getSrid());
            c.addNode(new ProjectNode(ProjectNode.TYPE_FEATURE, layer.getName(), null));
        }
        addBaseMap(c);
        return c;
    }

    /** Names the base map (at the address ServerConfig.baseMapUrl, when one is set) among the document's layers. */
    public static void addBaseMap(MapProjectConfig c) {
        if (ServerConfig.baseMapUrl.isEmpty()) return;
        ProjectNode n = new ProjectNode(ProjectNode.TYPE_TILE, TileLayerManager.NAME_YAMI_SAT, "tilecache/" + TileLayerManager.KEY_YAMI);
        n.setTile(TileLayerManager.KEY_YAMI, "", "");
        c.addNode(n);
    }

    /**
     * Puts the document's web tile layers into the map's base map, in place of those of the document
     * before: each over its URL template (the base map address when it names none), its tiles kept
     * in its cache folder (relative to the document).
     */
    public static void applyTileLayers(MapControl mapControl, MapProjectConfig c) {
        TileLayerManager tiles = mapControl.getTileLayerManager();
        for (MapLayer l : tiles.getLayers()) if (l instanceof TileLayer2 && !(l instanceof TileLayer)) tiles.removeLayer(l);
        File dir = new File(c.getXmlPath()).getAbsoluteFile().getParentFile();
        for (ProjectNode n : c.getTileNodes()) {
            String url = n.getUrl().isEmpty() ? ServerConfig.baseMapUrl : n.getUrl();
            if (url.isEmpty()) continue;
            String path = n.getPath().isEmpty() ? "tilecache/" + n.getKey() : n.getPath();
            File cache = new File(path).isAbsolute() ? new File(path) : new File(dir, path);
            TileLayer2 layer = new TileLayer2(n.getKey(), n.getName(), new MzWebTileSource(mapControl, n.getKey(), url,
                    new TileSettings(cache.getParent()), url.startsWith("https:")), cache);
            layer.getLayerConfig().setTableName(n.getTable());
            layer.setVisible(n.isVisible());
            tiles.addLayer(layer);
        }
    }

    /** The open document's web tile layers, with the visibility the map's base map gives them. */
    private List<ProjectNode> syncTileNodes(MapControl mapControl) {
        List<ProjectNode> nodes = current.getTileNodes();
        for (ProjectNode n : nodes) {
            MapLayer l = mapControl.getTileLayerManager().findLayer(n.getKey());
            if (l != null) n.setVisible(l.isVisible());
        }
        return nodes;
    }

    /** Writes the document to the file; a result says why when it cannot. */
    public boolean saveMapDocument(MapProjectConfig c, String mzmapPath, List<CheckResult> results) {
        c.setXmlPath(mzmapPath);
        if (save(c)) return true;
        if (results != null) results.add(new CheckResult("地图文档", "地图文档无法保存: " + mzmapPath, -500));
        return false;
    }

    /** The one .zdb in the document's folder; "-1" when there is none, "-2" when there are several. */
    public String findZdbPath(String mzmapPath) {
        File[] zdbs = new File(mzmapPath).getAbsoluteFile().getParentFile()
                .listFiles((dir, name) -> name.toLowerCase().endsWith(".zdb"));
        if (zdbs == null || zdbs.length == 0) return "-1";
        if (zdbs.length > 1) return "-2";
        return zdbs[0].getAbsolutePath();
    }

    /**
     * The layers' theme documents (layer name to .mzmap): each must be readable; the stand-in draws
     * every layer with its default symbols, so nothing more is taken from them.
     */
    public void loadThemes(java.util.Map<String, String> themeFiles, Workspace workspace, List<CheckResult> results) {
        for (java.util.Map.Entry<String, String> theme : themeFiles.entrySet()) {
            try {
                DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(theme.getValue()));
            } catch (Exception e) {
                if (results != null) results.add(new CheckResult(theme.getKey(), "专题文档无法读取: " + theme.getValue(), 1));
            }
        }
    }

    /** The folder backups of a configuration file go to. */
    public static String getBackupDir(String configPath) {
        File parent = new File(configPath).getParentFile();
        return new File(parent, "backup").getPath();
    }

    /** Adds a FeatureLayer per workspace layer: those the document lists in its order, then the rest. */
    public static void addWorkspaceLayers(MapProjectConfig c, Workspace workspace, GeoMap geoMap) {
        java.util.List<Layer> rest = new java.util.ArrayList<>();
        for (int i = 0; i < workspace.getLayerCount(); i++) rest.add(workspace.getLayer(i));
        if (c != null) {
            for (ProjectNode n : c.getFeatureNodes()) {
                Layer l = workspace.getLayerByName(n.getName());
                if (l == null) continue;
                rest.remove(l);
                FeatureLayer fl = new FeatureLayer(l);
                fl.setVisible(n.isVisible());
                if (n.getZoomOutScale() != 0 || n.getZoomInScale() != 0) {
                    fl.setZoomOutScale(n.getZoomOutScale());
                    fl.setZoomInScale(n.getZoomInScale());
                    fl.setAlwaysVisible(false);
                }
                fl.setAlpha(n.getAlpha());
                if (n.getRenderer() != null) fl.setRenderer(n.getRenderer());
                geoMap.addLayer(fl);
            }
        }
        for (Layer l : rest) geoMap.addLayer(new FeatureLayer(l));
    }

    /** Registers the workspace as the open one, for the layers' queries. */
    public static void applyWorkspace(MapControl mapControl, MapProjectConfig c, Workspace workspace) {
        MapCache.getInstance().register(workspace.getPath(), workspace);
        MapCache.getInstance().setActive(workspace);
    }

    /** The document's coordinate system, centre and scale; the layers' extent when none is saved. */
    public static void applyProject(MapControl mapControl, MapProjectConfig c) {
        GeoMap geoMap = mapControl.getGeoMap();
        applyTileLayers(mapControl, c);
        CoordinateSystem cs = CoordinateSystem.fromSrid(c.getSrid());
        geoMap.setCoordinateSystem(cs == null ? CoordinateSystem.getDefault() : cs);
        if (c.getScale() > 0 && (c.getCenterX() != 0 || c.getCenterY() != 0)) {
            geoMap.setCenter(new GeoPoint(geoMap.getCoordinateSystem(), c.getCenterX(), c.getCenterY()));
            geoMap.setScale(c.getScale());
            geoMap.refresh();
        } else {
            geoMap.onMapLoaded();
        }
    }

    /** Re-reads the layers of the open workspaces and redraws. */
    public void refresh(MapControl mapControl) {
        com.draderio.core.data.table.ConfigManager.getInstance().load();
        mapControl.refresh();
    }

    /** Keeps the map's centre, scale and layer visibility in the current document. */
    /** Writes the map's feature layers, in the map's order and visibility, to the open document. */
    public boolean syncLayers(MapControl mapControl) {
        if (current == null) return false;
        java.util.List<ProjectNode> ordered = new java.util.ArrayList<>(current.getImageNodes());
        ordered.addAll(syncTileNodes(mapControl));
        for (MapLayer l : mapControl.getGeoMap().getLayers()) {
            if (!(l instanceof FeatureLayer)) continue;
            ProjectNode n = current.findNode(l.getLayerName());
            if (n == null) n = new ProjectNode(ProjectNode.TYPE_FEATURE, l.getLayerName(), null);
            n.setVisible(l.isVisible());
            ordered.add(n);
        }
        current.getNodes().clear();
        current.getNodes().addAll(ordered);
        return save(current);
    }

    public boolean saveMapState(MapControl mapControl) {
        if (current == null) return false;
        GeoMap geoMap = mapControl.getGeoMap();
        GeoPoint center = geoMap.getCenter();
        current.setSrid(geoMap.getCoordinateSystem().getSrid());
        current.setCenter(center.getX(), center.getY());
        current.setScale(geoMap.getScale());
        for (MapLayer l : geoMap.getLayers()) {
            ProjectNode n = current.findNode(l.getLayerName());
            if (n == null && l instanceof FeatureLayer) {
                n = new ProjectNode(ProjectNode.TYPE_FEATURE, l.getLayerName(), null);
                current.addNode(n);
            }
            if (n != null) n.setVisible(l.isVisible());
            if (n != null && l instanceof FeatureLayer) {
                FeatureLayer fl = (FeatureLayer) l;
                n.setLayerSettings(fl.getZoomOutScale(), fl.getZoomInScale(), fl.getAlpha());
                if (fl.getRenderer() instanceof app.map.renderer.SymbolRenderer) n.setRenderer((app.map.renderer.SymbolRenderer) fl.getRenderer());
            }
        }
        syncTileNodes(mapControl);
        return save(current);
    }

    /** Lists a layer just added to the map (read from the database at zdbPath) in the open document and saves it. */
    public boolean loadLayer(MapControl mapControl, FeatureLayer layer, int srid, String zdbPath) {
        if (current == null) return false;
        String name = layer.getSource().getName();
        if (current.findNode(name) == null) current.addNode(new ProjectNode(ProjectNode.TYPE_FEATURE, name, null));
        return save(current);
    }

    /** Reads the project's tables again after the workspace gained a layer, each bound to its layer. */
    public void loadProject(Context context, String dataDir, Workspace workspace) {
        com.draderio.core.data.table.ConfigManager config = com.draderio.core.data.table.ConfigManager.getInstance();
        config.load();
        for (com.draderio.core.data.table.TableInfo table : config.getTables()) {
            Layer layer = workspace.getLayerByName(table.getName());
            if (layer != null) table.setLayer(layer);
        }
    }

    /**
     * Keeps the map's state (centre, scale, layer visibility, symbols) in the open document, as before the
     * map lets go of its project; with reload the document is applied to the map again. A
     * document that cannot be written is reported in results.
     */
    public void load(MapControl mapControl, boolean reload, List<CheckResult> results) {
        if (current == null || mapControl == null) return;
        if (!saveMapState(mapControl)) {
            results.add(new CheckResult("saveMapState", "地图文档保存失败：" + current.getXmlPath(), -100));
        }
        if (reload) applyProject(mapControl, current);
    }
}
