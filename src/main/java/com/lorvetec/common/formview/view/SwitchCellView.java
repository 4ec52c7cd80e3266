/*
 * A form cell shown as a two-state switch: the cell's on and off values map to the selected state
 * of valueView, and the text shown comes from the dictionary entry for the current value.
 * loadDictionary shows the raw initial value, then asks a DictResolver for the dictionary. The
 * DictionaryCallback stores it through setDictionary, which fills in a missing on or off value
 * from the first two entries. A click toggles the state and reports the new code to
 * cellViewListener, unless the cell is in state three, which opens a force-edit dialog instead.
 */
package com.lorvetec.common.formview.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Checkable;

import com.lorvetec.common.R;
import com.lorvetec.common.dict.DictData;
import com.lorvetec.common.dict.DictEntry;
import com.lorvetec.common.f.validation.DictResolver;
import com.lorvetec.common.form.cell.FormCell;

import java.util.List;

public class SwitchCellView extends BaseFormCell {
	private Checkable switchView;
	/**
	 * Null until setDictionary runs; while null, formatValue shows raw codes and reports no
	 * unknown values.
	 */
	private DictData dictionary;

	private final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (cell.isStateThree()) {
				showForceEditDialog(getContext());
			} else {
				toggleState();
			}
		}
	};

	public SwitchCellView(Context context, int layoutType) {
		super(context, layoutType);
		View contentView = findViewById(R.id.ll_content_cell_view_layout);
		contentView.setOnClickListener(clickListener);

		switchView = (Checkable) findViewById(R.id.sc_switch_cell_view_switch);
	}

	private void toggleState() {
		if (cellViewListener != null) {
			cellViewListener.onCellClick(this);
		}

		// The new state is read from valueView's selection, not from switchView. If it is
		// currently selected, it becomes unselected and the off value is shown and reported.
		boolean newSelection = !valueView.isSelected();
		valueView.setSelected(newSelection);

		String entryCode = newSelection ? cell.getOnValue() : cell.getOffValue();

		String entryText = formatValue(entryCode);
		setText(entryText);

		// 通知数据
		if (cellViewListener != null) {
			cellViewListener.onFieldUpdated(cell.getDataKey(), entryCode);
		}
	}

	@Override
	public int getType() {
		return 4;
	}

	private void setValue_style_a(final String value) {
		String realValue = value;
		if (TextUtils.isEmpty(value)) {
			realValue = cell.getActiveValue();

			if (cellViewListener != null) {
				// 通知数据
				cellViewListener.onFieldUpdated(cell.getDataKey(), realValue);
			}
		}

		if (realValue.equals(cell.getOnValue())) {
			switchView.setChecked(true);
		} else if (realValue.equals(cell.getOffValue())) {
			switchView.setChecked(false);
		} else {
			// 异常值
			String errorTitle = "【" + cell.getTitle() + "】出现异常值：" + realValue;
			showError(errorTitle);

			switchView.setChecked(false);
		}
	}

	@Override
	protected void onConfirm() {
		toggleState();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.view_swtich_cell_view_layout;
	}

	@Override
	public String getText() {
		// Always returns an empty string, whatever text the cell shows.
		return "";
	}

	@Override
	public void setCell(FormCell cell) {
		super.setCell(cell);
	}

	public void setDictionary(DictData dictionary) {
		this.dictionary = dictionary;
		// The dictionary is stored first, so formatValue uses it even when assignBinaryOptions
		// returns false.
		assignBinaryOptions(cell, dictionary);
	}

	@Override
	public void setValueIcon(int resId) {
		
	}

	@Override
	public void setValue(String value) {
		setValue_style_b(value);
	}

	public void setValue_style_b(String value) {
		String realValue = value;
		// A null or empty value falls back to the cell's active value, which is also pushed to the
		// listener so the data holds what the switch shows.
		if (TextUtils.isEmpty(value)) {
			realValue = cell.getActiveValue();

			if (cellViewListener != null) {
				// 通知数据
				cellViewListener.onFieldUpdated(cell.getDataKey(), realValue);
			}
		}

		String displayText = formatValue(realValue);
		setText(displayText);

		// 判断异常值
		if (errorView.getText().toString().contains("异常值")) {
			errorView.setVisibility(View.GONE);
		}

		// A value matching neither on nor off leaves the selection unchanged and only shows an
		// error.
		if (realValue.equals(cell.getOnValue())) {
			valueView.setSelected(true);
		} else if (realValue.equals(cell.getOffValue())) {
			valueView.setSelected(false);
		} else {
			// 异常值
			String errorTitle = "【" + cell.getTitle() + "】出现异常值：" + realValue;
			showError(errorTitle);
		}
	}

	private String formatValue(String realValue) {
		String entryText = realValue;
		// An unknown code keeps the raw code as display text and shows an error. For example, "2"
		// against entries "0" and "1" displays "2".
		if (dictionary != null) {
			DictEntry entry = dictionary.getEntry(realValue);
			if (entry != null) {
				entryText = entry.toString();
			} else {
				// 异常值
				String errorTitle = "【" + cell.getTitle() + "】出现异常值：" + realValue;
				showError(errorTitle);
			}
		}
		return entryText;
	}

	public void loadDictionary(DictResolver resolver, final String initValue) {
		// The raw initial value stays visible until the dictionary arrives through the callback.
		setText(initValue);
		resolver.resolveParentValue(cell, null, new DictionaryCallback(this, initValue));
	}

	/**
	 * 开/关取值未配置全时，根据字典前两项补全
	 */
	private boolean assignBinaryOptions(FormCell cell, DictData dict) {
		String onValue = cell.getOnValue();
		String offValue = cell.getOffValue();
		// When both values are configured nothing changes and the method returns true.
		if (TextUtils.isEmpty(onValue) || TextUtils.isEmpty(offValue)) {
			List<DictEntry> entries = dict.getEntries();
			// With fewer than two entries, on and off stay incomplete and the result is false.
			if (entries.size() < 2) {
				return false;
			}

			DictEntry entry_0 = entries.get(0);
			DictEntry entry_1 = entries.get(1);
			if (!TextUtils.isEmpty(onValue)) {
				// Matching ignores case. With onValue "Y" and entries "N", "y", the match is entry
				// 1, so off becomes "N". An on value matching neither entry changes nothing.
				if (onValue.equalsIgnoreCase(entry_0.getCode())) {
					cell.setOffValue(entry_1.getCode());
				} else if (onValue.equalsIgnoreCase(entry_1.getCode())) {
					cell.setOffValue(entry_0.getCode());
				}
			} else if (!TextUtils.isEmpty(offValue)) {
				if (offValue.equalsIgnoreCase(entry_0.getCode())) {
					cell.setOnValue(entry_1.getCode());
				} else if (offValue.equalsIgnoreCase(entry_1.getCode())) {
					cell.setOnValue(entry_0.getCode());
				}
			} else {
				// With neither value set, the first entry whose text contains 否, 未 or 不 becomes
				// off, checking entry 0 first. If neither entry does, entry 0 is off and entry 1
				// is on.
				if (entry_0.toString().contains("否") || entry_0.toString().contains("未")
				        || entry_0.toString().contains("不")) {
					cell.setOffValue(entry_0.getCode());
					cell.setOnValue(entry_1.getCode());
				} else if (entry_1.toString().contains("否") || entry_1.toString().contains("未")
				        || entry_1.toString().contains("不")) {
					cell.setOffValue(entry_1.getCode());
					cell.setOnValue(entry_0.getCode());
				} else {
					cell.setOffValue(entry_0.getCode());
					cell.setOnValue(entry_1.getCode());
				}
			}
		}
		return true;
	}
}
