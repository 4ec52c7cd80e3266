// Stand-in for the map engine's merge tool: the selected features of the chosen feature's layer
// are merged into it (their geometries' union, which must be one piece); the others are deleted,
// and the ending is posted on the EventBus as an EditResult of code 3.
package gis.engine.map.core.sdk.data.tool.merge;

import com.draderio.core.data.table.DataRow;
import com.lorvetec.api.geometry.mzConverter;

import org.greenrobot.eventbus.EventBus;
import org.locationtech.jts.geom.Geometry;

import java.util.ArrayList;
import java.util.List;

import app.map.data.FeatureRecord;
import app.map.geometry.util.GeoUtils;
import app.map.layer.FeatureLayer;
import geo.mobile.map.sdk.core.data.geometry.Geometry2;
import gis.map.engine.core.api.geo.event.EditResult;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import workspace.model.Layer;

public class MergeTask {

    private static final int CODE_MERGE = 3;

    private final MapControl mapControl;
    private String objectId;

    public MergeTask(MapControl mapControl) {
        this.mapControl = mapControl;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    /** The last setting the caller makes: the merge runs then, and its result is posted. */
    public void setFinishCommand(String command) {
        EventBus.getDefault().post(new EditResult(CODE_MERGE, merge()));
    }

    private EditResult.ResultType merge() {
        FeatureRecord kept = null;
        for (FeatureRecord record : mapControl.getGeoMap().getSelectedFeatures()) {
            if (record.getId().equals(objectId)) {
                kept = record;
            }
        }
        if (kept == null || !(kept.getLayer() instanceof FeatureLayer)) {
            return EditResult.ResultType.EditBusinessError;
        }
        Layer source = ((FeatureLayer) kept.getLayer()).getSource();
        List<String> merged = new ArrayList<>();
        Geometry union = ((Geometry2) source.loadFeatureGeometry(objectId)).toJts();
        for (FeatureRecord record : mapControl.getGeoMap().getSelectedFeatures()) {
            if (record.getLayer() == kept.getLayer() && !record.getId().equals(objectId)) {
                union = union.union(((Geometry2) source.loadFeatureGeometry(record.getId())).toJts());
                merged.add(record.getId());
            }
        }
        if (merged.isEmpty() || union.getNumGeometries() != 1) {
            return EditResult.ResultType.EditDataInvalid;
        }
        DataRow row = new DataRow();
        row.setValue(DataRow.PRIMARY_KEY, objectId);
        row.setGeometry(GeoUtils.toGeometry(source.getSpatialRef(), mzConverter.fromJts(union)));
        if (!source.modifyFeature(row)) {
            return EditResult.ResultType.EditBusinessError;
        }
        for (String id : merged) {
            DataRow gone = new DataRow();
            gone.setValue(DataRow.PRIMARY_KEY, id);
            source.deleteFeature(gone);
        }
        mapControl.getGeoMap().clearSelection();
        mapControl.getGeoMap().refresh();
        return EditResult.ResultType.EditSuccessfull;
    }
}
