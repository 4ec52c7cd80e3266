/*
 * Builds the classified-symbol screen for one feature layer and keeps the layer's SymbolRenderer
 * in step with the chosen field. onInitialize fills the field spinner from the layer's table,
 * wires the class list to the renderer's items, and shows the renderer that currentRenderer finds
 * or creates. Choosing a different field calls classify, which queries the field's distinct values
 * and builds a fresh renderer; that renderer is set on the layer before showItems refills the
 * list. A tap on a class goes through editSymbol to the point or polygon editor, and onSafeResume
 * redraws the list when this screen returns.
 */
package cn.dradavo.mapzone.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;

import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.FieldInfo;
import com.draderio.core.data.table.QueryResult;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.task2.ItemClickListener;
import com.calvira.dradavo.task2.ItemSelectedListener;

import app.map.layer.FeatureLayer;
import app.map.renderer.RenderItem;
import app.map.renderer.SymbolRenderer;
import app.map.symbol.Symbol;
import geo.mobile.map.sdk.core.data.geometry.GeometryType;
import gis.sdk.core.base.engine.data.project.ProjectLoader;

import java.util.ArrayList;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * The classified symbols of the layer named by the "FeatureLayerName" extra: with a field chosen,
 * every distinct value of that field in the layer's table gets a symbol of its own colour (the
 * layer's default symbol stays for the rest); with none, the whole layer has one symbol. The
 * renderer is set on the layer at once, and a tap on a class opens its symbol for editing; the
 * map is redrawn and its state saved when the screen is left with back.
 */
public class FeatureLayerRendererActivity extends MzTitleBarActivity {
    /**
     * Resolved by name from the intent extra in onInitialize; every other method reads and renders
     * through it.
     */
    private FeatureLayer layer;
    /**
     * Field names in spinner order, parallel to the titles built in onInitialize: index 0 is ""
     * for the single symbol, so a spinner position maps straight to a field name.
     */
    private final ArrayList<String> fieldNames = new ArrayList<>();
    private ArrayAdapter<RenderItem> itemAdapter;
    /**
     * Backing list of itemAdapter, refilled by showItems; click positions index into it.
     */
    private final ArrayList<RenderItem> items = new ArrayList<>();

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        setContentView(R.layout.activity_feature_layer_renderer);
        setTitle("分类符号");
        RunLogger.log("FeatureLayerRendererActivity，图层分类符号");
        String layerName = getIntent().getStringExtra("FeatureLayerName");
        layer = MapzoneApplication.getInstance().getGeoMap().getLayer(layerName);

        Spinner fieldSpinner = findViewById(R.id.sp_field_layer_renderer);
        ListView itemList = findViewById(R.id.lv_items_layer_renderer);

        ArrayList<String> fieldTitles = new ArrayList<>();
        // The empty name and its title are added first so they stay at position 0 of both lists.
        fieldNames.add("");
        fieldTitles.add("无（单一符号）");
        for (FieldInfo field : layer.getTable().getFields()) {
            String name = field.fieldName;
            // These three columns are never offered as classification fields, compared ignoring
            // case.
            if (name.equalsIgnoreCase("EXTBLOB") || name.equalsIgnoreCase("PK_UID") || name.equalsIgnoreCase("MZGUID")) {
                continue;
            }
            fieldNames.add(name);
            // A field without an alias is listed under its name.
            fieldTitles.add(TextUtils.isEmpty(field.aliasName) ? name : field.aliasName);
        }
        ArrayAdapter<String> fieldAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, fieldTitles);
        fieldAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fieldSpinner.setAdapter(fieldAdapter);

        itemAdapter = new ArrayAdapter<RenderItem>(this, R.layout.dialog_tv_item, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                RenderItem item = getItem(position);
                // An empty value marks the default item, which takes the fixed default label.
                view.setText(TextUtils.isEmpty(item.getValue()) ? "默认" : item.getValue());
                ColorDrawable swatch = new ColorDrawable(item.getSymbol().getColor());
                // The swatch side is 24 dp in pixels, e.g. 48 px at density 2, with half of that
                // (24 px) as the gap to the text.
                int size = (int) (24 * getResources().getDisplayMetrics().density);
                // setCompoundDrawables draws with the bounds as set, so without them the swatch
                // would have no size.
                swatch.setBounds(0, 0, size, size);
                view.setCompoundDrawables(swatch, null, null, null);
                view.setCompoundDrawablePadding(size / 2);
                return view;
            }
        };
        itemList.setAdapter(itemAdapter);
        itemList.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick_try(AdapterView<?> parent, View view, int position, long id) {
                editSymbol(items.get(position));
            }
        });

        SymbolRenderer renderer = currentRenderer();
        // indexOf gives -1 when the renderer's field is not listed, for example one of the skipped
        // columns, and max turns that into 0, the single-symbol entry; a default renderer has
        // field "" and also lands on 0.
        int fieldIndex = Math.max(fieldNames.indexOf(renderer.getField()), 0);
        // The list is filled from the renderer already on the layer before the listener is set, so
        // existing symbol edits show as they are.
        showItems(renderer);
        fieldSpinner.setSelection(fieldIndex);
        fieldSpinner.setOnItemSelectedListener(new ItemSelectedListener() {
            @Override
            public void onItemSelected_try(AdapterView<?> parent, View view, int position, long id) {
                String field = fieldNames.get(position);
                // Selecting the field already rendered, including the selection made just above,
                // does nothing, so edited symbols are not replaced by fresh colours.
                if (!field.equals(currentRenderer().getField())) {
                    setActionInfo("分类符号字段");
                    SymbolRenderer classified = classify(field);
                    // The new renderer replaces the old one on the layer at once, before the list
                    // shows its items.
                    layer.setRenderer(classified);
                    showItems(classified);
                }
            }
        });
    }

    /** The layer's renderer, a single default symbol where it has none of this kind. */
    private SymbolRenderer currentRenderer() {
        // Any other kind of renderer, or none, is replaced on the layer by a new single-symbol
        // renderer, so later calls find and return that one.
        if (layer.getRenderer() instanceof SymbolRenderer) {
            return (SymbolRenderer) layer.getRenderer();
        }
        SymbolRenderer renderer = new SymbolRenderer("", layer.getGeometryType());
        layer.setRenderer(renderer);
        return renderer;
    }

    /**
     * A renderer on the field: the default symbol, then one symbol for each distinct value,
     * coloured by hues spread evenly round the colour wheel.
     */
    private SymbolRenderer classify(String field) {
        SymbolRenderer renderer = new SymbolRenderer(field, layer.getGeometryType());
        // With no field the renderer keeps only its default entry.
        if (TextUtils.isEmpty(field)) {
            return renderer;
        }
        // Distinct values come back sorted, so the colours follow value order.
        String sql = "select distinct [" + field + "] from [" + layer.getSource().getName() + "] order by [" + field + "]";
        QueryResult result = layer.getTable().getDatabase().query(sql);
        List<String> values = new ArrayList<>();
        for (int i = 0; i < result.getRowCount(); i++) {
            CheckErrorRecord row = result.getRow(i);
            String value = row.getValue(0);
            // Null or empty values get no entry of their own.
            if (!TextUtils.isEmpty(value)) {
                values.add(value);
            }
        }
        for (int i = 0; i < values.size(); i++) {
            // A fresh renderer is built for each value, so each class starts from its own default
            // symbol rather than one shared object.
            Symbol symbol = new SymbolRenderer("", layer.getGeometryType()).getDefaultEntry().getSymbol();
            // The hue is i/n of the full circle: with 4 values the hues are 0, 90, 180 and 270
            // degrees, all at saturation 0.75 and value 0.9.
            int color = Color.HSVToColor(new float[]{360f * i / values.size(), 0.75f, 0.9f});
            // Only the RGB comes from the hue; the default symbol's alpha is kept.
            symbol.setColor(Color.argb(Color.alpha(symbol.getColor()), Color.red(color), Color.green(color), Color.blue(color)));
            renderer.addSymbol(values.get(i), symbol);
        }
        return renderer;
    }

    private void showItems(SymbolRenderer renderer) {
        // Cleared and refilled in place because itemAdapter wraps this same list; notifying then
        // redraws the rows.
        items.clear();
        items.addAll(renderer.getRenderItems());
        itemAdapter.notifyDataSetChanged();
    }

    /**
     * Opens the symbol editor of the layer's geometry on the item: the symbol is changed in place,
     * so the list is redrawn on return. Polygon layers have their editor here.
     */
    private void editSymbol(RenderItem item) {
        GeometryType type = layer.getGeometryType();
        // Multipoints use the point editor and multipolygons the polygon editor; any other
        // geometry returns without opening one.
        boolean point = type == GeometryType.GeometryTypePoint || type == GeometryType.GeometryTypeMultiPoint;
        if (!point && type != GeometryType.GeometryTypePolygon && type != GeometryType.GeometryTypeMultiPolygon) {
            return;
        }
        SymbolRenderer renderer = currentRenderer();
        Intent intent = new Intent(this, point ? FeatureLayerRendererEditPoint.class : FeatureLayerRendererEditPolygon.class);
        intent.putExtra("FeatureLayerName", layer.getLayerName());
        // The default item is recognised by reference to the renderer's own default item, not by
        // its value.
        intent.putExtra("ISDEF", item == renderer.getDefaultRenderItem());
        intent.putExtra("RENDERERITEMNAME", item.getValue());
        intent.putExtra("SELECTFIELD", renderer.getField());
        startActivity(intent);
    }

    @Override
    protected void onSafeResume() throws Exception {
        super.onSafeResume();
        // Rows read the symbol colour each time they are drawn, so notifying is enough to show
        // colours changed in the editor.
        itemAdapter.notifyDataSetChanged();
    }

    @Override
    protected boolean isBackIntercepted() {
        MapControl map = MapzoneApplication.getInstance().getMapControl();
        // The map is redrawn with the current renderer before its state is saved, on every back
        // press.
        map.getGeoMap().refresh();
        ProjectLoader.getInstance(this).saveMapState(map);
        return false;
    }
}
