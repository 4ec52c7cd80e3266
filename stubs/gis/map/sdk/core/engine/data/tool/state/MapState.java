// Stand-in for the map engine's map state: what the map is doing (browse, select, sketch, ...).
package gis.map.sdk.core.engine.data.tool.state;

public class MapState {
    private final int state;

    public MapState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
