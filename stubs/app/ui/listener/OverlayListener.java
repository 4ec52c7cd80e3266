// Stand-in for the map engine's listener of taps on overlay markers.
package app.ui.listener;

import java.util.List;

import app.map.overlay.TeammateOverlay;

public interface OverlayListener {
    void onMarkerClick(List<TeammateOverlay.TeammateMarker> markers, int index);

    @SuppressWarnings("unchecked")
    default void onItemsSelected(List<?> markers, int index) {
        onMarkerClick((List<TeammateOverlay.TeammateMarker>) markers, index);
    }
}
