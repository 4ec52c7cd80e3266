/*
 * Extends the shared form screen with an unsaved-changes guard and, when StatusFlags.mode is 0, a
 * panel summarising the form's drawn polygons, lines and points. onInitialize clears the
 * "ISCHANGED" setting, styles the title, builds the panel and makes the form read-only for a
 * "query" action; isBackIntercepted reads that same setting to ask before leaving. Counts and
 * totals come from a SPATIAL_JSON or spatial_json object inside the form JSON. Tapping a panel row
 * hands the current form JSON and a geometry type to the map's main activity.
 */
package com.zallabex.zmnmodule.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradavo.mapzone.config.APPConfiguration;

import com.lorvetec.common.activity.FormActivity;
import com.lorvetec.common.form.AppBootstrap;
import com.lorvetec.common.form.cell.FormDefinition;
import com.lorvetec.common.form.cell.JsonFormModel;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.view.DialogHelper;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.sos.StatusFlags;
import com.zallabex.zmnmodule.track.ServerUrls;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XmFormActivity extends FormActivity implements View.OnClickListener{
    private TextView lineCount;
    private TextView lineLength;
    private TextView pointCount;
    private TextView pointArea;
    private TextView polygonCount;
    private TextView polygonArea;
    private LinearLayout layoutEvent;
    private LinearLayout layoutDrawLine;
    private LinearLayout layoutDrawPoint;
    private LinearLayout layoutDrawPolygon;

    /**
     * Returning true keeps the screen open: with "ISCHANGED" set the user is asked first, any
     * button dismisses the dialog, and only sure clears the flag and finishes the activity.
     */
    @Override
    protected boolean isBackIntercepted() {
        boolean temp = AppSettings.getInstance().getBoolean("ISCHANGED", false);
        if (temp) {
            DialogHelper.showCancelableMessage(this, getString(R.string.app_name),
                    "有修改，返回将清空，确定退出吗？", false, new DialogHelper.SafeClickListener() {

                        @Override
                        public void onClickListener_try(View v, Dialog dialog) throws Exception {
                            int id = v.getId();
                            dialog.dismiss();
                            if (id == R.id.dialog_sure) {
                                AppSettings.getInstance().setBoolean("ISCHANGED", false);
                                createDictionaryModel();
                            }
                        }
                    });
            return true;// 有修改，不退出
        }
        return false;
    }

    private void createDictionaryModel(){
        finish();
    }

    @Override
    protected void onSafeResume() throws Exception {
        super.onSafeResume();
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        Log.e("jsonData-form", getIntent().getStringExtra("jsonData"));
        super.onInitialize(savedInstanceState);
        // The change flag is cleared on every open, so a flag left set by an earlier form does not
        // trigger the back prompt here.
        AppSettings.getInstance().setBoolean("ISCHANGED", false);
        applyTranslucentTitle();
        // The statistics panel and its click handlers are set up only in mode 0; in other modes
        // the panel's view fields stay null.
        if (StatusFlags.mode == 0) {
            initViews();
        }

        String formId = getIntent().getStringExtra("formId");
        String actionOption = getIntent().getStringExtra("actionOption");
        // Both extras must be non-empty before the form is looked up by id.
        if (!TextUtils.isEmpty(formId) &&
                !TextUtils.isEmpty(actionOption)) {
            FormDefinition form = AppBootstrap.getInstance().getForm(formId);
            // The "query" match ignores case, so "Query" or "QUERY" also mark the form read-only.
            if (actionOption.equalsIgnoreCase("query")) {
                form.setReadOnly(true);
            }
        }
    }

    private void initViews() {

        layoutEvent = findViewById(R.id.form_event_layout);
        layoutEvent.setVisibility(View.VISIBLE);

        layoutDrawPolygon = findViewById(R.id.form_event_draw_mian_rl);
        polygonCount = findViewById(R.id.event_draw_mian_count);
        polygonArea = findViewById(R.id.event_draw_mian_area_sum);
        layoutDrawLine = findViewById(R.id.form_event_draw_xian_rl);
        lineCount = findViewById(R.id.event_draw_xian_count);
        lineLength = findViewById(R.id.event_draw_xian_length_sum);
        layoutDrawPoint = findViewById(R.id.form_event_draw_dian_rl);
        pointCount = findViewById(R.id.event_draw_dian_count);
        pointArea = findViewById(R.id.event_draw_dian_area_sum);

        layoutDrawPolygon.setOnClickListener(this);
        layoutDrawLine.setOnClickListener(this);
        layoutDrawPoint.setOnClickListener(this);

        showStatistics();
    }

    /**
     * Reads geometry totals from the model returned by refreshMenu and writes them into the six
     * panel labels; a null model leaves the labels untouched.
     */
    private void showStatistics(){
        JsonFormModel model = (JsonFormModel) refreshMenu();
        if(model==null){
            return;
        }
        JSONObject json = model.getJson();
        JSONObject jsonObject = null;
        // 画图结果
        double sumArea = 0;// 面面积和
        double sumLineLenght = 0;// 线长度和
        double sumPointArea = 0;// 点面积和
        int polygonCounts = 0;// 多边形条数
        int lineCounts = 0;// 线条数
        int pointCounts = 0;// 点条数
        try {
            // The upper-case key wins when both are present; the lower-case key is used only when
            // the upper-case one is absent.
            if (json.has("SPATIAL_JSON") || json.has("spatial_json")) {
                if (json.has("SPATIAL_JSON")) {
                    jsonObject = json.getJSONObject("SPATIAL_JSON");
                }
                if (jsonObject == null && json.has("spatial_json")) {
                    jsonObject = json.getJSONObject("spatial_json");
                }
                // 多边形数据
                if (jsonObject.has("POLYGON_ARRAY")) {// 多边形
                    sumArea = jsonObject.getDouble("POLYGON_AREA");
                    JSONArray polygonArray = jsonObject
                            .getJSONArray("POLYGON_ARRAY");
                    if (polygonArray != null) {// 多边形条数
                        polygonCounts = polygonArray.length();
                    }
                }
                // 线数据
                if (jsonObject.has("LINE_ARRAY")) {
                    sumLineLenght = jsonObject.getDouble("LINE_LENGTH");
                    JSONArray lineArray = jsonObject
                            .getJSONArray("LINE_ARRAY");
                    if (lineArray != null) {// 线条数
                        lineCounts = lineArray.length();
                    }
                }
                // 点数据
                if (jsonObject.has("POINT_ARRAY")) {
                    sumPointArea = jsonObject.getDouble("POINT_AREA");
                    JSONArray pointArray = jsonObject
                            .getJSONArray("POINT_ARRAY");
                    if (pointArray != null) {// 点条数
                        pointCounts = pointArray.length();
                    }

                }
            }

        } catch (JSONException e) {
            // A JSON error stops parsing at that point; values read before it are still shown and
            // the rest stay 0.
            e.printStackTrace();
        }

        // Totals are doubles concatenated directly, so an area of 100 shows as 100.0.
        polygonCount.setText(polygonCounts + "块");
        polygonArea.setText(sumArea + "平方米");
        lineCount.setText(lineCounts + "块");
        lineLength.setText(sumLineLenght + "米");
        pointCount.setText(pointCounts + "块");
        pointArea.setText(sumPointArea + "平方米");
    }

    /**
     * 按配置版本设置标题栏和工具栏背景
     */
    private void applyTranslucentTitle() {
        // Only config version 2 replaces the title and toolbar backgrounds; other versions keep
        // the layout's own.
        if (ServerUrls.configVersion == 2) {
            findViewById(R.id.tv_translucent_head_title).setBackgroundResource(R.drawable.shape_title_bg);
            findViewById(R.id.toolbar_activity_base).setBackgroundResource(R.drawable.shape_title_bg);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The form JSON is taken from refreshMenu at click time and passed on as a string.
        JsonFormModel model = (JsonFormModel) refreshMenu();
        String jsonData = model.getJson().toString();
        // Each row maps to the type code sent as EVENT_EDITOR_TYPE: polygon row to MIAN, line row
        // to XIAN, point row to DIAN.
        if (id == R.id.form_event_draw_mian_rl) {// 多边形
            StartActivityProxy("MIAN", jsonData);
        } else if (id == R.id.form_event_draw_xian_rl) {// 线
            StartActivityProxy("XIAN", jsonData);
        } else if (id == R.id.form_event_draw_dian_rl) {// 点
            StartActivityProxy("DIAN", jsonData);
        }
    }

    /**
     * Builds the intent for the map's main activity with the business-event-editor page marker,
     * the geometry type, and this form's id, action option and JSON.
     */
    private void StartActivityProxy(String type, String jsonData) {
        String formId = getIntent().getStringExtra("formId");
        String actionOption = getIntent().getStringExtra("actionOption");

        // The configured main activity is used when one is set; otherwise XHMainActivity is the
        // fallback.
        Class<?> mainActivity = APPConfiguration.MainPager.getMainActivity();
        Intent intent;
        if (mainActivity != null) {
            intent = new Intent(context, mainActivity);
        } else {
            intent = new Intent(context, XHMainActivity.class);
        }


        // setFlags replaces any flags already on the intent with FLAG_ACTIVITY_NEW_TASK alone.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("PAGE_FOR_MAP", "PAGE_FROM_BUSINESS_EVENT_EDITOR");
        // EVENT_SELECT_POS is sent as the string "-1", so the receiver must read it with
        // getStringExtra.
        intent.putExtra("EVENT_SELECT_POS", "-1");
        intent.putExtra("EVENT_EDITOR_TYPE", type);
        intent.putExtra("formId", formId);
        intent.putExtra("jsonData", jsonData);
        intent.putExtra("actionOption", actionOption);
        startActivity(intent);
    }

}
