/*
 * A dialog preference for picking one of six hatch styles, stored as a list index. The widget
 * frame shows an InvertStyleView preview of the stored style. The dialog shows a single-choice
 * GridView over the same names, and a confirmed close stores the tapped position if the change
 * listener accepts it. The index picks a name for the summary and a drawing value for the preview.
 */
package cn.dradavo.mapzone.view;

import android.content.Context;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.InvertStyleAdapter;

public class InvertStylePreference extends DialogPreference {
	private int selectedIndex = 0;

	/**
	 * Parallel to styleValues, so both arrays must keep the same order.
	 */
	private String[] styleNames = {
		"横线", "正斜线", "网格", "竖线", "反斜线", "斜网格",
	};

	/**
	 * These are InvertStyleView drawing cases. Example: index 3 (竖线) maps to value 1, which is
	 * drawn by drawVerticalLines.
	 */
	private int[] styleValues = {
		0, 2, 4, 1, 3, 5,
	};

	private int color = Color.BLACK;
	private InvertStyleView previewView;
	private GridView gridView;
	private StyleItemClickListener itemClickListener;

	public InvertStylePreference(Context context) {
		this(context, null);
	}

	public InvertStylePreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public InvertStylePreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		setDialogTitle("");
	}

	private void selectItem(GridView view, int pos) {
		view.setItemChecked(pos, true);
		view.setSelected(true);
		view.setSelection(pos);
	}

	/**
	 * Ignores indices outside 0..5. previewView must already exist, so this runs only after
	 * onBindView has created it.
	 */
	private void setStyleIndex(int index) {
		if (index >= 0 && index < styleNames.length) {
			selectedIndex = index;
			persistInt(index);
			setSummary(styleNames[index]);
			previewView.setColor(color);
			previewView.setValue(styleValues[index]);
		}
	}

	/**
	 * Before the first bind the color is only stored; setStyleIndex applies it to the preview
	 * later.
	 */
	public void setColor(int color) {
		this.color = color;
		if (previewView != null) {
			previewView.setColor(color);
		}
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		gridView = (GridView) view.findViewById(R.id.gv_invert_style);
		InvertStyleAdapter adapter =
				new InvertStyleAdapter(getContext(), styleNames, styleValues, color);
		gridView.setAdapter(adapter);
		itemClickListener = new StyleItemClickListener();
		itemClickListener.selectedPosition = selectedIndex;
		gridView.setOnItemClickListener(itemClickListener);
		gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
		// The choice mode is set first because setItemChecked does nothing in CHOICE_MODE_NONE.
		selectItem(gridView, selectedIndex);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		final LinearLayout layout = (LinearLayout) view.findViewById(android.R.id.widget_frame);
		layout.setVisibility(View.VISIBLE);

		// Each bind replaces the preview view in the widget frame.
		layout.removeAllViews();
		previewView = new InvertStyleView(getContext());
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		// A 32 dp square; for example, 64 px at density 2.0.
		int size = (int) (32.0f * dm.density);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
		layout.addView(previewView, params);

		// Applies the current index to the new preview and also persists it and rewrites the
		// summary.
		setStyleIndex(selectedIndex);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (!positiveResult) {
			return;
		}

		// The listener is recreated on each dialog bind with the current index, so confirming
		// without a tap keeps the current index.
		selectedIndex = itemClickListener.getSelectedPosition();

		// A registered listener can veto the change. In that case nothing is persisted, but
		// selectedIndex already holds the new position in memory.
		if (callChangeListener(selectedIndex)) {
			setStyleIndex(selectedIndex);
		}
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// Reads the persisted index with a default of 0; restorePersistedValue and defaultValue
		// are not used.
		selectedIndex = getPersistedInt(0);
		setSummary(styleNames[selectedIndex]);
	}

	/**
	 * Holds the last tapped grid position for onDialogClosed.
	 */
	private class StyleItemClickListener implements AdapterView.OnItemClickListener {
		public int selectedPosition;

		public int getSelectedPosition() {
			return selectedPosition;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			view.setSelected(true);
			this.selectedPosition = position;
		}
	}

}
