/*
 * Exposes one native vector dataset as a layer: it queries by envelope and filter, reads geometry,
 * and writes rows back as features. Each incoming DataRow has its geometry brought into the
 * layer's coordinate system and its fields copied into a new native feature, with the primary key
 * skipped; the dataset is then added to or updated. After every save, modify or delete,
 * flushNative pushes the changes through the workspace's native handle. Query results come back as
 * CursorImpl objects, which the caller must close.
 */
package workspace.mapzone;

import android.text.TextUtils;

import com.lorvetec.api.geometry.mzEnvelope;
import com.lorvetec.api.geometry.mzGeometry;
import com.lorvetec.api.spatialdatabase.mzDatasetVector;
import com.lorvetec.api.spatialdatabase.mzFeature;
import com.lorvetec.api.spatialdatabase.mzFeatureCursor;
import com.lorvetec.api.spatialdatabase.mzFieldInfos;
import com.lorvetec.api.spatialdatabase.mzQueryDef;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.DataRow;
import com.draderio.core.data.table.TableInfo;
import com.draderio.core.sync.DatabaseSync;
import com.draderio.mapzone.data.provider.UniNativeDB;
import com.calvira.dradavo.common.RunLogger;

import app.map.geometry.Envelope;
import geo.mobile.map.sdk.core.data.geometry.Geometry2;
import geo.mobile.map.sdk.core.data.geometry.GeometryType;
import app.geometry.crs.CoordinateSystem;
import app.map.render.CancelToken;
import workspace.model.Cursor2;
import workspace.model.Editable2;
import workspace.model.FieldList;
import workspace.model.Layer;
import workspace.model.QueryRequest;
import workspace.model.Workspace;

import java.util.Iterator;

/**
 * Also implements Editable2, so editors can look up the table configuration tied to this layer.
 */
public class LayerImpl implements Layer, Editable2 {

    /**
     * Owning workspace; flushNative writes through its native handle.
     */
    private final WorkspaceImpl workspace;
    private CoordinateSystem spatialRef;
    private String layerName;
    private String whereClause;
    private FieldList fieldList;
    private String primaryKey = "";
    /**
     * Native dataset that all reads and writes go to; it is assigned only in the constructor.
     */
    private mzDatasetVector dataset;

    public LayerImpl(WorkspaceImpl workspace, mzDatasetVector dataset) {

        this.workspace = workspace;
        this.dataset = dataset;
        // The coordinate system, name and primary key are read from the dataset once, here.
        spatialRef = CoordinateSystem.fromSrid(dataset.getSrid());

        layerName = dataset.getName();
        primaryKey = dataset.getPrimaryKey();

    }

    /**
     * 更新表记录
     *
     * @param row DataRow对象
     * @return 记录ID
     */
    private String updateFeature(DataRow row) {
        mzFeature feature = new mzFeature();

        String uid = row.getId();

        // 设置Feature字段
        Geometry2 shape = (Geometry2) row.getGeometry();
        if (shape != null) {
            CoordinateSystem coorSys = shape.getCoordinateSystem();
            // Geometry in another coordinate system is transformed before its native form is
            // taken, so the native geometry reflects the layer's system.
            if (coorSys != spatialRef) {
                CoordinateSystem.getTransform(coorSys, spatialRef).transform(shape);
            }

            mzGeometry geom = null;
            if (shape != null) {
                geom = shape.getNativeGeometry();
            }

            if (geom != null) {
                feature.setGeometry(geom);
            }
        }

        for (int i = 0; i < row.getFieldCount(); i++) {
            String field = row.getFieldName(i);
            // Bracketed names lose their first and last characters, so "[AREA]" becomes "AREA";
            // only "[" is checked, so the name is assumed to be wrapped at both ends.
            if (field.contains("[")) {
                field = field.substring(1, field.length() - 1);
            }

            // The primary key is never written as a value, and case is ignored: with key "PK_UID",
            // a field "pk_uid" is skipped. Identity goes through the feature id instead.
            if (field.compareToIgnoreCase(primaryKey) == 0) {
                continue;
            }

            feature.setValue(field, row.getValue(field));
        }
        // The row id selects which native feature is replaced and must parse as an int, or
        // NumberFormatException is thrown before anything is written.
        feature.setFeatureId(Integer.parseInt(row.getId()));
        RunLogger.log("新建图形表记录，添加内容：" + row.getJson().toString());
        // The result of updateFeature is only logged; the method returns the row's own id either
        // way.
        RunLogger.log("新建图形表记录，添加返回的FeatureID：" + dataset.updateFeature(feature));

        return uid;
    }

    /**
     * 新建一条表记录
     *
     * @param row DataRow对象
     * @return 新建的记录ID
     */
    private String insertFeature(DataRow row) {
        // Follows the same geometry and field steps as updateFeature but leaves the feature id
        // unset, so addFeature assigns one.
        mzFeature feature = new mzFeature();

        // 设置Feature字段
        Geometry2 shape = (Geometry2) row.getGeometry();
        if (shape != null) {
            CoordinateSystem coorSys = shape.getCoordinateSystem();
            if (coorSys != spatialRef) {
                CoordinateSystem.getTransform(coorSys, spatialRef).transform(shape);
            }

            mzGeometry geom = null;
            if (shape != null) {
                geom = shape.getNativeGeometry();
            }

            if (geom != null) {
                feature.setGeometry(geom);
            }
        }

        for (int i = 0; i < row.getFieldCount(); i++) {
            String field = row.getFieldName(i);
            if (field.contains("[")) {
                field = field.substring(1, field.length() - 1);
            }

            if (field.compareToIgnoreCase(primaryKey) == 0) {
                continue;
            }

            feature.setValue(field, row.getValue(field));
        }
        RunLogger.log("新建图形表记录，添加内容：" + row.getJson().toString());
        int id = dataset.addFeature(feature);
        RunLogger.log("新建图形表记录，添加返回的FeatureID：" + id);

        String uid = String.valueOf(id);
        // Writing the new id into pk_uid gives the row the key that save checks when it chooses
        // between update and insert.
        row.setValue("pk_uid",uid);
        return uid;
    }

    /**
     * 更新表记录
     *
     * @param row DataRow对象
     * @return 是否更新成功
     */
    @Override
    public boolean modifyFeature(DataRow row) {
        mzFeature feature = new mzFeature();

        String uid = "";
        // 设置Feature字段
        Geometry2 shape = (Geometry2) row.getGeometry();
        if (shape != null) {
            CoordinateSystem coorSys = shape.getCoordinateSystem();
            if (coorSys != spatialRef) {
                CoordinateSystem.getTransform(coorSys, spatialRef).transform(shape);
            }

            mzGeometry geom = null;
            if (shape != null) {
                geom = shape.getNativeGeometry();
            }

            uid = row.getId();
            if (geom != null) {
                feature.setGeometry(geom);
            }
        }

        // 属性名使用大写
        Iterator<String> it = row.getJson().keys();
        // Unlike save, fields come from the row's JSON keys rather than its field list. Each value
        // is read under the unbracketed name but stored under its upper-case form: "[name]" is
        // read as "name" and written as "NAME".
        while (it.hasNext()) {
            String field = it.next();
            if (field.contains("[")) {
                field = field.substring(1, field.length() - 1);
            }

            if (field.compareToIgnoreCase(primaryKey) == 0) {
                continue;
            }

            feature.setValue(field.toUpperCase(), row.getValue(field));
        }
        // The row id selects the native feature to replace and must parse as an int.
        feature.setFeatureId(Integer.parseInt(row.getId()));
        RunLogger.log("图形表更新内容：" + row.getJson().toString());
        boolean success = dataset.updateFeature(feature);

        // 更新完，要落盘
        flushNative();
        return success;
    }

    /**
     * 删除表记录
     *
     * @param row DataRow对象
     * @return 是否删除成功
     */
    @Override
    public boolean deleteFeature(DataRow row) {
        String uid = row.getId();
        RunLogger.log("图形表删除时的内容：" + row.getJson().toString());
        // Only the row id is used, and it must parse as an int; the flush below runs whether or
        // not the delete succeeded.
        boolean success = dataset.deleteFeature(Integer.parseInt(uid));

        // 删除后数据落盘
        flushNative();
        return success;
    }

    /**
     * Turns the request parts into a native query made of a filter, an envelope, and either all
     * fields or the listed ones; fields must be non-null because equals is called on it.
     */
    private mzQueryDef buildQuery(double minx, double miny,
                                  double maxx, double maxy,
                                  double tolerance, String fields, String where) {

        mzQueryDef querydef = new mzQueryDef();
        // An empty fields string asks for every field, and no field is then added by name.
        if (fields.equals("")) {
            querydef.setAllFields(1);
        }

        String condition;
        String strpart1 = where;
        String strpart2 = whereClause; //图层里面的
        // Both filters are joined only when both are non-empty: "A=1" and "B=2" give "A=1 and
        // B=2". Otherwise whichever one is non-empty is applied.
        if (!TextUtils.isEmpty(strpart1) && !TextUtils.isEmpty(strpart2)) {
            condition = strpart1 + " and " + strpart2;
        } else if (!TextUtils.isEmpty(strpart1)) {
            condition = strpart1;
        } else {
            condition = whereClause;
        }
        if (!TextUtils.isEmpty(condition)) {
            querydef.setWhereClause(condition);
        }

        querydef.setSpatialRelation(1);
        // The bounds are already in the layer's coordinate system, because query transforms the
        // request envelope before calling here.
        mzEnvelope env = new mzEnvelope();
        env.setMinX(minx);
        env.setMaxY(maxy);
        env.setMinY(miny);
        env.setMaxX(maxx);
        querydef.setEnvelope(env);

        if (fields.compareTo("") != 0) {
            // Names are split on commas without trimming: "NAME,AREA" adds NAME and AREA, while
            // "NAME, AREA" adds " AREA".
            String[] slitFields = fields.split(",");
            int count = slitFields.length;
            for (int i = 0; i < slitFields.length; i++) {
                querydef.addField(slitFields[i]);
            }
        }
        return querydef;
    }

    @Override
    public TableInfo getEditObject() {
        // Looked up by layer name, not table name; setLayer ties the shared table to this layer on
        // every call.
        TableInfo table = ConfigManager.getInstance().getTableInfo(layerName);
        if (table != null) {
            table.setLayer(this);
        }
        return table;
    }

    @Override
    public CoordinateSystem getSpatialRef() {
        return this.spatialRef;
    }

    @Override
    public Cursor2 query(QueryRequest query, CancelToken token) {
        // 几何转图层坐标系
        Envelope evl = query.getGeometry();
        CoordinateSystem sr = evl.getCoordinateSystem();
        evl = CoordinateSystem.transform(sr, spatialRef, evl);

        double dMinx = evl.getMinX();
        double dMaxy = evl.getMaxY();
        double dMaxx = evl.getMaxX();
        double dMiny = evl.getMinY();
        double dTolerance = query.getTolerance();
        String where = query.getWhereClause();
        String fields = query.getFieldNames();
        mzQueryDef queryDef = buildQuery(dMinx, dMiny, dMaxx, dMaxy, dTolerance, fields, where);

        // Tolerance goes to the native query call, not into the query definition.
        mzFeatureCursor cursor = dataset.query(queryDef, dTolerance);
        if (cursor == null) {
            return null;
        }

        // Cancellation is checked only after the native query returns; a cancelled request
        // releases the native cursor here, so the caller gets null and has nothing to close.
        if (token != null && token.isCanceled()) {
            cursor.close();
            cursor.destroy();
            return null;
        }

        // The returned cursor owns the native one, and the caller must close it to release it.
        return new CursorImpl(this, cursor, query.getFields());
    }

    @Override
    public Workspace getWorkspace() {
        return workspace;
    }

    @Override
    public String getName() {
        return layerName;
    }

    @Override
    public String getTableName() {
        String name = dataset.getTableName();
        if (name == null) {
            name = layerName;
        }

        return name;
    }

    public mzDatasetVector getDataset() {
        return dataset;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    @Override
    public Envelope getExtent() {
        mzEnvelope env = dataset.getExtent();
        // Envelope takes minX, maxX, minY, maxY in that order, unlike the minx, miny, maxx, maxy
        // order of buildQuery.
        return new Envelope(this.spatialRef, env.getMinX(), env.getMaxX(), env.getMinY(), env.getMaxY());
    }

    @Override
    public FieldList getFieldList() {
        // Built on the first call and reused afterwards, so the dataset's field infos are read
        // only once.
        if (fieldList == null) {
            mzFieldInfos fields = dataset.getFieldInfos();

            fieldList = new FieldListImpl(fields);
        }

        return fieldList;
    }

    @Override
    public GeometryType getGeometryType() {
        int type = dataset.getGeometryType();
        // Native codes other than 1, 2, 3 and 5 fall back to Unknown.
        switch (type) {
            case 1:
                return GeometryType.GeometryTypePoint;
            case 5:
                return GeometryType.GeometryTypePolygon;
            case 3:
                return GeometryType.GeometryTypePolyline;
            case 2:
                return GeometryType.GeometryTypeMultiPoint;
            default:
                return GeometryType.GeometryTypeUnknown;
        }
    }

    @Override
    public Geometry2 loadFeatureGeometry(String uid) {
        // A uid that is not an int throws NumberFormatException; if getFeature returns null, the
        // result is null because FeatureImpl returns null geometry for a null feature.
        mzFeature feature = dataset.getFeature(Integer.parseInt(uid));
        FeatureImpl featureImpl = new FeatureImpl(this, feature);
        return featureImpl.getGeometry();
    }

    /**
     * 刷新原始数据入列数据库
     */
    private void flushNative() {
        // A new UniNativeDB wrapper is made over the workspace's handle on each flush, which
        // requires the workspace to have a data source set.
        long handle = getWorkspace().getHandle();
        UniNativeDB nativeDB = new UniNativeDB(handle);
        DatabaseSync.flush(nativeDB);
    }

    @Override
    public String save(DataRow row) {
        String uid = "";
        // Update runs when the row JSON has a pk_uid key and a non-empty id, otherwise insert; a
        // new row without pk_uid is inserted and gets pk_uid set by insertFeature.
        if (row.getJson().has("pk_uid") && !row.getId().equals("")) {
            uid = updateFeature(row);
        } else {
            uid = insertFeature(row);
        }

        // 每个新建或更改后面都有
        flushNative();

        return uid;
    }

}
