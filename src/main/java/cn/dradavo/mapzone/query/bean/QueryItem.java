package cn.dradavo.mapzone.query.bean;

import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.TableInfo;

/**
 * One query of the query history, stored as "layer=conditions" (conditions "field:value;...").
 */
public class QueryItem {
    private final String layerName;
    private final String conditions;

    public QueryItem(String entry) {
        int split = entry.indexOf('=');
        layerName = split < 0 ? entry : entry.substring(0, split);
        conditions = split < 0 ? "" : entry.substring(split + 1);
    }

    public String getLayerName() {
        return layerName;
    }

    public String getConditions() {
        return conditions;
    }

    /** The layer's alias and the conditions, as the history list shows them. */
    @Override
    public String toString() {
        TableInfo table = ConfigManager.getInstance().getTable(layerName);
        return (table == null ? layerName : table.getAlias()) + "：" + conditions;
    }
}
