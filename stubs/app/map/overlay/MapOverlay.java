// Stand-in for the map engine's overlay as the map keeps it: found by its name (every MapLayer
// is one).
package app.map.overlay;

public interface MapOverlay {

    String getName();
}
