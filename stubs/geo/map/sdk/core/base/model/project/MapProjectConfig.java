// Stand-in for the map engine's map document (.mzmap): title, remark, srid, saved centre and
// scale, the main .zdb and the layer entries (web tile layers among them); read from and written to its XML file.
package geo.map.sdk.core.base.model.project;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import geo.map.sdk.core.base.model.project.node.ProjectNode;

public class MapProjectConfig {
    private String xmlPath;
    private String title = "";
    private String remark = "";
    private int srid = 4490;
    private double centerX;
    private double centerY;
    private double scale;
    private String mainZdbPath = "";
    private final List<ProjectNode> nodes = new ArrayList<>();

    public String getXmlPath() { return xmlPath; }
    public void setXmlPath(String p) { xmlPath = p; }

    /** The document's file name without its extension. */
    public String getProjectName() {
        String n = new File(xmlPath).getName();
        int dot = n.lastIndexOf('.');
        return dot > 0 ? n.substring(0, dot) : n;
    }

    public String getMapTitle() { return title; }
    public void setMapTitle(String t) { title = t == null ? "" : t; }
    public String getMapRemark() { return remark; }
    public void setMapRemark(String r) { remark = r == null ? "" : r; }
    public int getSrid() { return srid; }
    public void setSrid(int srid) { this.srid = srid; }
    public double getCenterX() { return centerX; }
    public double getCenterY() { return centerY; }

    public void setCenter(double x, double y) {
        centerX = x;
        centerY = y;
    }

    public double getScale() { return scale; }
    public void setScale(double scale) { this.scale = scale; }

    /** The main .zdb, resolved against the document's folder when relative. */
    public String getMainZdbPath() {
        if (mainZdbPath.isEmpty() || new File(mainZdbPath).isAbsolute() || xmlPath == null) return mainZdbPath;
        return new File(new File(xmlPath).getParentFile(), mainZdbPath).getPath();
    }

    public void setZdbPath(String path) { mainZdbPath = path == null ? "" : path; }
    public List<ProjectNode> getNodes() { return nodes; }

    public List<ProjectNode> getImageNodes() {
        List<ProjectNode> out = new ArrayList<>();
        for (ProjectNode n : nodes) if (n.isImage()) out.add(n);
        return out;
    }

    public List<ProjectNode> getFeatureNodes() {
        List<ProjectNode> out = new ArrayList<>();
        for (ProjectNode n : nodes) if (!n.isImage() && !n.isTile()) out.add(n);
        return out;
    }

    public List<ProjectNode> getTileNodes() {
        List<ProjectNode> out = new ArrayList<>();
        for (ProjectNode n : nodes) if (n.isTile()) out.add(n);
        return out;
    }

    public ProjectNode findNode(String name) {
        for (ProjectNode n : nodes) if (n.getName().equalsIgnoreCase(name)) return n;
        return null;
    }

    public void addNode(ProjectNode node) {
        nodes.add(node);
    }

    /** A database the document's layers are read from: registered with the map's open workspaces. */
    public void addWorkspace(workspace.model.Workspace workspace) {
        geo.map.base.core.sdk.cache.map.MapCache.getInstance().register(workspace.getPath(), workspace);
    }
}
