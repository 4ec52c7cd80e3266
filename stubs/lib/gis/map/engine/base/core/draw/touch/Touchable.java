// Stand-in for the map engine's mark of a tool that takes touches of the map.
package lib.gis.map.engine.base.core.draw.touch;

public interface Touchable {
}
