/*
 * Lets the user edit the marker symbol of one render item of a feature layer: its shape (circle,
 * square, triangle, or an SVG from MathUtil.svgNames), its line and fill colors, its size and its
 * inner ring size. onInitialize first looks up the views. loadRenderItem then resolves the layer
 * and render item from the Intent extras, fills the spinners and the SVG grid, and sets their
 * initial selections. Listeners are attached only later, in onSafeStart. Every listener writes
 * straight into the MarkerSymbol returned by renderItem.getSymbol() and then invalidates the
 * previews. In SVG mode, each property change calls setSvg again with the current SVG name.
 */
package cn.dradavo.mapzone.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import app.map.layer.FeatureLayer;
import app.map.renderer.RenderItem;
import app.map.renderer.SymbolRenderer;
import app.map.symbol.MathUtil;
import app.map.symbol.line.LineSymbol;
import app.map.symbol.marker.MarkerSymbol;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.SymbolGridAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.view.ColorPickerDialog;
import cn.dradavo.mapzone.view.RenderTestView;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.task2.ItemClickListener;
import com.calvira.dradavo.task2.ItemSelectedListener;
import com.calvira.dradavo.task2.SafeClickListener;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FeatureLayerRendererEditPoint extends MzTitleBarActivity {
	private FeatureLayer featureLayer;
	private RenderItem renderItem;
	private SymbolRenderer renderer;

	/**
	 * The symbol being edited. Every listener changes this object directly rather than a copy made
	 * in this class.
	 */
	private MarkerSymbol pointSymbol;

	private List<String> styleNames = new ArrayList<String>();
	private ArrayAdapter<String> styleAdapter;// 点样式
	/**
	 * The size spinner and the inner ring spinner share this list through one adapter, so a
	 * position means the same value in both. Every entry must parse with Float.parseFloat.
	 */
	private List<String> sizeNames = new ArrayList<String>();
	private ArrayAdapter<String> sizeAdapter;// 点大小//内环尺寸

	private Spinner styleSpinner;// 选择点样式
	private RenderTestView pointRenderView; // 预览点样式
	private RenderTestView lineColorRenderView; // 预览线颜色
	private FrameLayout fillColorFrame; // 选择填充颜色
	private Spinner sizeSpinner;// 选择点大小
	private Spinner innerRingSpinner;// 选择内环尺寸

	private GridView styleGridView; // SVG列表
	private View sizeLayout;
	private View fillColorLayout;
	private View editStyleLayout;

	/**
	 * Line-only preview drawn in lineColorRenderView. It carries the point's size and line color,
	 * so the line color swatch shows both.
	 */
	private LineSymbol previewSymbol;

	@Override
	protected boolean isBackIntercepted() {
		return false;
	}

	@Override
	protected void onInitialize(Bundle savedInstanceState) {
		super.onInitialize(savedInstanceState);
		setContentView(R.layout.featurelayer_renderer_point);
		setTitle("点符号");
		setTitle("点符号");
		// initView must run first, because loadRenderItem dereferences the view fields that it
		// assigns.
		initView();
		loadRenderItem();
	}

	/** 1、得到对应渲染方式的点样式名称 2、得到边界颜色、填充颜色、边框长度、内环尺寸（无论如何都要得到的属性） */
	private void loadRenderItem() {
		RunLogger.log("");
		// FeatureLayerName picks the layer. ISDEF (default false) selects the default render item;
		// otherwise RENDERERITEMNAME names the item and SELECTFIELD is shown after the layer name
		// as layer-field.
		String selectFName = this.getIntent().getStringExtra("FeatureLayerName");
		featureLayer = MapzoneApplication.getInstance().getGeoMap().getLayer(selectFName);

		boolean isDef = this.getIntent().getBooleanExtra("ISDEF", false);
		// Throws ClassCastException unless the layer's renderer is a SymbolRenderer.
		renderer = ((SymbolRenderer) featureLayer.getRenderer());
		String rendererName = "";
		if (isDef) {
			renderItem = renderer.getDefaultRenderItem();
		} else {
			String rendererItemName = this.getIntent().getStringExtra("RENDERERITEMNAME");
			renderItem = renderer.getRenderItem(rendererItemName);
			String baseString = this.getIntent().getStringExtra("SELECTFIELD");
			rendererName = "-" + baseString;
		}
		((TextView) findViewById(R.id.renderer_message)).setText(selectFName + rendererName);

		RunLogger.log("执行renderItem.getSymbol()");
		// Requires the render item's symbol to be a MarkerSymbol. The shape must also be non-null,
		// because the equals chain below calls it directly.
		pointSymbol = (MarkerSymbol) renderItem.getSymbol();
		String shape = pointSymbol.getShape();
		pointRenderView.setiSymbol(pointSymbol);

		styleNames.add("圆形");
		styleNames.add("方形");
		styleNames.add("三角形");
		// The SVG entry, at position 3, exists only when at least one SVG name is available. Every
		// check for position 3 in the listeners relies on this.
		if (MathUtil.svgNames.size() > 0) {
			styleNames.add("SVG");
		}
		styleAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, styleNames);
		styleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		styleSpinner.setAdapter(styleAdapter);
		// Any shape not matched here, or "SVG" when there are no SVG names, leaves the spinner at
		// its default selection.
		if (shape.equals("circle")) {
			styleSpinner.setSelection(0);
		} else if (shape.equals("square")) {
			styleSpinner.setSelection(1);
		} else if (shape.equals("triangle")) {
			styleSpinner.setSelection(2);
		} else if (shape.equals("SVG") && MathUtil.svgNames.size() > 0) {
			styleSpinner.setSelection(3);
		}

		previewSymbol = new LineSymbol(pointSymbol.getSize(), pointSymbol.getLineColor(), false, 0f,
		        pointSymbol.getLineColor());
		lineColorRenderView.setiSymbol(previewSymbol);
		fillColorFrame.setBackgroundColor(pointSymbol.getFillColor());

		// 初始化尺寸
		int index = 0;
		int X = -1;
		int Y = -1;
		for (float fi = 0.1f; fi <= 3.0f; fi += 0.1f) {
			// Locale.US forces '.' as the decimal separator, so the entries parse back with
			// Float.parseFloat. Both current values are rounded to one decimal before comparing;
			// for example, a size of 1.26 formats as "1.3" and selects that entry.
			DecimalFormat df = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
			String baseString = df.format(fi);
			String symbolSize = df.format(pointSymbol.getSize());
			String innerRingSize = df.format(pointSymbol.getInnerRingSize());
			if (baseString.equals(symbolSize)) {
				X = index;
			}
			if (baseString.equals(innerRingSize)) {
				Y = index;
			}
			sizeNames.add(baseString);

			// index stops advancing once both matches are found. The formatted entries are
			// distinct, so no later iteration matches again and X and Y stay correct.
			if (X < 0 || Y < 0) {
				index++;
			}
		}
		// A size outside the list is appended, so the initial selection keeps the current value.
		if (X < 0) {
			// The raw String.valueOf text is stored. For example, a size of 5.0 becomes "5.0" at
			// the end of the list and is selected.
			X = sizeNames.size();
			sizeNames.add(String.valueOf(pointSymbol.getSize()));
		}
		if (Y < 0) {
			String innerName = String.valueOf(pointSymbol.getInnerRingSize());
			// The inner ring value may equal the size text just appended, so it is looked up
			// before being added, which avoids a duplicate entry.
			Y = sizeNames.indexOf(innerName);
			if (Y < 0) {
				Y = sizeNames.size();
				sizeNames.add(innerName);
			}
		}

		RunLogger.log("执行sizeAdapter = new ArrayAdapter");
		sizeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sizeNames);
		sizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sizeSpinner.setAdapter(sizeAdapter);
		sizeSpinner.setSelection(X);

		// Because the spinners share sizeAdapter, any appended value is offered in both of them.
		innerRingSpinner.setAdapter(sizeAdapter);
		innerRingSpinner.setSelection(Y);

		// With no SVG names, the grid section is hidden and the SVG style cannot be chosen.
		if (MathUtil.svgNames.size() > 0) {
			final SymbolGridAdapter adapter = new SymbolGridAdapter(FeatureLayerRendererEditPoint.this,
			        MathUtil.svgNames);
			styleGridView.setAdapter(adapter);
			styleGridView.setOnItemClickListener(new ItemClickListener() {

				@Override
				public void onItemClick_try(AdapterView<?> parent, View view, int position, long id) {
					pointSymbol.setSymbolType("SVG");
					// Loads the tapped SVG by its name from svgNames, then switches the style
					// spinner to the SVG entry.
					pointSymbol.setSvg(MapzoneApplication.getInstance(), (String) adapter.getItem(position));
					pointRenderView.invalidate();
					lineColorRenderView.invalidate();
					styleSpinner.setSelection(3);
				}
			});
		} else {
			editStyleLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Called from onSafeStart, after loadRenderItem has set the initial selections. Each setter
	 * replaces the previous listener, so repeated starts do not stack listeners.
	 */
	private void bindListeners() {
		styleSpinner.setOnItemSelectedListener(styleSelectedListener);
		sizeSpinner.setOnItemSelectedListener(sizeSelectedListener);
		lineColorRenderView.setOnClickListener(lineColorClickListener);
		fillColorFrame.setOnClickListener(fillColorClickListener);
		innerRingSpinner.setOnItemSelectedListener(innerRingSelectedListener);
	}

	private void initView() {
		styleSpinner = (Spinner) findViewById(R.id.point_style);
		pointRenderView = (RenderTestView) findViewById(R.id.point_render);
		lineColorRenderView = (RenderTestView) findViewById(R.id.point_line_color);
		fillColorFrame = (FrameLayout) findViewById(R.id.point_fill_color);
		sizeSpinner = (Spinner) findViewById(R.id.point_size);
		innerRingSpinner = (Spinner) findViewById(R.id.point_inner_ring);
		sizeLayout = findViewById(R.id.point_size_layout);
		fillColorLayout = findViewById(R.id.point_fill_color_layout);
		editStyleLayout = findViewById(R.id.point_edit_style_layout);
		styleGridView = (GridView) findViewById(R.id.select_point_style_gridview);
	}

	private ItemSelectedListener styleSelectedListener = new ItemSelectedListener() {

		@Override
		public void onItemSelected_try(AdapterView<?> parent, View view, int position, long id) {
			// Choosing any style shows the size and fill rows; the labels of the two color rows
			// are then set per style.
			sizeLayout.setVisibility(View.VISIBLE);
			fillColorLayout.setVisibility(View.VISIBLE);
			TextView bjys = (TextView) findViewById(R.id.renderer_point_bjys);
			TextView lineColorTextView = (TextView) findViewById(R.id.point_fill_color_text);
			switch (position) {
				case 0:// 圆形
					pointSymbol.setShape("circle");
					bjys.setText("边界颜色");
					lineColorTextView.setText("填充颜色");
					break;
				case 1:// 方形
					pointSymbol.setShape("square");
					bjys.setText("边界颜色");
					lineColorTextView.setText("填充颜色");
					break;
				case 2:// 三角形
					pointSymbol.setShape("triangle");
					bjys.setText("边界颜色");
					lineColorTextView.setText("填充颜色");
					break;
				case 3:// SVG
					// Position 3 exists only when svgNames is non-empty, so get(0) is a valid
					// fallback when no SVG has been chosen yet.
					if (TextUtils.isEmpty(pointSymbol.getSvgName())) {
						pointSymbol.setSvg(MapzoneApplication.getInstance(), MathUtil.svgNames.get(0));
					}
					pointSymbol.setShape("SVG");
					// In SVG mode the two color rows are relabelled as point color and background
					// color.
					bjys.setText("点颜色");
					lineColorTextView.setText("背景颜色");
					break;
				default:
					break;
			}

			pointRenderView.invalidate();
			lineColorRenderView.invalidate();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}

	};
	private SafeClickListener lineColorClickListener = new SafeClickListener() {

		@Override
		public void onClick_try(View v) throws Exception {
			// The dialog starts from the current line color. Cancelling leaves the symbol
			// unchanged.
			new ColorPickerDialog(FeatureLayerRendererEditPoint.this, pointSymbol.getLineColor(), null,
			        getString(R.string.confirm), getString(R.string.btn_cancel),
			        new ColorPickerDialog.OnColorSelectedListener() {

				        @Override
				        public void onCancel(ColorPickerDialog dialog) {

				        }

				        @Override
				        public void onColorSelected(ColorPickerDialog dialog, int color) {
					        // The preview line takes the new color as both its color and its
					        // stroke, and the symbol's line color is set to match.
					        previewSymbol.setColor(color);
					        previewSymbol.setStrokeColor(color);
					        pointSymbol.setLineColor(color);
					        // In SVG mode, setSvg is called again with the current name after the
					        // change, a step that each editing listener here repeats.
					        if (styleSpinner.getSelectedItemPosition() == 3) {
						        pointSymbol.setSvg(FeatureLayerRendererEditPoint.this, pointSymbol.getSvgName());
					        }
					        pointRenderView.invalidate();
					        lineColorRenderView.invalidate();
				        }
			        }).show();
		}

	};
	private SafeClickListener fillColorClickListener = new SafeClickListener() {

		@Override
		public void onClick_try(View v) throws Exception {

			new ColorPickerDialog(FeatureLayerRendererEditPoint.this, pointSymbol.getFillColor(), null,
			        getString(R.string.confirm), getString(R.string.btn_cancel),
			        new ColorPickerDialog.OnColorSelectedListener() {

				        @Override
				        public void onCancel(ColorPickerDialog dialog) {

				        }

				        @Override
				        public void onColorSelected(ColorPickerDialog dialog, int color) {
					        fillColorFrame.setBackgroundColor(color);
					        pointSymbol.setFillColor(color);
					        if (styleSpinner.getSelectedItemPosition() == 3) {
						        pointSymbol.setSvg(FeatureLayerRendererEditPoint.this, pointSymbol.getSvgName());
					        }
					        // Only the point preview is redrawn, because the line preview does not
					        // carry the fill color.
					        pointRenderView.invalidate();
				        }
			        }).show();
		}

	};
	private ItemSelectedListener sizeSelectedListener = new ItemSelectedListener() {

		@Override
		public void onItemSelected_try(AdapterView<?> parent, View view, int position, long id) {
			setActionInfo("设置点符号大小");
			// The entries parse because they are either Locale.US text or String.valueOf output.
			// The symbol and the line preview receive the same size.
			pointSymbol.setSize(Float.parseFloat(sizeNames.get(position)));
			previewSymbol.setSize(Float.parseFloat(sizeNames.get(position)));
			if (styleSpinner.getSelectedItemPosition() == 3) {
				pointSymbol.setSvg(FeatureLayerRendererEditPoint.this, pointSymbol.getSvgName());
			}
			pointRenderView.invalidate();
			lineColorRenderView.invalidate();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	private ItemSelectedListener innerRingSelectedListener = new ItemSelectedListener() {

		@Override
		public void onItemSelected_try(AdapterView<?> parent, View view, int position, long id) {
			// Reads the shared list, so the inner ring can take any value offered for the size,
			// including appended ones.
			pointSymbol.setInnerRingSize(Float.parseFloat(sizeNames.get(position)));
			if (styleSpinner.getSelectedItemPosition() == 3) {
				pointSymbol.setSvg(FeatureLayerRendererEditPoint.this, pointSymbol.getSvgName());
			}
			// The line preview has no inner ring, so only the point preview is redrawn.
			pointRenderView.invalidate();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	@Override
	protected void onSafeStart() throws Exception {
		super.onSafeStart();
		bindListeners();
	}

}
