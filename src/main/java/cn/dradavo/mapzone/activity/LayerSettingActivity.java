/*
 * Shows the properties of one map feature layer, chosen by the "FeatureLayerName" intent extra,
 * and lets the user edit its zoom-out and zoom-in scales and its transparency. onInitialize loads
 * the layer from the application's map. initView then finds the views, fills them through bindData
 * and wires up the scale dialog, the transparency seek bar and its plus and minus buttons. Toolbox
 * and menu entries open other layer screens. Edits stay in the views until a back press reaches
 * applyLayerSettings: the two scale fields hold the scales and the tag on the percent view holds
 * the alpha (0..255), and only then are they written to the layer, the map redrawn and the map
 * state saved.
 */
package cn.dradavo.mapzone.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.ShortcutToolBoxAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.ShortcutToolBoxBean;
import cn.dradavo.mapzone.common2.AppConfig;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.groupingstatistics.GroupingStatisticsActivity;
import com.calvira.dradavo.common.NumberParser;
import cn.dradavo.mapzone.view.LongClickButton;
import cn.dradavo.mapzone.view.ActionPopupMenu;

import com.draderio.core.data.table.CheckErrorRecord;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.task2.ItemClickListener;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.view.DialogHelper;

import app.map.geometry.Envelope;
import gis.sdk.core.base.engine.data.project.ProjectLoader;
import app.map.layer.FeatureLayer;
import workspace.mapzone.LayerImpl;

import java.text.DecimalFormat;
import java.util.ArrayList;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class LayerSettingActivity extends MzTitleBarActivity {

    /**
     * Display-only fields, each filled once by bindData.
     */
    private TextView layerNameView, tableNameView, layerTypeView, storageLocationView, coordinateSystemView,
            recordSizeView, dataRangeView;

    /**
     * Hold the zoom-out and zoom-in scale denominators as text. The scale dialog and the edit
     * dialog both write them, and applyLayerSettings parses them on exit.
     */
    private EditText zoomOutEdit, zoomInEdit;
    /**
     * Its range is 0..255 once initView sets the max. Its progress is 255 minus the alpha, so
     * moving it right makes the layer more transparent.
     */
    private SeekBar alphaSeekBar;
    /**
     * Shows transparency as a whole percent and carries the current alpha in its tag.
     */
    private TextView alphaValueView;
    private String layerName;
    /**
     * Looked up by name in loadLayer; nearly every other method reads it, so loadLayer must run
     * before initView.
     */
    private FeatureLayer layer;

    private SafeClickListener zoomSettingClick = new SafeClickListener() {
        @Override
        public void onClick_try(View view) throws Exception {
            showScaleDialog();
        }
    };

    private SafeClickListener editClick = new SafeClickListener() {
        @Override
        public void onClick_try(View view) {
            setActionInfo("放大缩小比例尺");
            showEditDialog((TextView) view, view.getId());
        }
    };

    private void bindData() {
        layerNameView.setText(layer.getLayerName());
        tableNameView.setText(layer.getSource().getName());
        layerTypeView.setText(geometryTypeName());
        storageLocationView.setText(storageLocation());
        coordinateSystemView.setText(layer.getSpatialReference().getName());
        recordSizeView.setText(queryRecordCount() + "");
        // The cast drops any fraction, so a scale of 25000.7 shows as 25000.
        zoomOutEdit.setText((int) layer.getZoomOutScale() + "");
        zoomInEdit.setText((int) layer.getZoomInScale() + "");
        DecimalFormat df;
        // Geographic coordinates are in degrees, so up to seven decimals are kept, against two for
        // other systems. Trailing zeros are dropped, so 12.50 prints as 12.5.
        if (layer.getSpatialReference().isGeographic()) {// 判断是否为地理坐标系
            df = new DecimalFormat("0.#######");
        } else {
            df = new DecimalFormat("0.##");
        }
        Envelope extent = layer.getExtent();
        // Only minX is tested: any extent whose left edge is exactly 0 goes through the update
        // path below.
        if (extent.getMinX() != 0) {

            dataRangeView.setText(
                    "左:" + df.format(extent.getMinX()) + "  右:" + df.format(extent.getMaxX()) + "\n" + "下:"
                            + df.format(extent.getMinY()) + "  上:" + df.format(extent.getMaxY()));

        } else {

            // 范围尚未计算时，先更新数据集范围再读取
            ((LayerImpl) layer.getSource()).getDataset().updateExtent();

            // Read again because the earlier Envelope was taken before the update.
            extent = layer.getExtent();
            dataRangeView.setText(
                    "左:" + df.format(extent.getMinX()) + "  右:" + df.format(extent.getMaxX()) + "\n" + "下:"
                            + df.format(extent.getMinY()) + "  上:" + df.format(extent.getMaxY()));
        }

        // The tag on alphaValueView holds the layer alpha (0..255), which applyLayerSettings reads back
        // on exit. The seek bar stores the inverse, 255 - alpha, so 0 means opaque.
        int alpha = layer.getAlpha();
        // For example, alpha 128 gives (255-128)/255*100 = 49.8, truncated to 49 and shown as 49%.
        int progress = alphaToProgress(alpha);
        alphaValueView.setTag(alpha);
        alphaValueView.setText(percentText(progress));
        // initView attaches the change listener only after bindData, so this setProgress does not
        // reach onAlphaChanged; that is why the tag and text are set by hand above.
        alphaSeekBar.setProgress(255 - alpha);
    }

    /**
     * Each multi-part type shares the label of its single-part type, and any other geometry type
     * falls to the default label.
     */
    private String geometryTypeName() {
        String geometryType;
        switch (layer.getGeometryType()) {
            case GeometryTypePoint:
            case GeometryTypeMultiPoint:
                geometryType = "点";
                break;
            case GeometryTypePolyline:
            case GeometryTypeMultiPolyline:
                geometryType = "线";
                break;
            case GeometryTypePolygon:
            case GeometryTypeMultiPolygon:
                geometryType = "面";
                break;
            default:
                geometryType = "未知类型";
                break;
        }
        return geometryType;
    }

    private int queryRecordCount() {
        // Square brackets quote the table name as an identifier inside the SQL text.
        String countSql = "select count (pk_uid) from [" + layer.getSource().getName() + "]";
        CheckErrorRecord record = layer.getTable().getDatabase().query(countSql).getRow(0);
        // A missing first row yields a count of 0.
        if (record == null) {
            return 0;
        }
        return NumberParser.parseInt(record.getValue(0));
    }

    /**
     * Returns the app-wide data directory from settings, not a path read from this layer.
     */
    private String storageLocation() {
        return AppSettings.getInstance().getDataDir();
    }

    /**
     * One preset of the scale dialog. minScale goes to the zoom-out field and maxScale to the
     * zoom-in field, and toString shows 0 on either side as unlimited.
     */
    private class ScaleLevel {
        public int minScale;
        public int maxScale;
        public String levelName;

        public ScaleLevel(String name, int min, int max) {
            this.minScale = min;
            this.maxScale = max;
            this.levelName = name;
        }

        /**
         * Scales of 10000 and above are shown in units of 万 with one decimal, so 25000 becomes
         * 2.5万 and 250000 becomes 25.0万.
         */
        public String formatScale(int scale) {
            if (scale < 10000) {
                return String.valueOf(scale);
            } else {
                double newScape = scale / 10000.0;
                return String.format("%.1f" + "万", newScape);
            }
        }

        @Override
        public String toString() {
            // The zoom-in scale is listed first, so the 村级 entry reads 村级[1:2.5万-1:25.0万].
            String maxScale = this.maxScale == 0 ? "不限" : "1:" + formatScale(this.maxScale);
            String minScale = this.minScale == 0 ? "不限" : "1:" + formatScale(this.minScale);
            return levelName + "[" + maxScale + "-" + minScale + "]";
        }
    }

    /**
     * The list order is the order shown in the dialog, and the click handler indexes into it by
     * position. The first entry, 0/0, makes applyLayerSettings mark the layer always visible.
     */
    private ArrayList<ScaleLevel> buildScaleLevels() {
        ArrayList<ScaleLevel> list = new ArrayList<>();

        list.add(new LayerSettingActivity.ScaleLevel("保持显示", 0, 0));
        // 地块 has only a zoom-out limit and 市级 only a zoom-in limit; the levels between bound both
        // sides.
        list.add(new LayerSettingActivity.ScaleLevel("地块", 50000, 0));
        list.add(new LayerSettingActivity.ScaleLevel("村级", 250000, 25000));
        list.add(new LayerSettingActivity.ScaleLevel("乡级", 500000, 100000));
        list.add(new LayerSettingActivity.ScaleLevel("县级", 1000000, 250000));
        list.add(new LayerSettingActivity.ScaleLevel("市级", 0, 500000));
        return list;
    }

    private void loadLayer() {
        Intent intent = getIntent();
        layerName = intent.getStringExtra("FeatureLayerName");
        setTitle("图层属性");

        layer = MapzoneApplication.getInstance().getGeoMap().getLayer(layerName);
    }

    private void initToolbox() {
        GridView gv_tools = findViewById(R.id.gv_tool_layer_setting);

        ArrayList<ShortcutToolBoxBean> mItems = new ArrayList<>();
        // Entries are added in a fixed order, each behind its own configuration flag. The label
        // text is also the key that toolClick switches on.
        if (APPConfiguration.LayerSettings.isShowFieldSetting) {
            mItems.add(new ShortcutToolBoxBean(R.drawable.ic_field_pressed, "字段", 1));
        }
        if (APPConfiguration.LayerSettings.isShowLabelSetting) {
            mItems.add(new ShortcutToolBoxBean(R.drawable.ic_label_pressed, "标注", 0));
        }
        if (APPConfiguration.LayerSettings.isShowSymbolSetting) {
            mItems.add(new ShortcutToolBoxBean(R.drawable.ic_class_symbol_pressed, "分类符号", 0));
        }
        if (APPConfiguration.LayerSettings.isShowAdvanceSetting) {
            mItems.add(new ShortcutToolBoxBean(R.drawable.ic_advanced_setting_pressed, "高级设置", 0));
        }
        // With no tools at all, the first four child views of the content layout are set to GONE,
        // so they take no space.
        if (mItems.isEmpty()) {
            ViewGroup mViewGroup = findViewById(R.id.main_content_layer_setting);
            for (int i = 0; i < 4; i++) {
                View mChild = mViewGroup.getChildAt(i);
                mChild.setVisibility(View.GONE);
            }
        } else {
            ShortcutToolBoxAdapter toolBoxAdapter = new ShortcutToolBoxAdapter(this, mItems);
            gv_tools.setAdapter(toolBoxAdapter);
            toolBoxAdapter.setOnToolClickListener(toolClick);
        }
    }

    private SafeClickListener toolClick = new SafeClickListener() {
        @Override
        public void onClick_try(View view) {
            // The clicked view's text picks the target screen, so these case labels must match the
            // labels in initToolbox exactly.
            TextView tv = (TextView) view;
            String toolName = tv.getText().toString();
            Intent intent;
            switch (toolName) {
                case "字段":
                    intent = new Intent(context, LayerFieldActivity.class);
                    intent.putExtra("TableName", layer.getSource().getName());
                    intent.putExtra("FeatureLayerName", layer.getLayerName());
                    startActivity(intent);
                    break;
                case "标注":
                    intent = new Intent(context, FeatureLayerLabelActivity.class);
                    intent.putExtra("FeatureLayerName", layer.getLayerName());
                    startActivity(intent);
                    break;
                case "分类符号":
                    intent = new Intent(context, FeatureLayerRendererActivity.class);
                    intent.putExtra("FeatureLayerName", layer.getLayerName());
                    startActivity(intent);
                    break;
                case "高级设置":
                    intent = new Intent(context, FeatureLayerAdvancedSetting_new.class);
                    intent.putExtra("FeatureLayerName", layer.getLayerName());
                    // Passes the table name that bindData put in this view, which is the name of
                    // the layer's source.
                    intent.putExtra("TableName", tableNameView.getText() + "");
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        }

    };

    private void initMoreMenu() {
        ArrayList<Integer> moreImgIdAry = new ArrayList<>();
        ArrayList<String> moreStrAry = new ArrayList<String>();

        addMoreMenuItems(moreImgIdAry, moreStrAry);

        // With no entries, no icon is added for the menu.
        if (moreStrAry.isEmpty()) {
            return;
        }
        addIconMenuItem(R.drawable.icon_more_bg, new SafeClickListener() {
            @Override
            public void onClick_try(View view) throws Exception {
                showMoreMenu(view, moreImgIdAry, moreStrAry);
            }
        });
    }

    private void increaseAlpha() {
        // The seek bar's max is 255, so this branch only holds it at the top end.
        if (alphaSeekBar.getProgress() >= 255) {
            alphaSeekBar.setProgress(255);
        } else {
            // Reads the shown percent, adds 5 and scales the result to the 0..255 seek range. For
            // example, 49% becomes 54, then 54/100*255 = 137.7, truncated to 137, and
            // onAlphaChanged turns that into alpha 255-137 = 118.
            int progress = Integer.parseInt(alphaValueView.getText().toString().replace("%", "")) + 5;

            int alpha = progressToAlpha(progress);
            alpha = (alpha > 255) ? 255 : alpha;
            alphaSeekBar.setProgress(alpha);
        }
    }

    private void decreaseAlpha() {
        if (alphaSeekBar.getProgress() < 0) {
            alphaSeekBar.setProgress(0);
        } else {
            // Mirrors increaseAlpha in the other direction. At 0% the step gives -5, which
            // progressToAlpha maps to 0.
            int progress = Integer.parseInt(alphaValueView.getText().toString().replace("%", "")) - 5;
            int alpha = progressToAlpha(progress);

            alpha = alpha < 0 ? 0 : alpha;
            alphaSeekBar.setProgress(alpha);
        }

    }

    private void showScaleDialog() {
        ArrayList<ScaleLevel> levels = buildScaleLevels();
        // The strings come from the same list in the same order, so a clicked position indexes
        // levels directly.
        String[] items = toStringArray(levels);

        LayoutInflater inflater = LayoutInflater.from(context);
        View contentView = inflater.inflate(R.layout.dialog_content_listview, null);
        ListView lv_items = contentView.findViewById(R.id.listview_dialog_content);
        lv_items.setDivider(null);
        // setPadding takes pixels, not density-independent units.
        lv_items.setPadding(64, 0, 64, 0);
        lv_items.setAdapter(new ArrayAdapter<>(context, R.layout.dialog_tv_item, items));

        DialogHelper dialogHelper = DialogHelper.getInstance();
        AlertDialog dialog = dialogHelper.showViewDialog(LayerSettingActivity.this, contentView, true);

        // The handler needs the dialog reference to dismiss it, so it is attached after
        // showViewDialog returns.
        lv_items.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick_try(AdapterView<?> arg0, View arg1, int position, long arg3) {
                setActionInfo("点击政区级别");
                ScaleLevel level = levels.get(position);
                applyScaleLevel(level);
                dialog.dismiss();
            }
        });

    }

    private void initView() {
        initToolbox();

        LinearLayout mLayout = (LinearLayout) findViewById(R.id.main_content_layer_setting);
        layerNameView = mLayout.findViewById(R.id.tv_layer_name_layer_activity);
        tableNameView = mLayout.findViewById(R.id.tv_layer_property_table_name);
        layerTypeView = mLayout.findViewById(R.id.tv_layer_type_layer_activity);
        storageLocationView = mLayout.findViewById(R.id.tv_storage_location_layer_activity);
        coordinateSystemView = mLayout.findViewById(R.id.tv_coordinate_system_layer_activity);
        recordSizeView = mLayout.findViewById(R.id.tv_record_size_layer_activity);
        dataRangeView = mLayout.findViewById(R.id.tv_data_range_layer_activity);
        zoomOutEdit = mLayout.findViewById(R.id.et_zoom_out_layer_activity);
        zoomInEdit = mLayout.findViewById(R.id.et_zoom_in_layer_activity);

        View zoomBtn = mLayout.findViewById(R.id.btn_setting_zoom_layer_activity);
        zoomBtn.setOnClickListener(zoomSettingClick);
        LongClickButton decreaseBtn = mLayout.findViewById(R.id.btn_alphy_jian);
        LongClickButton increaseBtn = mLayout.findViewById(R.id.btn_alphy_jia);
        alphaValueView = mLayout.findViewById(R.id.tv_alphy_value);
        alphaSeekBar = mLayout.findViewById(R.id.seekbar_alphy);
        // The max must be 255 before bindData calls setProgress; with the default max of 100,
        // larger values would be clamped.
        alphaSeekBar.setMax(255);

        zoomBtn.setOnClickListener(zoomSettingClick);

        bindData();

        // Attached after bindData, so loading the layer's current alpha does not count as a
        // change.
        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                onAlphaChanged(progress);

            }
        });

        // A tap and each repeat while the button is held both step by 5 percentage points through
        // the same methods.
        decreaseBtn.setLongClickRepeatListener(new LongClickButton.LongClickRepeatListener() {

            @Override
            public void onRepeat() {
                decreaseAlpha();
            }
        }, 30);
        increaseBtn.setLongClickRepeatListener(new LongClickButton.LongClickRepeatListener() {
            @Override
            public void onRepeat() {
                increaseAlpha();
            }
        }, 30);

        decreaseBtn.setOnClickListener(new SafeClickListener() {
            @Override
            public void onClick_try(View view) throws Exception {
                decreaseAlpha();
            }
        });
        increaseBtn.setOnClickListener(new SafeClickListener() {
            @Override
            public void onClick_try(View view) throws Exception {
                increaseAlpha();
            }
        });
    }

    /**
     * Reads back only what the views hold: the zoom-out text becomes the zoom-out scale, the
     * zoom-in text becomes the zoom-in scale, and the percent view's tag becomes the alpha.
     */
    public void applyLayerSettings() {

        String outStr = zoomOutEdit.getText().toString();
        String inStr = zoomInEdit.getText().toString();
        double minScale = NumberParser.parseDouble(outStr);
        double maxScale = NumberParser.parseDouble(inStr);
        layer.setZoomOutScale(minScale);
        layer.setZoomInScale(maxScale);
        // Both values being zero, as from the 保持显示 preset or two emptied edits, marks the layer
        // always visible; any nonzero value clears that flag.
        if (minScale == 0 && maxScale == 0) {
            layer.setAlwaysVisible(true);
        } else {
            layer.setAlwaysVisible(false);
        }

        MapControl map = MapzoneApplication.getInstance().getMapControl();
        // bindData sets this tag during initView, and onAlphaChanged keeps it current after each
        // seek bar change.
        int alpha = (int) alphaValueView.getTag();
        layer.setAlpha(alpha);
        // The map is redrawn with the new settings before its state is saved.
        map.getGeoMap().refresh();
        ProjectLoader.getInstance(LayerSettingActivity.this).saveMapState(map);

    }

    @Override
    protected boolean isBackIntercepted() {
        // Settings are applied on every call, and false is returned in every case.
        applyLayerSettings();
        return false;
    }

    private String percentText(int percent) {
        return percent + "%";
    }

    private void onAlphaChanged(int progress) {
        // Seek progress counts transparency, so progress 137 gives alpha 118, which is shown as
        // 53%.
        int alpha = 255 - progress;
        alphaValueView.setTag(alpha);
        alphaValueView.setText(percentText(alphaToProgress(alpha)));

    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        // The layout must be set before initView looks up its views, and loadLayer must run before
        // initView because bindData reads the layer.
        setContentView(R.layout.activity_layer_setting);
        RunLogger.log("LayerSettingActivity，工程属性界面");
        reportMessage("工程属性界面");
        loadLayer();
        initView();
        initMoreMenu();
    }

    private int alphaToProgress(int alpha) {
        // Both end cases agree with the formula. Between them the result is truncated, so alpha
        // 254 also gives 0.
        if (alpha == 0) {
            return 100;
        }
        if (alpha == 255) {
            return 0;
        }

        return (int) ((255 - alpha) * 1f / 255 * 100);
    }

    private int progressToAlpha(int progress) {
        // A percent outside 0..100 is clamped. For example, 50 gives 50/100*255 = 127.5, truncated
        // to 127.
        if (progress <= 0) {
            return 0;
        }
        if (progress >= 100) {
            return 255;
        }

        return (int) (progress * 1f / 100 * 255);
    }

    private void addMoreMenuItems(ArrayList<Integer> imgIds, ArrayList<String> imgStrs) {
        // This is the only entry, so showMoreMenu treats position 0 as grouping statistics.
        if (APPConfiguration.LayerSettings.isShowMoreGroupStatisticsButton) {
            imgIds.add(R.drawable.ic_add_menu);
            imgStrs.add("分组统计");
        }
    }

    private void showMoreMenu(View parent, ArrayList<Integer> iconAry, ArrayList<String> strAry) {
        new ActionPopupMenu(LayerSettingActivity.this, parent, iconAry, strAry, false,
                new ItemClickListener() {
                    @Override
                    public void onItemClick_try(AdapterView<?> adapterView, View view, int position,
                                  long id) {
                        // Opens grouping statistics for this layer's table; any other position
                        // does nothing.
                        if (position == 0) {
                            Intent intent = new Intent(LayerSettingActivity.this, GroupingStatisticsActivity.class);
                            intent.putExtra("grouping_statistics_table_name", layer.getSource().getName());
                            startActivity(intent);
                            return;
                        }
                    }
                });
    }

    /**
     * An empty entry is stored as "0", which applyLayerSettings treats as no limit.
     */
    private void showEditDialog(final TextView textView, int viewId) {
        final EditText editText;

        LayoutInflater inflater = LayoutInflater.from(LayerSettingActivity.this);
        View contentView = inflater.inflate(R.layout.singleline_edittext_layout, null);
        editText = contentView.findViewById(R.id.singleline_edittext_et);
        TextView tv_name_lable = contentView.findViewById(R.id.tv_name_lable);
        // Accepts digits with a decimal part, which fits the double parse in applyLayerSettings.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        // The label follows which field was tapped: the zoom-out field gets the zoom-out wording
        // and any other id gets the zoom-in wording.
        tv_name_lable.setText(viewId == R.id.et_zoom_out_layer_activity ? "缩小小于1:"
                : "放大大于1:");

        String scale = textView.getText().toString().trim();
        if (TextUtils.isEmpty(scale)) {
            editText.setText("");
        } else {
            editText.setText(scale);
        }
        // Places the cursor after the prefilled text so that typing appends to it.
        editText.setSelection(editText.length());

        DialogHelper.getInstance().showViewDialogWithTitle(LayerSettingActivity.this, contentView, AppConfig.appName,
                new DialogHelper.SafeClickListener() {
                    @Override
                    public void onClickListener_try(View view, Dialog dialog) {

                        String result = editText.getText().toString().trim();

                        if (TextUtils.isEmpty(result)) {
                            textView.setText("0");
                        } else {
                            textView.setText(result);
                        }

                        dialog.dismiss();
                    }
                });
    }

    /**
     * Only the text fields change here; the layer is updated when applyLayerSettings runs on back.
     */
    private void applyScaleLevel(ScaleLevel level) {
        // For example, 村级 puts 250000 in the zoom-out field and 25000 in the zoom-in field.
        zoomOutEdit.setText(String.valueOf(level.minScale));
        zoomInEdit.setText(String.valueOf(level.maxScale));
    }

    /**
     * Builds the dialog labels through ScaleLevel.toString, one per level in list order.
     */
    private String[] toStringArray(ArrayList<ScaleLevel> levels) {
        int size = levels.size();
        String[] items = new String[size];
        for (int i = 0; i < size; i++) {
            items[i] = levels.get(i).toString();
        }
        return items;
    }

}
