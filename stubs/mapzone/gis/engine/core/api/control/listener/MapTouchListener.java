// Stand-in for the map engine's touch listener of a map layer or tool.
package mapzone.gis.engine.core.api.control.listener;

import gesture.listener.TouchListener;

public interface MapTouchListener extends TouchListener {
}
