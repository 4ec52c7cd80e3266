// Stand-in for the map engine's tile settings: the folder of the current project's offline tiles.
package lib.gis.map.engine.base.core.tile;

public class TileSettings {
    private String currentProject;

    public TileSettings(String currentProject) {
        this.currentProject = currentProject;
    }

    public String getCurrentProject() {
        return currentProject;
    }

    public void setCurrentProject(String path) {
        this.currentProject = path;
    }
}
