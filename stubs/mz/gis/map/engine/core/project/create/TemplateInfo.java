// Stand-in for the map engine's project template: its name and remark, the layers a new project
// starts with (ProjectStep), and the map name and coordinate system the new project gets.
package mz.gis.map.engine.core.project.create;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.geometry.crs.CoordinateSystem;

public class TemplateInfo {

    private String name = "";
    private String remark = "";
    private final List<ProjectStep> steps = new ArrayList<>();
    private String mapName = "";
    private CoordinateSystem coordinateSystem;

    /** Reads a template file of dttemplates/: {"name", "remark", "layers": [...]}. */
    public void fromJson(JSONObject json) {
        name = json.optString("name");
        remark = json.optString("remark");
        steps.clear();
        JSONArray layers = json.optJSONArray("layers");
        for (int i = 0; layers != null && i < layers.length(); i++) {
            steps.add(new ProjectStep(layers.optJSONObject(i)));
        }
    }

    public String getName() {
        return name;
    }

    public String getRemark() {
        return remark;
    }

    public List<ProjectStep> getSteps() {
        return steps;
    }

    public String getMapName() {
        return mapName;
    }

    public void setMapName(String mapName) {
        this.mapName = mapName;
    }

    public CoordinateSystem getCoordinateSystem() {
        return coordinateSystem;
    }

    public void setCoordinateSystem(CoordinateSystem coordinateSystem) {
        this.coordinateSystem = coordinateSystem;
    }
}
