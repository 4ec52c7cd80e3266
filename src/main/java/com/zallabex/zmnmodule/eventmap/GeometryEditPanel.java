/*
 * Drives the sketch-editing toolbar and a numeric input box over the map's first MeasureLayer, and
 * moves geometries between that layer and an event's JSON record. loadGeometry parses WKT entries
 * from the record's spatial object into features on the layer. The user then sketches, selects and
 * edits them through SketchTool commands, and buildJson writes the layer's features back as WKT
 * with rounded area or length and empties the layer. inputValue is shared state: the text watcher
 * updates it on every edit of the input box, and applyPendingValue or applyValueToChecked copy it
 * into a feature. setCommandDispatcher must be called before any method that sends sketch commands
 * or asks for points.
 */
package com.zallabex.zmnmodule.eventmap;

import android.app.Dialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.common2.AppConfig;
import com.calvira.dradavo.common.NumberUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorvetec.api.geometry.mzConverter;
import com.lorvetec.api.geometry.mzGeometry;
import com.lorvetec.api.geometry.mzMultiLineString;
import com.lorvetec.api.geometry.mzMultiPolygon;
import com.lorvetec.api.geometry.mzPoint;
import com.calvira.dradavo.view.DialogHelper;
import com.zallabex.zmnmodule.activity.XHMainActivity;
import com.zallabex.zmnmodule.bean.BCHFeatureBean;
import com.zallabex.zmnmodule.layer.MeasureLayer;

import app.geometry.CoordinateList;
import app.geometry.GeoPoint;
import geo.mobile.map.sdk.core.data.geometry.Geometry2;
import gis.map.sdk.core.engine.data.geometry.PolygonFeature;
import app.geometry.crs.CoordinateSystem;
import app.map.geometry.projection.ZoneType;
import app.map.geometry.util.GeoUtils;
import app.map.layer.MapLayer;
import app.map.draw.MeasureTool;
import app.sketch.tool.SketchTool;

import java.util.List;

/**
 * 编辑状态时，几何对象的编辑管理。
 * <p>
 * 包含编辑工具条图标的显示，几何对象的保存、删除、地块面积的显示设置和尺寸值的修改。
 */
public class GeometryEditPanel {

    /**
     * Value most recently parsed from the input box. It falls back to 1.0 when the text is empty,
     * is the string "null" or is not a number, and applyPendingValue resets it to 1.0 after use.
     */
    public double inputValue = 1.0;
    private XHMainActivity activity;
    private LinearLayout container;
    private ImageView areaIcon, lineIcon, drawIcon;
    private RelativeLayout editLayout;
    private EditText valueEdit;
    /**
     * Sketch tool that receives string commands and reports whether points exist. It stays null
     * until setCommandDispatcher is called, so startCenterPoint, confirmDiscard and the
     * non-measure path of finishSketch depend on that call.
     */
    private SketchTool commandDispatcher;

    public GeometryEditPanel(XHMainActivity activity, LinearLayout container, ImageView areaIcon,
                             ImageView lineIcon, ImageView drawIcon,
                             RelativeLayout editLayout, EditText valueEdit) {
        this.activity = activity;
        this.container = container;
        this.areaIcon = areaIcon;
        this.lineIcon = lineIcon;
        this.drawIcon = drawIcon;
        this.editLayout = editLayout;
        this.valueEdit = valueEdit;

    }

    /**
     * For polygon or line data, shows the area and draw icons and hides the line icon; for point
     * data, shows only the draw icon. Any other data type leaves all three icons as they were.
     */
    private void showAreaIcons(String value) {
        if ("MIAN".equalsIgnoreCase(value) || "XIAN".equalsIgnoreCase(value)) {
            areaIcon.setVisibility(View.VISIBLE);
            lineIcon.setVisibility(View.GONE);
            drawIcon.setVisibility(View.VISIBLE);
        } else if ("DIAN".equalsIgnoreCase(value)) {

            areaIcon.setVisibility(View.GONE);
            lineIcon.setVisibility(View.GONE);
            drawIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same as showAreaIcons except that the line icon is shown in both cases.
     */
    private void showLineIcons(String value) {
        if ("MIAN".equalsIgnoreCase(value) || "XIAN".equalsIgnoreCase(value)) {

            areaIcon.setVisibility(View.VISIBLE);
            lineIcon.setVisibility(View.VISIBLE);
            drawIcon.setVisibility(View.VISIBLE);
        } else if ("DIAN".equalsIgnoreCase(value)) {

            areaIcon.setVisibility(View.GONE);
            lineIcon.setVisibility(View.VISIBLE);
            drawIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 根据采集工具和事件需要采集的类型，设置编辑工具条上各个图标的显示/隐藏控制。
     *
     * @param acquireTool 采集工具的类型
     * @param dataType    事件中需要采集的数据几何对象的类型
     */
    public void showToolIcons(String acquireTool, String dataType) {

        // The container becomes visible for any tool, but icons change only for the three tool
        // labels below; an unknown tool shows the container with its previous icon states.
        container.setVisibility(View.VISIBLE);
        if ("手绘".equals(acquireTool) || "轨迹".equals(acquireTool)) {

            showAreaIcons(dataType);

        } else if ("中心\n落点".equals(acquireTool)) {

            showLineIcons(dataType);
        }
    }

    /**
     * 发送屏幕中心点命令。
     */
    public void startCenterPoint() {
        commandDispatcher.handleCommand("CommandScreenCenterPoint");
    }

    /**
     * 从数据图层中找到专属编辑图层。
     *
     * @return 返回专属的数据编辑图层
     */
    public MeasureLayer findGeoLayer() {
        // Returns the first MeasureLayer in the map's layer order, or null when the map has none;
        // every layer-dependent method below does nothing on null.
        for (MapLayer layer : activity.getMapControl().getGeoMap().getLayers()) {
            if (layer instanceof MeasureLayer)
                return (MeasureLayer) layer;
        }
        return null;
    }

    /**
     * Clears the input box before detaching the watcher, so the still-attached watcher sees the
     * empty text and resets inputValue to 1.0.
     */
    public void resetEditor() {
        editLayout.setVisibility(View.GONE);
        valueEdit.setText("");
        valueEdit.removeTextChangedListener(inputWatcher);
    }

    /**
     * 根据地图中选择的要素，设置编辑状态面板的状态。
     */
    public void prepareEditForFeature() {
        // Starts from a hidden editor, so the box stays closed unless the selection is a checked
        // point.
        hideEditor();

        MeasureLayer layer = findGeoLayer();

        if (null != layer) {
            BCHFeatureBean gisFeatureBean = layer.getSelectedFeature();
            if (null != gisFeatureBean) {

                Geometry2 geometry = gisFeatureBean.getiGeometry();
                // 只针对选中的点状图形显示数值编辑框
                if (geometry instanceof GeoPoint && gisFeatureBean.isCheck()) {
                    // The point's stored value is shown in the box and seeds inputValue; the
                    // toolbar is forced to the hand-drawn point layout, which shows only the draw
                    // icon.
                    showEditor(String.valueOf(gisFeatureBean.getiGeometryAreaOrLength()));
                    showToolIcons("手绘", "DIAN");
                }

            }
        }
    }

    /**
     * Writes inputValue into the last feature of the layer and then resets inputValue to 1.0, so
     * the next feature does not inherit it; an empty list leaves both untouched.
     */
    public void applyPendingValue() {

        MeasureLayer layer = findGeoLayer();
        if (null != layer) {
            List<BCHFeatureBean> featureList = layer.getFeatures();

            if (null != featureList && featureList.size() > 0) {

                BCHFeatureBean gisFeatureBean = featureList.get(featureList.size() - 1);
                gisFeatureBean.setiGeometryAreaOrLength(inputValue);
                inputValue = 1.0;

            }
        }
    }

    /**
     * Only the first checked feature in list order receives inputValue before the map is redrawn;
     * inputValue is not reset here.
     */
    public void applyValueToChecked() {
        MeasureLayer layer = findGeoLayer();
        if (null != layer) {
            List<BCHFeatureBean> featureList = layer.getFeatures();
            for (BCHFeatureBean gisFeatureBean : featureList) {
                if (gisFeatureBean.isCheck()) {
                    gisFeatureBean.setiGeometryAreaOrLength(inputValue);
                    MapzoneApplication.getInstance().getMapControl().refresh();
                    break;
                }
            }
        }
    }

    /**
     * Reparses the whole text after each edit, so partial input such as "-" or "." yields 1.0
     * until it becomes a valid number.
     */
    TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String jsonData = s.toString();
            inputValue = parseValue(jsonData);
            Log.e("jsonData-InputArea", jsonData);
        }
    };

    /**
     * Returns 1.0 for empty input, the literal text "null" or anything Double.parseDouble rejects;
     * for example "2.5" gives 2.5 and "abc" gives 1.0.
     */
    private double parseValue(String strValue) {
        if (!TextUtils.isEmpty(strValue) && !strValue.equals("null")) {
            try {
                return Double.parseDouble(strValue);
            } catch (NumberFormatException e) {
                return 1.0;
            }
        } else {
            return 1.0;
        }
    }

    public void confirmDiscard() {
        // Without sketched points there is nothing to discard, so no dialog is shown.
        if (!commandDispatcher.hasPoints()) {
            return;
        }
        DialogHelper.getInstance();
        DialogHelper.showCancelableMessage(activity, AppConfig.appName, "是否放弃本次正在编辑的图形？",
                false, new DialogHelper.SafeClickListener() {
                    @Override
                    public void onClickListener_try(View view, Dialog dialog) {
                        dialog.dismiss();

                        // The cancel button only closes the dialog; any other button also clears
                        // the sketched points.
                        if (view.getId() == R.id.dialog_cancel) {
                            return;
                        }

                        commandDispatcher.handleCommand("CommandClearPoints");
                    }
                });
    }

    public void setCommandDispatcher(SketchTool sketchTool) {
        commandDispatcher = sketchTool;
    }

    // 保留两位小数
    public double roundValue(double value) {

        // Used by buildJson for each AREA or LENGTH value and again for the summed totals.
        return NumberUtils.roundToDouble(value, 2);
    }

    /**
     * 确认后删除编辑状态中当前选中的临时图形
     */
    public void confirmDelete() {

        MeasureLayer layer = this.findGeoLayer();
        if (null != layer) {

            // With no selection the user is told to pick a shape, and no confirmation dialog is
            // shown.
            if (null == layer.getSelectedFeature()) {
                DialogHelper.showMessage(activity, "请选择一个要删除的图形！");
                return;
            }

            DialogHelper.showCancelableMessage(activity, AppConfig.appName, "确认要删除当前选择的图形吗？",
                    false, new DialogHelper.SafeClickListener() {
                        @Override
                        public void onClickListener_try(View view, Dialog dialog) throws Exception {
                            dialog.dismiss();

                            if (view.getId() == R.id.dialog_cancel) {
                                return;
                            }

                            layer.removeSelectedFeature();

                            // Closes the value box and toolbar, which were set up for the removed
                            // selection.
                            hideEditor();
                        }
                    });
        }
    }

    /**
     * 需要开启编辑时，根据JSON字符串中的定义初始化图形图层和列表的显示内容
     *
     * @param geoShape 几何类型（MIAN、XIAN 或 DIAN）
     * @param jsonData 事件的JSON数据
     */
    public void loadGeometry(String geoShape, String jsonData) {
        Log.e("jsonData-refreshGeo", jsonData);

        JSONObject jsonObject = JSON.parseObject(jsonData);

        JSONObject areaJsonObject = null;

        // The uppercase SPATIAL_JSON key takes priority, and the lowercase key is read only when
        // the uppercase one yields no object; without either, nothing is loaded.
        if (jsonObject.containsKey("SPATIAL_JSON")) {
            areaJsonObject = jsonObject.getJSONObject("SPATIAL_JSON");
        }

        if (null == areaJsonObject && jsonObject.containsKey("spatial_json")) {
            areaJsonObject = jsonObject.getJSONObject("spatial_json");
        }
        if (null == areaJsonObject) return;

        JSONArray geoArrays = null;

        // geoShape picks which array to read; an unknown shape, or a missing or empty array,
        // returns without touching the layer.
        if ("MIAN".equalsIgnoreCase(geoShape)) {
            if (!areaJsonObject.containsKey("POLYGON_ARRAY")) return;

            geoArrays = areaJsonObject.getJSONArray("POLYGON_ARRAY");
        } else if ("XIAN".equalsIgnoreCase(geoShape)) {
            if (!areaJsonObject.containsKey("LINE_ARRAY")) return;

            geoArrays = areaJsonObject.getJSONArray("LINE_ARRAY");
        } else if ("DIAN".equalsIgnoreCase(geoShape)) {
            if (!areaJsonObject.containsKey("POINT_ARRAY")) return;

            geoArrays = areaJsonObject.getJSONArray("POINT_ARRAY");
        }

        if (null == geoArrays || geoArrays.size() == 0) {
            return;
        }

        MeasureLayer layer = this.findGeoLayer();

        if (null != layer) {
            for (int i = 0; i < geoArrays.size(); ++i) {

                Geometry2 geometry = null;

                JSONObject jobGeo = (JSONObject) geoArrays.get(i);
                String wktStr = jobGeo.getString("WKT");
                mzGeometry WKT = mzConverter.fromWkt(wktStr);

                // Multi-part geometries are accepted only with exactly one part, which is
                // converted on its own; entries with several parts, or of other WKT types, are
                // skipped without error.
                if (WKT instanceof mzMultiPolygon) {
                    mzMultiPolygon mzMultiPolygon = (mzMultiPolygon) WKT;
                    if (mzMultiPolygon.getCount() == 1) {
                        geometry = GeoUtils.convert(mzMultiPolygon.getPolygon(0));
                    }
                } else if (WKT instanceof mzMultiLineString) {
                    mzMultiLineString mzMultiLineString = (mzMultiLineString) WKT;

                    if (mzMultiLineString.getCount() == 1) {
                        geometry = GeoUtils.convert(mzMultiLineString.getPath(0));
                    }
                } else if (WKT instanceof mzPoint) {
                    geometry = GeoUtils.convert(WKT);
                }

                if (null != geometry) {
                    // Both the parsed WKT and the converted geometry get the default coordinate
                    // system before the feature is built.
                    CoordinateSystem coordinate = CoordinateSystem.getDefault();
                    WKT.setSpatialReference(coordinate.getReference());
                    geometry.setCoordinateSystem(coordinate);

                    double areaOrLength = 0;

                    // Points and polygons read their value from AREA, and lines read theirs from
                    // LENGTH; a missing or unparsable entry becomes 1.0 through parseValue.
                    if ("DIAN".equalsIgnoreCase(geoShape) ||
                            "MIAN".equalsIgnoreCase(geoShape)) {
                        areaOrLength = parseValue(jobGeo.getString("AREA"));

                    } else if ("XIAN".equalsIgnoreCase(geoShape)) {
                        areaOrLength = parseValue(jobGeo.getString("LENGTH"));

                    }

                    BCHFeatureBean aFeature = new BCHFeatureBean(geometry);
                    aFeature.setiGeometryAreaOrLength(areaOrLength);

                    layer.addFeature(aFeature);
                }
            }

            // 重绘地图
            MapzoneApplication.getInstance().getMapControl().refresh();
        }

    }

    /**
     * 图形绘制完毕事件的响应。
     */
    public void finishSketch() {
        // 测量工具时，把输入值写入选中的图形并隐藏编辑框
        if (MapzoneApplication.getInstance().getMapControl().getCurrentTool() instanceof MeasureTool) {
            applyValueToChecked();
            hideEditor();
        } else {
            // A sketch must have points before CommandSketchFinish is sent; an empty sketch only
            // shows a prompt.
            if (!commandDispatcher.hasPoints()) {

                DialogHelper.showMessage(activity, "请先绘制图形");
                return;
            }

            commandDispatcher.handleCommand("CommandSketchFinish");
        }
    }

    /**
     * Clears and detaches the value box, then hides the whole toolbar container.
     */
    public void hideEditor() {
        resetEditor();
        container.setVisibility(View.GONE);
    }

    /**
     * 将编辑的图形对象保存到事件记录JSON数据中。
     *
     * @param jsonData 事件原始数据
     * @return 修改后带空间对象的事件的JSON
     */
    public String buildJson(String jsonData) {

        // Returns jsonData unchanged when there is no MeasureLayer. Otherwise every feature is
        // serialized and the layer is emptied, so a second call finds no features.
        Log.e("jsonData-ToJson", jsonData);

        MeasureLayer layer = this.findGeoLayer();

        if (null != layer) {

            List<BCHFeatureBean> featureList = layer.getFeatures();
            JSONObject jsonObject = JSON.parseObject(jsonData);
            JSONObject areaJsonObject = null;
            if (jsonObject.containsKey("SPATIAL_JSON")) {
                areaJsonObject = jsonObject.getJSONObject("SPATIAL_JSON");
            }

            if (null == areaJsonObject && jsonObject.containsKey("spatial_json")) {
                areaJsonObject = jsonObject.getJSONObject("spatial_json");
            }
            if (null == areaJsonObject) {
                areaJsonObject = new JSONObject();
            }

            JSONArray jobArr = new JSONArray();
            // Ends up holding the geometry of the last feature, and that type alone chooses the
            // array key below; null means the layer was empty.
            Geometry2 type = null;
            // Sum of the already rounded per-feature values; for example, polygons of 10.5 and
            // 3.25 give 13.75, which is written as the string "13.75" under POLYGON_AREA.
            double areaCount = 0;

            for (int i = 0; i < featureList.size(); i++) {
                BCHFeatureBean gisFeatureBean = featureList.get(i);
                type = gisFeatureBean.getiGeometry();


                JSONObject geometryJson = new JSONObject();

                mzGeometry geometry = type.getNativeGeometry();

                String WKT = mzConverter.toWkt(geometry);
                Log.e("jsonData-WKT", WKT);
                geometryJson.put("WKT", WKT);

                // Polygons report computed area and lines report computed length, while points
                // report the value stored on the feature.
                if (type instanceof PolygonFeature) {
                    double alltemp = ((PolygonFeature) type).getArea(ZoneType.ZoneType3);
                    alltemp = roundValue(alltemp);
                    geometryJson.put("AREA", alltemp);
                    areaCount += alltemp;
                } else if (type instanceof CoordinateList) {
                    double alltemp = ((CoordinateList) type).getLength(ZoneType.ZoneType3);
                    alltemp = roundValue(alltemp);
                    geometryJson.put("LENGTH", alltemp);
                    areaCount += alltemp;
                } else if (type instanceof GeoPoint) {
                    double alltemp = gisFeatureBean.getiGeometryAreaOrLength();
                    alltemp = roundValue(alltemp);
                    geometryJson.put("AREA", alltemp);
                    areaCount += alltemp;
                }

                jobArr.add(geometryJson);
            }

            Log.e("jsonData-area", "" + areaCount);

            if (type == null) {
                // With no features, the array key comes from the editor type saved by
                // MapPageStore, giving an empty array and a "0" total; if that type is blank or
                // unknown, the spatial object keeps its previous arrays.
                String editorType = MapPageStore.getInstance(activity).getValue("EVENT_EDITOR_TYPE");

                if (!TextUtils.isEmpty(editorType)) {
                    if ("MIAN".equals(editorType)) {
                        areaJsonObject.put("POLYGON_ARRAY", jobArr);
                        areaJsonObject.put("POLYGON_AREA", "0");
                    } else if ("XIAN".equals(editorType)) {
                        areaJsonObject.put("LINE_ARRAY", jobArr);
                        areaJsonObject.put("LINE_LENGTH", "0");
                    } else if ("DIAN".equals(editorType)) {
                        areaJsonObject.put("POINT_ARRAY", jobArr);
                        areaJsonObject.put("POINT_AREA", "0");
                    }
                }

            } else {

                // All entries go into the array named for the last feature's type, even if earlier
                // features had another type.
                if (null != type && type instanceof PolygonFeature) {
                    areaJsonObject.put("POLYGON_ARRAY", jobArr);
                    areaJsonObject.put("POLYGON_AREA", "" + roundValue(areaCount));
                }

                if (null != type && type instanceof CoordinateList) {
                    areaJsonObject.put("LINE_ARRAY", jobArr);
                    areaJsonObject.put("LINE_LENGTH", "" + roundValue(areaCount));
                }
                if (null != type && type instanceof GeoPoint) {

                    areaJsonObject.put("POINT_ARRAY", jobArr);
                    areaJsonObject.put("POINT_AREA", "" + roundValue(areaCount));
                }
            }

            // The result is always stored under the uppercase key, even when it was read from the
            // lowercase one, which also stays in the record.
            jsonObject.put("SPATIAL_JSON", areaJsonObject);
            jsonData = jsonObject.toJSONString();
            Log.e("jsonData", jsonData);

            // Features are cleared only after the JSON string has been built from them.
            layer.clearFeatures();
        }

        return jsonData;
    }

    /**
     * 显示数值编辑框并设置其中的值
     *
     * @param value 要显示的数值
     */
    public void showEditor(String value) {
        // inputValue is parsed here because the watcher may not be attached yet when setText runs;
        // removing before adding keeps a single watcher registered when showEditor runs
        // repeatedly.
        inputValue = parseValue(value);
        valueEdit.setText(value);
        valueEdit.removeTextChangedListener(inputWatcher);
        valueEdit.addTextChangedListener(inputWatcher);
        editLayout.setVisibility(View.VISIBLE);
    }
}
