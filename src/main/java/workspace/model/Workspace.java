/*
 * Workspace contract: load or open a data source file, reach layers by index or name, create
 * layers, expose the native handle, and close.
 */
package workspace.model;

import com.draderio.mapzone.data.provider.DataProvider;

public interface Workspace {

    boolean load(String path);

    boolean open(String path);

    /**
     * 关闭工作空间
     */
    boolean close();

    long getHandle();

    Layer getLayerByName(String name);

    DataProvider getProviderInfo();

    String getPath();

    int getLayerCount();

    Layer getLayer(int index);

    Layer createLayer(FieldList fields,String tablename, String alias, int geometryType, int srid, int tolerance, int Precision);

}
