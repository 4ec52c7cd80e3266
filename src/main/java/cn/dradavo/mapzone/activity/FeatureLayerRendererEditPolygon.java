/*
 * Lets the user edit the SimplePolygonSymbol of one render item of a feature layer: outline color,
 * fill color, fill on or off, and outline width. In a single onInitialize call it looks up the
 * views, loads the render item chosen by the Intent extras, sets the initial selections and then
 * attaches the listeners. Each listener writes straight into the symbol returned by
 * renderItem.getSymbol() and invalidates the previews. polygonRenderView draws the polygon symbol,
 * while lineColorRenderView draws previewSymbol, a line carrying the outline width and color.
 */
package cn.dradavo.mapzone.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.map.layer.FeatureLayer;
import app.map.renderer.RenderItem;
import app.map.renderer.SymbolRenderer;
import app.map.symbol.fill.SimplePolygonSymbol;
import app.map.symbol.line.LineSymbol;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.view.ColorPickerDialog;
import cn.dradavo.mapzone.view.RenderTestView;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.task2.ItemSelectedListener;
import com.calvira.dradavo.task2.SafeClickListener;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FeatureLayerRendererEditPolygon extends MzTitleBarActivity {

	private Spinner lineSizeSpinner;// 选择边框粗细
	private RenderTestView lineColorRenderView; // 预览线颜色
	private FrameLayout fillColorFrame; // 选择填充颜色
	private RenderTestView polygonRenderView; // 预览面样式
	private CheckBox fillCheckBox;

	private FeatureLayer polygonLayer;
	private RenderItem renderItem;
	private SimplePolygonSymbol polygonSymbol;
	/**
	 * Outline width choices stored as Locale.US text, so the size listener can parse them with
	 * Float.parseFloat.
	 */
	private List<String> sizeNames = new ArrayList<String>();

	private ArrayAdapter<String> sizeAdapter;
	private LineSymbol previewSymbol;
	private SymbolRenderer renderer;
	private LinearLayout fillToggleLayout;

	@Override
	protected boolean isBackIntercepted() {
		return false;
	}

	@Override
	protected void onInitialize(Bundle savedInstanceState) {
		super.onInitialize(savedInstanceState);
		setContentView(R.layout.featurelayer_renderer_polygon);
		setTitle("面符号");
		setTitle("面符号");
		initView();
		loadRenderItem();
		// Listeners are attached last, after loadRenderItem has set the spinner selection and the
		// checkbox.
		bindListeners();
	}

	/**
	 * 得到边界颜色、填充颜色、填充状态、边框长度
	 */
	private void loadRenderItem() {
		RunLogger.log("");
		// FeatureLayerName selects the layer. ISDEF picks the default render item; otherwise
		// RENDERERITEMNAME selects the item and SELECTFIELD is shown after the layer name.
		String selectFName = this.getIntent().getStringExtra("FeatureLayerName");
		polygonLayer = MapzoneApplication.getInstance().getGeoMap()
				.getLayer(selectFName);
		boolean isDef = this.getIntent().getBooleanExtra("ISDEF", false);
		renderer = ((SymbolRenderer) polygonLayer.getRenderer());
		String rendererName = "";
		if (isDef) {
			renderItem = renderer.getDefaultRenderItem();
		} else {
			String rendererItemName = this.getIntent().getStringExtra(
					"RENDERERITEMNAME");
			renderItem = renderer.getRenderItem(rendererItemName);
			String baseString = this.getIntent().getStringExtra("SELECTFIELD");
			rendererName = "-" + baseString;
		}
		((TextView) findViewById(R.id.renderer_message))
				.setText(selectFName + rendererName);

		RunLogger.log("执行polygon = (SimplePolygonSymbol) renderItem.getSymbol()");
		// Throws ClassCastException unless the item's symbol is a SimplePolygonSymbol. The
		// renderer cast above likewise requires a SymbolRenderer.
		polygonSymbol = (SimplePolygonSymbol) renderItem.getSymbol();
		polygonRenderView.setiSymbol(polygonSymbol);
		previewSymbol = new LineSymbol(polygonSymbol.getLineWidth(),
				polygonSymbol.getLineColor(), false, 0f, polygonSymbol.getLineColor());
		lineColorRenderView.setiSymbol(previewSymbol);
		fillColorFrame.setBackgroundColor(polygonSymbol.getFillColor());

		// X stays 0 until a match is found, and index advances only while X is 0. Up to the match,
		// index therefore equals the position of the entry added in each iteration.
		int X = 0;
		int index = 0;
		DecimalFormat df = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
		for (float f = 0.1f; f <= 2.0f; f += 0.1f) {
			String baseString = df.format(f);
			String lineWidth = df.format(polygonSymbol.getLineWidth());
			// The current width is rounded to one decimal before comparing; for example, 1.26
			// becomes "1.3" and selects that entry. A match at the first entry, "0.1", leaves X at
			// 0, which is still right because no later entry matches.
			if (baseString.equals(lineWidth)) {
				X = index;
			}
			sizeNames.add(baseString);

			if (X == 0) {
				index++;
			}
		}
		// This check uses contains rather than X, because X is 0 both when nothing matched and
		// when the first entry matched. A width outside the list is appended in the same format
		// and selected; for example, 3.0 adds "3.0" at the end.
		String currentName = df.format(polygonSymbol.getLineWidth());
		if (!sizeNames.contains(currentName)) {
			sizeNames.add(currentName);
			X = sizeNames.size() - 1;
		}

		sizeAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, sizeNames);
		sizeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		lineSizeSpinner.setAdapter(sizeAdapter);
		lineSizeSpinner.setSelection(X);

		// The checkbox only mirrors the symbol's fill flag. The click handler on the fill row
		// keeps the two in step.
		fillCheckBox.setChecked(polygonSymbol.isFill());
	}

	private void bindListeners() {
		lineColorRenderView.setOnClickListener(lineColorClickListener);
		fillColorFrame.setOnClickListener(fillColorClickListener);
		lineSizeSpinner.setOnItemSelectedListener(sizeSelectedListener);
	}

	private void initView() {
		lineSizeSpinner = (Spinner) findViewById(R.id.polygon_line_size);
		lineColorRenderView = (RenderTestView) findViewById(R.id.polygon_line_color);
		fillColorFrame = (FrameLayout) findViewById(R.id.polygon_fill_color);
		polygonRenderView = (RenderTestView) findViewById(R.id.polygon_render);
		fillToggleLayout = (LinearLayout) findViewById(R.id.isfill_ll);
		fillCheckBox = (CheckBox) findViewById(R.id.isfill_cb);
		// The fill toggle is bound on the surrounding layout here rather than in bindListeners.
		fillToggleLayout.setOnClickListener(new SafeClickListener() {
			@Override
			public void onClick_try(View v) throws Exception {
				// The checkbox and the flag are both flipped from the symbol's current state, so
				// the checkbox receives the new value before the symbol changes. setiSymbol then
				// hands the same symbol back to the preview before it is redrawn.
				fillCheckBox.setChecked(!polygonSymbol.isFill());
				polygonSymbol.setFill(!polygonSymbol.isFill());
				polygonRenderView.setiSymbol(polygonSymbol);
				polygonRenderView.invalidate();
			}
		});
	}

	private SafeClickListener lineColorClickListener = new SafeClickListener() {

		@Override
		public void onClick_try(View v) throws Exception {
			// The dialog starts from the current outline color. Cancelling changes nothing.
			new ColorPickerDialog(FeatureLayerRendererEditPolygon.this,
					polygonSymbol.getLineColor(), null, getString(R.string.confirm),
					getString(R.string.btn_cancel),
					new ColorPickerDialog.OnColorSelectedListener() {

						@Override
						public void onCancel(ColorPickerDialog dialog) {

						}

						@Override
						public void onColorSelected(ColorPickerDialog dialog, int color) {
							// Only the preview line's stroke color is updated, together with the
							// symbol's outline color; both previews are then redrawn.
							previewSymbol.setStrokeColor(color);
							polygonSymbol.setLineColor(color);
							polygonRenderView.invalidate();
							lineColorRenderView.invalidate();
						}
					}).show();
		}

	};
	private SafeClickListener fillColorClickListener = new SafeClickListener() {

		@Override
		public void onClick_try(View v) throws Exception {

			new ColorPickerDialog(FeatureLayerRendererEditPolygon.this,
					polygonSymbol.getFillColor(), null, getString(R.string.confirm),
					getString(R.string.btn_cancel),
					new ColorPickerDialog.OnColorSelectedListener() {

						@Override
						public void onCancel(ColorPickerDialog dialog) {

						}

						@Override
						public void onColorSelected(ColorPickerDialog dialog, int color) {
							// The swatch and the symbol take the new fill color. Only the polygon
							// preview shows fill, so only it is redrawn.
							fillColorFrame.setBackgroundColor(color);
							polygonSymbol.setFillColor(color);
							polygonRenderView.invalidate();
						}
					}).show();
		}

	};
	private ItemSelectedListener sizeSelectedListener = new ItemSelectedListener() {

		@Override
		public void onItemSelected_try(AdapterView<?> parent, View view, int position, long id) {
			// Parses the chosen entry and applies it both as the outline width and as the preview
			// line width.
			polygonSymbol.setLineWidth(Float.parseFloat(sizeNames.get(position)));
			previewSymbol.setWidth(Float.parseFloat(sizeNames.get(position)));
			polygonRenderView.invalidate();
			lineColorRenderView.invalidate();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};
}
