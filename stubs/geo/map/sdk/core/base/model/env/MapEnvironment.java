// Stand-in for the map engine's start-up of its environment in the app's base folder: the folder
// is made; the stand-in's coordinate systems and drawing need nothing loaded from it.
package geo.map.sdk.core.base.model.env;

import java.io.File;

public class MapEnvironment {

    /** Makes the base folder the engine keeps its files in. */
    public static void prepare(String baseDir) {
        new File(baseDir).mkdirs();
    }

    /** The engine reads nothing at start: its coordinate systems are computed (CoordinateSystem). */
    public static void init(String baseDir) {
    }
}
