// Stand-in for the map engine's sketch event posted on the EventBus: a type (0 not ready, 1 ready,
// 2 finished, 4 error, 5 undo, 6 changed, 7 freehand end, 8 first/last point, 11 input state),
// a flag, an error type and the finished sketch's data.
package geo.map.core.engine.api.model.event;

import app.sketch.tool.SketchErrorType;
import geo.mobile.map.sdk.core.data.geometry.Geometry2;

public class SketchEvent {
    public int type;
    private boolean enabled;
    private SketchErrorType errorType;
    private SketchEventData data;

    public SketchEvent(int type) {
        this.type = type;
    }

    public int getType() { return type; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean getFlag() { return enabled; }
    public boolean isEnabled() { return enabled; }
    public SketchErrorType getErrorType() { return errorType; }
    public void setErrorType(SketchErrorType errorType) { this.errorType = errorType; }
    public SketchEventData getData() { return data; }
    public void setData(SketchEventData data) { this.data = data; }

    /** What a finished sketch hands on: the geometries made and a value (the new record's keys). */
    public static class SketchEventData {
        private final java.util.List<Geometry2> geometries;
        private final Object value;

        public SketchEventData(java.util.List<Geometry2> geometries, Object value) {
            this.geometries = geometries;
            this.value = value;
        }

        public java.util.List<Geometry2> getGeometries() { return geometries; }

        public Geometry2 getGeometry() {
            return geometries == null || geometries.isEmpty() ? null : geometries.get(0);
        }

        public Object getValue() { return value; }
    }
}
