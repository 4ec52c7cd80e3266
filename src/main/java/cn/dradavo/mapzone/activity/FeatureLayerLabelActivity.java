/*
 * Resolves the layer named by the intent extra from the application's GeoMap, then fills the
 * checkbox and expression box from that layer's current settings. It also lists the layer table's
 * fields, leaving out three internal ones. Two parallel lists are kept: items feeds the visible
 * rows and may show aliases, while fieldNames keeps the raw names that get inserted. Nothing is
 * written to the layer until back is pressed, when applyLabel copies both controls onto it,
 * refreshes the map and saves the map state, in that order.
 */
package cn.dradavo.mapzone.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;

import com.draderio.core.data.table.FieldInfo;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.task2.ItemClickListener;

import app.map.label.Filter;
import app.map.layer.FeatureLayer;
import gis.sdk.core.base.engine.data.project.ProjectLoader;

import java.util.ArrayList;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * The label settings of the layer named by the "FeatureLayerName" extra: whether its labels show,
 * and the label expression, field names in brackets with text between (a tap on a field inserts
 * "[FIELD]" at the cursor). Like the layer settings, they are written to the layer, the map
 * redrawn and the map state saved when the screen is left with back.
 */
public class FeatureLayerLabelActivity extends MzTitleBarActivity {
    private FeatureLayer layer;
    private CheckBox showLabelBox;
    private EditText expressionEdit;
    /**
     * Holds raw field names in the same order as the visible rows, so a tapped position finds the
     * real name even when the row shows an alias.
     */
    private final ArrayList<String> fieldNames = new ArrayList<>();

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        setContentView(R.layout.activity_feature_layer_label);
        setTitle("标注");
        RunLogger.log("FeatureLayerLabelActivity，图层标注设置");
        String layerName = getIntent().getStringExtra("FeatureLayerName");
        layer = MapzoneApplication.getInstance().getGeoMap().getLayer(layerName);

        showLabelBox = findViewById(R.id.cb_show_label_layer_label);
        expressionEdit = findViewById(R.id.et_expression_layer_label);
        ListView fieldList = findViewById(R.id.lv_fields_layer_label);

        showLabelBox.setChecked(layer.isShowLabel());
        // A layer without a filter starts with an empty expression.
        expressionEdit.setText(layer.getFilter() == null ? "" : layer.getFilter().getExpression());
        // Puts the cursor at the end, so field taps append until the user moves the cursor.
        expressionEdit.setSelection(expressionEdit.length());

        ArrayList<String> items = new ArrayList<>();
        for (FieldInfo field : layer.getTable().getFields()) {
            String name = field.fieldName;
            // These three names are skipped in any letter case, so they never appear in the list
            // or in fieldNames.
            if (name.equalsIgnoreCase("EXTBLOB") || name.equalsIgnoreCase("PK_UID") || name.equalsIgnoreCase("MZGUID")) {
                continue;
            }
            fieldNames.add(name);
            // A field with alias "Area" and name MJ is shown as "Area（MJ）"; without an alias, only
            // the name is shown.
            items.add(TextUtils.isEmpty(field.aliasName) ? name : field.aliasName + "（" + name + "）");
        }
        fieldList.setAdapter(new ArrayAdapter<>(this, R.layout.dialog_tv_item, items));
        fieldList.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick_try(AdapterView<?> parent, View view, int position, long id) {
                // getSelectionStart can be -1 when there is no cursor, and the clamp then inserts
                // at the start. With a range selected, the text goes in at the range's start and
                // the selection is not replaced.
                int cursor = Math.max(expressionEdit.getSelectionStart(), 0);
                expressionEdit.getText().insert(cursor, "[" + fieldNames.get(position) + "]");
            }
        });
    }

    private void applyLabel() {
        // The text is trimmed, so an expression of only spaces clears the filter to null instead
        // of storing blank text.
        String expression = expressionEdit.getText().toString().trim();
        layer.setShowLabel(showLabelBox.isChecked());
        layer.setFilter(TextUtils.isEmpty(expression) ? null : new Filter(expression));
        MapControl map = MapzoneApplication.getInstance().getMapControl();
        // The map is redrawn with the new settings before its state is saved.
        map.getGeoMap().refresh();
        ProjectLoader.getInstance(this).saveMapState(map);
    }

    @Override
    protected boolean isBackIntercepted() {
        applyLabel();
        return false;
    }
}
