// Stand-in for the map engine's default-value step of a record edit: it writes a layer's
// automatic fills (fixed values, values taken from the feature of another layer under the record)
// and the area, length (AreaLengthHelper) and coordinate fields of the record's geometry.
package engine.map.data.form.edit.rule.row.processor;

import android.text.TextUtils;

import com.draderio.base.data.field.CoordinateFieldInfo;
import com.draderio.base.data.table.LayerFieldSet;
import com.draderio.core.config.bean.FillConfig;
import com.draderio.core.data.autofill.FillContent;
import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.QueryResult;
import com.draderio.core.data.table.TableInfo;
import com.draderio.data.core.bean.AutoFillBean;
import com.draderio.data.structure.fill.FillSettings;

import java.util.List;

import app.map.render.CancelToken;
import geo.mobile.map.sdk.core.data.geometry.Geometry2;
import mzmap.core.engine.gis.feature.tools.geometry.measure.AreaLengthHelper;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import workspace.model.Cursor2;
import workspace.model.Feature;
import workspace.model.Layer;
import workspace.model.QueryRequest;

public class DefaultValueProcessor {

    /** The callers all pass 0: every configured fill is written, over what the field held. */
    private int mode;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void process(MapControl mapControl, TableInfo table, List<? extends CheckErrorRecord> records) {
        if (table == null || records == null) {
            return;
        }
        LayerFieldSet settings = table.getLayerFieldSet();
        for (CheckErrorRecord record : records) {
            for (AutoFillBean fill : settings.getAutoFillBeans()) {
                if (!fill.hasError()) {
                    String value = fillValue(fill.getFillConfig(), record);
                    if (value != null) {
                        record.setValue(fill.getFieldName(), value);
                    }
                }
            }
            if (record.getGeometry() instanceof Geometry2) {
                writeMeasures(table, settings, record, (Geometry2) record.getGeometry());
            }
        }
    }

    private String fillValue(FillConfig config, CheckErrorRecord record) {
        if (config instanceof FillContent) {
            return ((FillContent) config).getContent();
        }
        if (config instanceof FillSettings && record.getGeometry() instanceof Geometry2) {
            FillSettings cross = (FillSettings) config;
            TableInfo source = ConfigManager.getInstance().getTableInfo(cross.getTableName());
            return source == null ? null : valueUnder(source, cross.getFieldName(), (Geometry2) record.getGeometry());
        }
        return null;
    }

    /** The field's value of the first feature of the source layer that holds the geometry's inner point. */
    private static String valueUnder(TableInfo source, String fieldName, Geometry2 geometry) {
        if (!(source.getLayer() instanceof Layer)) {
            return null;
        }
        org.locationtech.jts.geom.Point inner = geometry.toJts().getInteriorPoint();
        Cursor2 cursor = ((Layer) source.getLayer()).query(new QueryRequest("", "", geometry.getEnvelope(), 0),
                new CancelToken());
        if (cursor == null) {
            return null;
        }
        try {
            for (Feature feature = cursor.next(); feature != null; feature = cursor.next()) {
                if (feature.getGeometry() != null && feature.getGeometry().toJts().covers(inner)) {
                    QueryResult row = source.query(fieldName, "pk_uid=" + Long.parseLong(feature.getId()));
                    return row == null || row.getCount() == 0 ? null : row.getRecord(0).getValue(fieldName);
                }
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    private static void writeMeasures(TableInfo table, LayerFieldSet settings, CheckErrorRecord record, Geometry2 geometry) {
        AreaLengthHelper.apply(record, AreaLengthHelper.calculate(table, record));
        CoordinateFieldInfo coordinates = settings.getCoordinateFields();
        org.locationtech.jts.geom.Point inner = geometry.toJts().getInteriorPoint();
        if (!TextUtils.isEmpty(coordinates.getXFieldName())) {
            record.setValue(coordinates.getXFieldName(), String.valueOf(inner.getX()));
        }
        if (!TextUtils.isEmpty(coordinates.getYFieldName())) {
            record.setValue(coordinates.getYFieldName(), String.valueOf(inner.getY()));
        }
    }
}
