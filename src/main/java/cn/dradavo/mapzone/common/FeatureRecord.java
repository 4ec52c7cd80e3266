/*
 * Wraps one CheckErrorRecord row as the form's FormModel. Reads and writes go straight to the row,
 * and a write marks the field as changed depending on whether the row already has an id.
 */
package cn.dradavo.mapzone.common;

import android.content.Context;
import android.text.TextUtils;

import com.lorvetec.common.form.cell.FormModel;
import com.lorvetec.common.f.validation.CodeListCallback;
import com.draderio.core.data.table.CheckErrorRecord;
import com.calvira.dradavo.error.StartupTask;

/**
 * 数据表数据对象 联系数据库，集中管理当前表填写的数值
 */
public class FeatureRecord implements FormModel {
	// 当前表中数据库字段对象
	private CheckErrorRecord row;
	/**
	 * 必填字段列表
	 */
	private String[] requiredFields;

	public FeatureRecord(CheckErrorRecord record) {
		this.row = record;

	}

	/**
	 * 必填字段是否已填写 <br>
	 * 遍历所有必填字段，查看值是否全部都存在，如果不都存在，则返回false
	 *
	 * @return 是否都存在
	 */
	private boolean isRequiredFilled() {
		// While requiredFields is null, this returns true, so every field counts as filled.
		if (this.requiredFields != null) {
			for (String field : this.requiredFields) {
				if (TextUtils.isEmpty(getValue(field))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 提交当前记录
	 */
	public boolean isChanged() {
		// Returns the row's commit result, so calling this writes the row rather than only
		// checking for changes.
		return row.commit();
	}

	/**
	 * 字段取值 取当前字段的值
	 *
	 * @param field
	 *            字段名
	 * @return 字段值
	 */
	@Override
	public String getValue(String field) {
		return row.getFieldValue(field);
	}

	/**
	 *保存数据
	 */
	@Override
	public boolean save() {
		new StartupTask(null) {
			@Override
			public void run_try(Context context) throws Exception {
				setActionInfo("保存数据");
				if (!isIdEmpty()) {
					row.commit();
				} else if (isRequiredFilled()) {
					row.commit();
				}
			}
		};

		return false;
	}

	/**
	 * 设置字段值；新记录在必填字段都已填写后才标记字段变更
	 */
	@Override
	public boolean setValue(String field, String value) {
		boolean result = row.setFieldValue(field, value);
		// For a row without an id, the field is marked changed only once all required fields have
		// values; a row with an id marks every field that is set.
		if (isIdEmpty()) {
			if (isRequiredFilled()) {
				row.markChanged(field);
			}
		} else {
			row.markChanged(field);
		}
		return result;
	}

	public CheckErrorRecord getRow() {
		return row;
	}

	public boolean isIdEmpty() {
		return TextUtils.isEmpty(row.getId());
	}

	@Override
	public CodeListCallback getAdjunctModel() {
		return null;
	}
}
