/*
 * Handles single taps on the map as point queries against the first tile layer that has a table
 * name. It checks the login and makes sure a form definition for that table is cached, fetching
 * field metadata from the server if it is not. It then posts the tapped map coordinate, the Base64
 * table name and an optional region filter to the query endpoint. The first returned record is
 * split into polygon vertices, which are drawn as an overlay, and attributes, which are shown in a
 * form popup built from the cached definition. Network callbacks run off the UI thread, so dialog,
 * toast and popup work is posted through the activity's runOnUiThread. The progress dialog, the
 * popup and the lazily built HTTP client are instance state shared across taps.
 */
package cn.dradavo.mapzone.pointquery;

import android.content.res.Configuration;
import android.graphics.PointF;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.activity.CreateMapActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.project.ServerConfig;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.lorvetec.common.form.AppBootstrap;
import com.lorvetec.common.form.cell.FormCell;
import com.lorvetec.common.form.cell.FormDefinition;
import com.lorvetec.common.form.cell.FormModel;
import com.lorvetec.common.form.cell.FormTab;
import com.lorvetec.common.form.cell.MapFormModel;
import com.draderio.core.data.table.FieldInfo;
import com.lorvetec.common.form.ui.adapter.FormDataAdapter;
import com.lorvetec.common.form.ui.popup.FormPopupWindow;
import com.lorvetec.common.util.JsonParamReader;
import com.calvira.dradavo.task.LoadingDialog;
import com.calvira.dradavo.task2.AsyncTaskBase;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.ListUtils;
import com.calvira.dradavo.view.DialogHelper;

import app.geometry.GeoPoint;
import app.map.layer.MapLayer;
import app.map.overlay.TrackOverlay;
import map.tile.layers.TileLayer2;
import gesture.event.TouchEvent;
import gesture.listener.TouchListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointQueryTool implements TouchListener {

    /**
     * Gates the Log.i output of logInfo and logDebug; its default is false.
     */
    private static boolean debugEnabled;
    private static final String TAG = "TAG";
    protected BaseMainActivity activity;
    /**
     * Reused across taps: showResult builds a new popup only when none exists or the current one
     * is hidden, and otherwise just swaps its adapter.
     */
    private FormPopupWindow popupWindow;
    /**
     * Assigned on the UI thread by showProgress and cleared by dismissProgress, which may be
     * called from a network thread.
     */
    private LoadingDialog progressDialog;
    /**
     * Time in milliseconds of the previous single tap, used by onSingleTap to drop taps that come
     * within 700 ms of it.
     */
    private long lastClickTime = 0L;
    /**
     * Counts onDown events since the last single tap; onSingleTap resets it to zero.
     */
    private int clickCount = 0;
    /**
     * Created on first use by getHttpClient and shared by the metadata fetch and the point query.
     */
    private okhttp3.OkHttpClient httpClient;

    /**
     * The activity supplies the map control, the views and the UI thread that every later step
     * posts to.
     */
    public PointQueryTool(BaseMainActivity activity) {
        this.activity = activity;
    }

    /**
     * Routes through logDebug, so nothing is written unless debugEnabled is set.
     */
    private static void logInfo(String message) {
        logDebug(message);
    }

    // Cache check: returns true if metadata is cached
    private boolean isMetadataCached(String layerName) {
        // The key comes from buildFormKey, the same key fetchMetadata uses to store a definition
        // and showResult uses to read it back.
        String tableName = AppBootstrap.buildFormKey(layerName);
        return AppBootstrap.getInstance().getFormDefinition(tableName) != null;
    }

    // Login validation: returns true if user is logged in
    private boolean isLoggedIn() {
        // When the tile login is flagged invalid, the user login is checked instead;
        // getLoginZqCode follows the same switch, so the region code comes from whichever login
        // passed here.
        if (LoginSet.isTileLoginInvalid) {
            return LoginSet.userLogin != null && LoginSet.userLogin.getLoginInfo() != null;
        }
        return LoginSet.tileLogin != null && LoginSet.tileLogin.getLoginInfo() != null;
    }

    // Core orchestrator: handles the tap flow
    private void handleTap(MotionEvent event, MapControl mapControl) {
        // Raw touch position in view pixels; it is converted to map coordinates only after the
        // layer and login checks pass.
        PointF screenPoint = new PointF(event.getX(), event.getY());
        TileLayer2 queryLayer = findQueryLayer(mapControl);
        if (queryLayer == null) {
            DialogHelper.showDefaultTitleMessage(activity, "没有获取到点查图层");
            return;
        }
        if (isLoggedIn()) {
            String layerName = queryLayer.getLayerName();
            String tableName = queryLayer.getLayerConfig().getTableName();
            // geoPoint is captured by the callback below, so the point queried after a metadata
            // fetch is still the one tapped, even if the map moves meanwhile.
            GeoPoint geoPoint = activity.getMapControl().screenToMap(screenPoint);
            // Results need the form definition to be displayed, so when it is missing the metadata
            // is fetched first and the query runs from the callback; if the fetch fails, the user
            // gets a message and no query is sent.
            if (isMetadataCached(tableName)) {
                queryPoint(geoPoint, tableName);
            } else {
                // Passing the shared client keeps this fetch from building a client of its own.
                fetchMetadata(tableName, layerName, getHttpClient(), new AsyncTaskBase<String>() {
                    @Override
                    protected void onResult(boolean success, String message) throws Exception {
                        if (success) {
                            queryPoint(geoPoint, tableName);
                        } else {
                            DialogHelper.showMessage(activity, "没有获取到表结构，无法显示表单。");
                        }
                    }
                });
            }
        } else {
            showToast("请先登录。");
        }
    }

    @Override
    public boolean onSingleTap(MotionEvent motionEvent, MapControl mapControl) {
        try {
            long now = System.currentTimeMillis();
            // Taps within 700 ms of the previous one are dropped; for example, taps at 1000 and
            // 1500 ms run only the first. lastClickTime is updated even for dropped taps, so a
            // steady run of taps 500 ms apart keeps being ignored after the first.
            if (now - lastClickTime > 700) {
                handleTap(motionEvent, mapControl);
            }
            lastClickTime = now;
        } catch (Exception e) {
            e.printStackTrace();
        }
        clickCount = 0;
        return true;
    }

    // Create HTTP client
    private static okhttp3.OkHttpClient createHttpClient() {
        // These 30-second connect, read and write timeouts apply to both the metadata request and
        // the point-query request.
        return new okhttp3.OkHttpClient.Builder()
                .connectTimeout(30L, java.util.concurrent.TimeUnit.SECONDS)
                .readTimeout(30L, java.util.concurrent.TimeUnit.SECONDS)
                .writeTimeout(30L, java.util.concurrent.TimeUnit.SECONDS)
                .build();
    }

    @Override
    public boolean onDown(MotionEvent motionEvent, MapControl mapControl) {
        // Only counts presses; returning false leaves the event unclaimed.
        clickCount++;
        return false;
    }

    private void queryPoint(GeoPoint geoPoint, String tableName) {
        // As written, shouldSkipPoint rejects no point; an override can refuse a location before
        // any network work or progress dialog starts.
        if (shouldSkipPoint(geoPoint)) return;
        String url = APPConfiguration.ProjectConfig.interfaceForQueryPoint;
        // Both the table name and the configured endpoint are required; if either is empty, a
        // toast is shown and the progress dialog never appears.
        if (TextUtils.isEmpty(tableName) || TextUtils.isEmpty(url)) {
            showToast("点查参数错误。");
            return;
        }
        showProgress();
        try {
            // The table name is sent Base64-encoded with no line breaks, from getBytes() in the
            // platform default charset.
            String base64Table = Base64.encodeToString(tableName.getBytes(), Base64.NO_WRAP);
            // Relative endpoints get the server address prefixed by buildUrl.
            url = buildUrl(url);
            OkHttpClient client = getHttpClient();
            String postData = buildRequestParams(geoPoint, base64Table);
            // All the JSON parameters travel as a single form field named param.
            FormBody body = new FormBody.Builder().add("param", postData).build();
            Request request = new Request.Builder().url(url).post(body).build();
            // enqueue runs the call asynchronously, so the callbacks below run on an OkHttp worker
            // thread and must post UI work to the activity.
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    // A network failure only closes the progress dialog; no message is shown.
                    dismissProgress();
                }

                @Override
                public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                    try {
                        // A non-200 status shows the raw response body in a dialog instead of
                        // parsing it.
                        if (response.code() != 200) {
                            final String errorBody = response.body().string();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        dismissProgress();
                                        DialogHelper.showMessage(activity, "返回信息：\n" + errorBody);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            String responseData = response.body().string();
                            logInfo(tableName + "点查请求的数据：" + responseData);
                            // parseResponse does not throw on bad JSON; it returns an empty
                            // result, which showResult reports as no data.
                            QueryResult queryResult = parseResponse(responseData);
                            showResult(tableName, queryResult);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgress();
                                Toast.makeText(activity, "点查失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    Toast.makeText(activity, "点查失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    // QueryResult and parseResponse
    class QueryResult {
        /**
         * Vertices of the first ring of the returned polygon, in the app's current coordinate
         * system; the list stays empty when the response had no usable data.
         */
        public ArrayList<GeoPoint> points = new ArrayList<>();
        /**
         * Attribute values of the first returned record, keyed by field name, or null when parsing
         * never reached them.
         */
        public FormModel metadata;

        /**
         * A result counts as empty only when it has neither vertices nor attributes. If SHAPE
         * parsing throws, points stay empty and metadata stays null, so the tap is reported as
         * having no data.
         */
        public boolean hasNoData() {
            return ListUtils.isNullOrEmpty(points) && metadata == null;
        }
    }

    /**
     * Reads the response only when message equals success in any case and data is a non-empty
     * array, and then only its first element. Any JSON error keeps whatever was filled so far and
     * returns that result.
     */
    private QueryResult parseResponse(String response) {
        PointQueryTool.QueryResult result = new PointQueryTool.QueryResult();
        try {
            JsonParamReader reader = new JsonParamReader(new JSONObject(response));
            String msg = reader.getString("message");
            if (!msg.equalsIgnoreCase("success")) {
                return result;
            }
            JSONArray array = reader.getJSONArray("data");
            if (array == null || array.length() == 0) {
                return result;
            }
            JSONObject dataObject = array.getJSONObject(0);
            // SHAPE is parsed before the attributes, so bad geometry also leaves metadata null.
            result.points = parseShape(dataObject.getString("SHAPE"));
            result.metadata = parseAttributes(dataObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    // Find a TileLayer2 for query
    private TileLayer2 findQueryLayer(MapControl mapControl) {
        // Layers are scanned in the manager's order and the first TileLayer2 whose config names a
        // table is chosen; other layer types and tile layers without a table are skipped.
        for (MapLayer layer : mapControl.getTileLayerManager().getLayers()) {
            if (!(layer instanceof TileLayer2)) continue;
            TileLayer2 tileLayer = (TileLayer2) layer;
            String tableName = tileLayer.getLayerConfig().getTableName();
            if (!TextUtils.isEmpty(tableName)) {
                return tileLayer;
            }
        }
        return null;
    }

    // Parse geometry from response field: SHAPE
    private ArrayList<GeoPoint> parseShape(String shapeStr) throws JSONException {
        ArrayList<GeoPoint> points = new ArrayList<>();
        // SHAPE is itself a JSON string nested as coordinates[polygon][ring][vertex], and only the
        // first ring of the first polygon is kept. For example, {"coordinates":[[[[1,2],[3,4]]]]}
        // yields the two points (1,2) and (3,4).
        JSONObject shape = new JSONObject(shapeStr);
        JSONArray polygon = shape.getJSONArray("coordinates");
        JSONArray ring = polygon.getJSONArray(0).getJSONArray(0);
        for (int i = 0; i < ring.length(); i++) {
            double x = ring.getJSONArray(i).getDouble(0);
            double y = ring.getJSONArray(i).getDouble(1);
            // Each vertex is tagged with CreateMapActivity.coordinateSystem as it stands at parse
            // time.
            points.add(new GeoPoint(CreateMapActivity.coordinateSystem, x, y));
        }
        return points;
    }

    /**
     * Can be called from either the network thread or the UI thread because the dismiss itself is
     * posted to the UI thread; a null field makes repeat calls do nothing.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            // Keep a reference: the field is cleared before the UI thread runs this
            final LoadingDialog dialog = progressDialog;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.dismissDialog();
                }
            });
            progressDialog = null;
        }
    }

    private void showProgress() {
        // The dialog is created inside the posted runnable, so progressDialog stays null until the
        // UI thread runs it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog = new LoadingDialog(activity, "查询小班中");
                progressDialog.show();
            }
        });
    }

    /**
     * Posts to the UI thread, so it can be called from network callbacks as well as from UI code.
     */
    private void showToast(final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    // 如果当前坐标点不符合查询条件，返回true，并跳过本次点击
    public boolean shouldSkipPoint(GeoPoint location) {
        return false;
    }

    /**
     * This and the remaining gesture callbacks all return false, so the tool acts only on single
     * taps and counts downs.
     */
    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent motionEvent, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean onMultiTouchStart(TouchEvent touchEvent, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean onLongPress(MotionEvent motionEvent, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean onMultiTouchMove(TouchEvent touchEvent, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean onMultiTouchEnd(TouchEvent touchEvent, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean onShowPress(MotionEvent motionEvent, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean onUp(MotionEvent motionEvent, MapControl mapControl) {
        return false;
    }

    private static void logDebug(String message) {
        if (debugEnabled) {
            Log.i(TAG, message);
        }
    }

    /**
     * Copies every key except SHAPE as a string. A key ending in _DESC in any case writes its
     * value under the key minus those five characters, while a plain key is written only when no
     * value is set yet, so descriptions win in either key order. For example, LX=01 and
     * LX_DESC=Forest both leave LX as Forest.
     */
    private MapFormModel parseAttributes(JSONObject attributes) throws JSONException {
        MapFormModel queryResultModel = new MapFormModel();
        Iterator keyIterator = attributes.keys();
        while (keyIterator.hasNext()) {
            String key = (String) keyIterator.next();
            // Android's JSONObject.getString coerces non-string values such as numbers to their
            // text form.
            String value = attributes.getString(key);
            if (key.equals("SHAPE")) {
                continue;
            }
            // 如果是带_DESC结尾的，则取描述
            if (key.toUpperCase().endsWith("_DESC")) {
                String realKey = key.substring(0, key.length() - 5);
                queryResultModel.setValue(realKey, value);
                continue;
            }
            if (TextUtils.isEmpty(queryResultModel.getValue(key))) {
                queryResultModel.setValue(key, value);
            }
        }
        return queryResultModel;
    }

    // Lazy get or create HTTP client
    private okhttp3.OkHttpClient getHttpClient() {
        // Built once per tool on first use and reused by later taps.
        if (httpClient == null) {
            httpClient = createHttpClient();
        }
        return httpClient;
    }

    /**
     * Reads the region code from the same login that isLoggedIn checks; it expects that login and
     * its info to be present, which handleTap verifies before any query.
     */
    public String getLoginZqCode() {
        if (LoginSet.isTileLoginInvalid) {
            return LoginSet.userLogin.getLoginInfo().getZqcode();
        }
        return LoginSet.tileLogin.getLoginInfo().getZqcode();
    }

    // Build metadata FormDefinition from JSON response
    private static FormDefinition buildMetadata(String tableName, String layerName, JSONObject data) {
        // Turns the data array's field list into a one-tab form definition keyed by
        // buildFormKey(tableName) and titled with layerName. Each field becomes a cell built from
        // FieldInfo.toString() and the field name, and carries the field's decimal digits.
        JsonParamReader jsonParamReader = new JsonParamReader(data);
        JSONArray dataArray = jsonParamReader.getJSONArray("data");
        List parseFields = parseFields(dataArray);
        Collections.sort(parseFields, new Comparator<FieldInfo>() {
            @Override
            public int compare(FieldInfo fieldInfo, FieldInfo fieldInfo2) {
                // Sorts ascending by field id; for example, ids 5, 2, 9 become 2, 5, 9, which sets
                // the order of the cells.
                return fieldInfo.getFieldId() - fieldInfo2.getFieldId();
            }
        });
        List arrayList = new ArrayList();
        for (FieldInfo fieldInfo : (List<FieldInfo>) parseFields) {
            FormCell cell = new FormCell(0, fieldInfo.toString(), fieldInfo.getFieldName());
            cell.setDecimalDigits(fieldInfo.getDecimalDigits());
            arrayList.add(cell);
        }
        FormDefinition metadata = new FormDefinition(AppBootstrap.buildFormKey(tableName), layerName);
        metadata.addPage(new FormTab(arrayList));
        return metadata;
    }

    // Build request body for querying point
    private String buildRequestParams(GeoPoint position, String base64TableName) {
        // Produces JSON with type "1", the map coordinate as "x,y", the encoded table name, and a
        // Base64 filter only when the login's region code yields a where clause.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "1");
            // For example, a point at x=500.5, y=300.25 is sent as "500.5,300.25", using Java's
            // default double-to-string form.
            jsonObject.put("xy", position.getX() + "," + position.getY());
            jsonObject.put("tableName", base64TableName);
            String zqCode = getLoginZqCode();
            // 根据行政区生成查询条件：SHENG,XIAN,XIANG,CUN
            String whereClause = "";
            // An empty code or 200000 means no filter. Five fixed codes map to fixed SHENG lists
            // and are tested before the length rules, so they never fall through to XIAN.
            // Otherwise the code's length picks the column: 2 gives SHENG, 6 gives XIAN, 9 gives
            // XIANG and 12 gives CUN. For example, code 123456 gives XIAN = '123456', while any
            // other length leaves the clause empty and sends no filter.
            if (!TextUtils.isEmpty(zqCode) && !zqCode.equals("200000")) {
                // 表结构中的省、县、乡、村字段长度
                if (zqCode.equals("200001")) {
                    whereClause = "SHENG in ('31','32','33','34','35','36','37','41')";
                } else if (zqCode.equals("200002")) {
                    whereClause = "SHENG in ('42','43','45','46','52','54','44')";
                } else if (zqCode.equals("200003")) {
                    whereClause = "SHENG in ('14','50','61','62','63','64','65','95')";
                } else if (zqCode.equals("200004")) {
                    whereClause = "SHENG in ('11','12','13','15','21','23','91','92','93','94','22')";
                } else if (zqCode.equals("200005")) {
                    whereClause = "SHENG in ('53','51')";
                } else if (zqCode.length() == 2) {
                    whereClause = "SHENG = '" + zqCode + "'";
                } else if (zqCode.length() == 6) {
                    whereClause = "XIAN = '" + zqCode + "'";
                } else if (zqCode.length() == 9) {
                    whereClause = "XIANG = '" + zqCode + "'";
                } else if (zqCode.length() == 12) {
                    whereClause = "CUN = '" + zqCode + "'";
                }
            }
            if (!TextUtils.isEmpty(whereClause)) {
                // The clause is sent Base64-encoded under filter, the same way as the table name.
                whereClause = Base64.encodeToString(whereClause.getBytes(), Base64.NO_WRAP);
                jsonObject.put("filter", whereClause);
            }
        } catch (JSONException e) {
            // A JSON error is printed, and whatever was put so far is still returned.
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    // Show query result on UI thread
    private void showResult(String tableName, final QueryResult result) {
        // Everything below runs on the UI thread, and the progress dialog is closed first whether
        // or not any data came back.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                if (result.hasNoData()) {
                    showToast("未获取到点查数据。");
                    return;
                }
                // The shape is drawn even when no attributes came back.
                drawResult(result);
                if (result.metadata != null) {
                    // The popup needs the cached definition; when none is cached, only the drawn
                    // shape is left on the map.
                    FormDefinition metadata = AppBootstrap.getInstance().getFormDefinition(AppBootstrap.buildFormKey(tableName));
                    if (metadata == null) return;
                    FormDataAdapter adapter = new FormDataAdapter(metadata, result.metadata);
                    // If popup window already exists, just update adapter
                    if (popupWindow == null || !popupWindow.isShowing()) {
                        final PointQueryTool.PopupLayout layout = computePopupLayout(activity);
                        popupWindow = new FormPopupWindow(activity, layout.popupWidth, layout.popupHeight);
                        final View topView = activity.findViewById(R.id.coordinate_top_view_main_activity);
                        if (topView != null) {
                            popupWindow.showAt(topView, layout.popupX, layout.popupY);
                            // Closing the popup clears every map overlay, which removes the drawn
                            // shape.
                            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                @Override
                                public void onDismiss() {
                                    MapControl mapControl = activity.getMapControl();
                                    mapControl.getGeoMap().clearOverlays();
                                    mapControl.getGeoMap().refresh();
                                }
                            });
                        }
                    }
                    popupWindow.setAdapter(adapter);
                }
            }
        });
    }

    /**
     * Pixel size and offset of the result popup, filled in by computePopupLayout.
     */
    private class PopupLayout {
        int popupWidth;
        int popupHeight;
        int popupX;
        int popupY;
    }

    private PopupLayout computePopupLayout(BaseMainActivity activity) {
        PopupLayout layout = new PopupLayout();
        layout.popupY = 0;
        // Orientation comes from the saved AppScreenOrientation setting, which defaults to
        // landscape, not from the device.
        int orientation = AppSettings.getInstance().getInt("AppScreenOrientation", Configuration.ORIENTATION_LANDSCAPE);
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            float density = activity.getResources().getDisplayMetrics().density;
            View contentView = activity.findViewById(R.id.fl_main_content_main_activity);
            int topHeight = 56;
            if (APPConfiguration.MainPager.isShowTrackButton) {
                topHeight = 112;
            }
            if (APPConfiguration.MainPager.isShowCreateButton) {
                topHeight += 36;
                topHeight += 30;
            }
            topHeight += 36;
            topHeight += 16;
            topHeight += 48;
            topHeight += 8;
            // The height is the measured content height minus a stack of dp offsets. With both
            // buttons shown, 112+36+30+36+16+48+8 = 286 dp, so at density 2 a 1400 px content view
            // gives 1400-572 = 828 px; with neither button the stack is 164 dp.
            layout.popupHeight = (int) (contentView.getMeasuredHeight() - topHeight * density);
            layout.popupWidth = (int) activity.getResources().getDimension(R.dimen.pq_popu_window_width);
            layout.popupX = (int) (12 * density);
        } else {
            float density = activity.getResources().getDisplayMetrics().density;
            float margin = 60 * density;
            View contentView = activity.findViewById(R.id.fl_main_content_main_activity);
            int contentHeight = contentView.getMeasuredHeight();
            int contentWidth = contentView.getMeasuredWidth();
            // In portrait the popup takes half the content height. Narrow views under 500 dp get a
            // centered popup with 60 dp side margins: a 720 px view at density 2 gives a 480 px
            // width at x=120. Wider views use the fixed dimension, 12 dp from the left and 60 dp
            // down.
            layout.popupHeight = contentHeight / 2;
            if (contentWidth < 500 * density) {
                layout.popupWidth = (int) (contentWidth - margin * 2);
                layout.popupX = (contentWidth - layout.popupWidth) / 2;
            } else {
                layout.popupWidth = (int) activity.getResources().getDimension(R.dimen.pq_popu_window_width);
                layout.popupX = (int) (12 * density);
                layout.popupY = (int) margin;
            }
        }
        return layout;
    }

    // Draw the queried shape on the map
    private void drawResult(QueryResult result) {
        // Replaces every existing overlay with one track overlay through the polygon's vertices,
        // using the application's map control.
        if (result.points != null) {
            MapControl mapControl = MapzoneApplication.getInstance().getMapControl();
            mapControl.getGeoMap().clearOverlays();
            TrackOverlay trackOverlay = new TrackOverlay(mapControl);
            trackOverlay.addPoints(result.points);
            mapControl.getGeoMap().addOverlay(trackOverlay);
            mapControl.getGeoMap().refresh();
        }
    }

    /**
     * Keeps only fields whose trimmed S_CANSHOW equals 是, and reads decimal digits only for DOUBLE
     * fields, defaulting to 0. The first JSON error stops the loop, so fields after a bad entry
     * are dropped while earlier ones are kept.
     */
    private static List<FieldInfo> parseFields(JSONArray data) {
        List fields = new ArrayList();
        int length = data.length();
        for (int i = 0; i < length; i++) {
            try {
                JsonParamReader field = new JsonParamReader(data.getJSONObject(i));
                String canShow = field.getString("S_CANSHOW");
                String fieldName = field.getString("S_FIELDNAME");
                String alias = field.getString("S_FIELDALIASNAME");
                int id = field.getInt("I_FIELDID");
                String dataType = field.getString("S_DATATYPE", "TEXT");
                int decimalDigits = 0;
                if ("DOUBLE".equalsIgnoreCase(dataType)) {
                    decimalDigits = field.getInt("i_decimaldigits", 0);
                }
                if (canShow.trim().equals("是")) {
                    fields.add(new FieldInfo(id, fieldName, alias, decimalDigits));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                break;
            }
        }
        return fields;
    }

    // Fetch metadata: simple overload with default OkHttpClient
    public static void fetchMetadata(final String tableName, final String layerName, AsyncTaskBase<String> callback) {
        // Use default client
        fetchMetadata(tableName, layerName, null, callback);
    }

    // Fetch metadata: full overload with provided OkHttpClient
    public static void fetchMetadata(
            final String tableName,
            final String layerName,
            okhttp3.OkHttpClient httpClient,
            final AsyncTaskBase<String> callback) {
        // Returns without calling the callback when the table name is empty, a definition is
        // already cached, or the endpoint is unset.
        if (TextUtils.isEmpty(tableName)) {
            return;
        }
        String cacheName = AppBootstrap.buildFormKey(tableName);
        FormDefinition metadata = AppBootstrap.getInstance().getFormDefinition(cacheName);
        if (metadata != null) {
            return;
        }
        String url = APPConfiguration.ProjectConfig.interfaceForQueryGetDataDetails;
        if (TextUtils.isEmpty(url)) {
            return;
        }
        String base64Table = Base64.encodeToString(tableName.getBytes(), Base64.NO_WRAP);
        url = buildUrl(url);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("tableName", base64Table);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Use provided client or create new one
        okhttp3.OkHttpClient client = httpClient != null ? httpClient : createHttpClient();
        FormBody body = new FormBody.Builder().add("param", jsonObject.toString()).build();
        Request request = new Request.Builder().url(url).post(body).build();
        // Results reach the caller through notifyResult; failure messages name the layer, or the
        // table when the layer name is empty.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                if (callback != null) {
                    String message = TextUtils.isEmpty(layerName)
                            ? tableName
                            : layerName;
                    callback.notifyResult(false, message + "获取元数据失败：" + e.toString());
                }
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                if (response.code() != 200) {
                    if (callback != null) {
                        String name = TextUtils.isEmpty(layerName)
                                ? tableName
                                : layerName;
                        callback.notifyResult(false, name + "获取元数据失败 code=" + response.code());
                    }
                } else {
                    try {
                        String responseData = response.body().string();
                        logInfo(tableName + "获取数据结构：" + responseData);
                        JSONObject data = new JSONObject(responseData);
                        // The definition goes into the shared AppBootstrap cache, where
                        // isMetadataCached and showResult find it under the same key.
                        FormDefinition metadata = buildMetadata(tableName, layerName, data);
                        if (metadata != null) {
                            AppBootstrap.getInstance().addFormDefinition(metadata);
                        }
                        if (callback != null) {
                            callback.notifyResult(true, null);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private static String buildUrl(String url) {
        if (!url.contains("http://")) {
            url = "http://" + ServerConfig.getServerAddress() + url;
        }
        return url;
    }

    public void dismissPopup() {
        // Does nothing when no popup exists or it is hidden; dismissing a shown popup runs the
        // listener set in showResult, which clears the map overlays.
        if (popupWindow == null || !popupWindow.isShowing()) {
            return;
        }
        popupWindow.dismiss();
    }
}
