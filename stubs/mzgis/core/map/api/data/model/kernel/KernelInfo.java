// Stand-in for the map engine's version information: the version of this stand-in.
package mzgis.core.map.api.data.model.kernel;

public class KernelInfo {

    public static String getVersion() {
        return "map engine stand-in 1.0";
    }
}
