/*
 * Opens a sqlite-based spatial data source and keeps its vector datasets as LayerImpl objects.
 * load clears the layer list and both lookup maps; openDataSource then fills all three in step and
 * initialises the native database through the data source's inner pointer. registerLayer, which
 * createLayer uses, adds to the same three collections. open only creates the data source over an
 * existing file, without listing layers, and getHandle and close need a data source set by load or
 * open first.
 */
package workspace.mapzone;

import android.text.TextUtils;

import com.lorvetec.api.spatialdatabase.mzDataSource;
import com.lorvetec.api.spatialdatabase.mzDatasetVector;
import com.lorvetec.api.spatialdatabase.mzProviderManager;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.mapzone.data.provider.DataProvider;
import com.draderio.mapzone.data.provider.UniNativeDB;
import com.draderio.mapzone.data.provider.ZDBDataProvider;
import com.calvira.dradavo.common.RunLogger;

import workspace.model.FieldList;
import workspace.model.Layer;
import workspace.model.Workspace;
import geo.map.base.core.sdk.cache.map.MapCache;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class WorkspaceImpl implements Workspace {

    /**
     * Kept in step with the two maps below; the list fixes the index order of getLayer, which
     * follows dataset order.
     */
    private ArrayList<Layer> layers = new ArrayList<>();
    /**
     * A second layer with the same name replaces the first in this map, while both stay in the
     * list.
     */
    private HashMap<String, Layer> layersByName = new HashMap<>();
    private HashMap<String, Layer> layersByTable = new HashMap<>();

    private mzDataSource dataSource;
    private String path;

    public WorkspaceImpl() {
    }

    /**
     * 打开目录下的数据库文件
     *
     * @param path 打开的文件路径
     * @return mzDataSource 打开后的文件指针
     */
    private mzDataSource openDataSource(String path) {
        // A null data source is returned as it is, leaving the cleared layer collections empty,
        // and load then reports false.
        mzDataSource ds = mzProviderManager.createSqliteDataSource(12, path);
        if (ds == null) {
            return ds;
        }

        // 初始化图层列表
        int layerCount = ds.getDatasetCount();
        for (int i = 0; i < layerCount; i++) {
            // mzDatasetVector = 图层
            mzDatasetVector dataset = ds.getDatasetByIndex(i);
            // Datasets with an empty name are skipped, so the layer list can be shorter than the
            // native dataset count.
            if (!TextUtils.isEmpty(dataset.getName())) {
                LayerImpl layer = new LayerImpl(this, dataset);
                layers.add(layer);
                layersByName.put(layer.getName(), layer);
                layersByTable.put(layer.getTableName(), layer);
            }
        }

        // 初始化原生数据库
        long handle = ds.getInnerPointer();
        UniNativeDB nativeDB = new UniNativeDB(handle);
        nativeDB.init(ConfigManager.initParam);
        return ds;
    }

    @Override
    public boolean open(String path) {
        // The data source is created first; the existence check and create() follow, and path is
        // recorded only when the file exists.
        dataSource = mzProviderManager.createSqliteDataSource(12, path);
        if (dataSource == null) {
            RunLogger.log("ZDBWorkspace create dataSource == null");
            return false;
        } else {
            File file = new File(path);
            if (!file.exists()) {
                return false;
            }
            this.path = path;
            return dataSource.create();
        }
    }
    @Override
    public boolean load(String path) {
        RunLogger.log("source = " + path);
        this.path = path;
        // Clearing first keeps layers from an earlier load out of the new collections.
        layers.clear();
        layersByName.clear();
        layersByTable.clear();

        dataSource = openDataSource(path);
        return (dataSource != null);
    }

    @Override
    public Layer getLayerByName(String name) {
        return layersByName.get(name);
    }

    @Override
    public DataProvider getProviderInfo() {
        return new ZDBDataProvider(getHandle(), path,false);
    }

    @Override
    public boolean close() {
        // Destroys the native data source and empties the shared map cache; the layer collections
        // are left as they are.
        dataSource.destroy();
        MapCache.getInstance().clear();
        return false;
    }

    @Override
    public long getHandle() {
        // Throws NullPointerException if neither load nor open has set dataSource.
        return dataSource.getInnerPointer();
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public int getLayerCount() {
        // Number of layers that getLayer can index.
        return layers.size();
    }

    @Override
    public Layer getLayer(int index) {
        // The index must be from 0 to getLayerCount() - 1, or ArrayList throws
        // IndexOutOfBoundsException.
        return layers.get(index);
    }

    public void registerLayer(LayerImpl layer) {
        layers.add(layer);
        layersByName.put(layer.getName(), layer);
        layersByTable.put(layer.getTableName(), layer);
    }

    @Override
    public Layer createLayer(FieldList fields,String tablename, String alias, int geometryType, int srid, int tolerance, int Precision) {
        // fields must be a FieldListImpl, or ClassCastException is thrown.
        FieldListImpl fieldListImpl = ((FieldListImpl)fields);
        // The native call takes tolerance before srid, the reverse of this method's parameter
        // order.
        mzDatasetVector dataset = dataSource.createDatasetVector(fieldListImpl.getFieldInfos(),tablename, alias, geometryType, tolerance, srid, Precision);
        if(dataset == null){
            return null;
        }
        // The dataset is opened if needed before the LayerImpl constructor reads its SRID, name
        // and primary key.
        if(!dataset.isOpen()){
            dataset.open();
        }
        LayerImpl layer = new LayerImpl(this, dataset);

        registerLayer(layer);
        return layer;
    }

}
