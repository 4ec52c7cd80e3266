/*
 * Opens the form of one record flagged by a check rule, read-only when its table is locked.
 * loadArguments reads the table, record key and rule from the intent, loads the table's primary
 * key field and lock state, and sets the titles. initFormView then builds a form with the rule's
 * inspection fields first, loads the record through a primary-key filter and highlights the
 * inspected fields. setTableName must run before the filter expression is built, and locked must
 * be set before setupFormView applies it.
 */
package com.draderio.mapzone.checkrule.ui;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.TextView;

import com.draderio.R;
import com.draderio.core.check.CheckRule;
import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.FieldInfo;
import com.draderio.core.data.table.TableInfo;
import com.draderio.core.form.builder.FormBuilder;
import com.draderio.core.form.model.FormDefinition;
import com.draderio.mapzone.mzform.view.FormView;
import com.draderio.mapzone.mzform.view.ScrollFormView;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.view.DialogHelper;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 显示质检错误记录的表单
 */
public class DefaultShowCheckErrorActivity extends MzTitleBarActivity
{

	/**
	 * 表名
	 */
	public String tableName;

	/**
	 * 主键值
	 */
	public String primaryKey;

	/**
	 * 检查规则列表
	 */
	private ArrayList<CheckRule> checkRuleList;

	/**
	 * 检查规则
	 */
	public CheckRule checkRule;

	public FormDefinition formDefinition;

	/**
	 * 质检错误记录
	 */
	public CheckErrorRecord currentRecord = null;

	@Override
	protected boolean isBackIntercepted() {
		return false;
	}

	/**
	 * With the default key field and key abc this gives PK_UID='abc'; setTableName replaces the
	 * field name with the table's configured primary key.
	 */
	public String getFilterExpression() {
		return primaryKeyField + "='" + primaryKey + "'";
	}

	public String primaryKeyField = "PK_UID";

	/**
	 * Fits as many 300 dp columns as the screen width allows, never fewer than one: 1080 px at
	 * density 3 gives 1080 / 900 = 1 column, and 2560 px at density 2 gives 2560 / 600 = 4.
	 */
	public int calcColumnCount() {
		final DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		final int minWidth = ((int) (300 * metrics.density));
		final int widthPixels = metrics.widthPixels;
		return Math.max(1, widthPixels / minWidth);
	}

	private class PriorityFieldFilter extends FormBuilder.FormFieldFilter {

		private final String priorityFields;

		public PriorityFieldFilter(String priorityFields) {
			// Commas around the list and around each name make the matching whole-name, and
			// lowercasing makes it case-insensitive.
			this.priorityFields = "," + priorityFields.toLowerCase() + ",";
		}

		@Override
		public ArrayList<FieldInfo> getFields(String tableName) {
			ArrayList<FieldInfo> fieldInfos = super.getFields(tableName);
			ArrayList<FieldInfo> filteredfieldInfos = new ArrayList<>();
			String tmpFieldName;
			for (FieldInfo fieldInfo : fieldInfos) {
				tmpFieldName = fieldInfo.fieldName.toLowerCase();
				// Inserting at index 0 moves matches to the front in reverse table order: table
				// fields a, b, c with priority "c,a" give c, a, b.
				if ((priorityFields.contains("," + tmpFieldName + ","))) {
					filteredfieldInfos.add(0, fieldInfo);
				} else {
					filteredfieldInfos.add(fieldInfo);
				}
			}
			return filteredfieldInfos;
		}

	}

	private TextView titleView;

	/**
	 * 初始化表单
	 */
	protected FormDefinition createFormDefinition() {
		FormBuilder formBuilder = new FormBuilder();

		formBuilder.setColumnCount(calcColumnCount());
		formBuilder.setFieldFilter(new PriorityFieldFilter(checkRule.getInspectionFields()));

		this.formDefinition = formBuilder.build(this.tableName);

		return formDefinition;
	}

	public void initFormView() {
		ScrollFormView scrollFormView = (ScrollFormView) findViewById(R.id.auto_from_view);
		FormView formView = scrollFormView.getFormView();

		setupFormView(formView);

	}

	@Override
	protected void onInitialize(Bundle savedInstanceState) {
		super.onInitialize(savedInstanceState);
		getWindow()
				.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setToolbarVisible(true);

		setContentView(R.layout.activity_default_showr_check_error);

		loadArguments();

		initFormView();

	}

	/**
	 * 是否只读状态
	 */
	public boolean locked;

	/**
	 * 获取图层参数——tableName &PRIMARY_KEY
	 */
	private boolean loadArguments() {

		Bundle bundle = getIntent().getExtras();

		this.tableName = bundle.getString("tableName");
		this.primaryKey = bundle.getString("PRIMARY_KEY");

		Serializable cr = bundle.getSerializable("checkRule");

		Serializable crl = bundle.getSerializable("checkRuleList");
		if (cr != null && cr instanceof CheckRule) {
			this.checkRule = (CheckRule) cr;
			checkRule.resolveCheckFields();
		}

		if (crl != null && crl instanceof ArrayList) {
			checkRuleList = (ArrayList<CheckRule>) crl;
		}

		// Without a table name or key, the method returns false before loading the table config or
		// setting the titles.
		if (TextUtils.isEmpty(this.tableName) || TextUtils.isEmpty(this.primaryKey)) {
			return false;
		}

		TableInfo tableInfo;
		setTableName(tableName);

		tableInfo = ConfigManager.getInstance().getTableInfo(tableName);
		if (tableInfo != null) {
			// A lock state of "1" makes the form read-only and adds a red hint to the title.
			locked = "1".equals(tableInfo.getTableConfig().getLockState());

			setTitle(buildTitle(tableInfo));
		}
		titleView = (TextView) findViewById(R.id.tv_title_error_check_rule);
		titleView.setText(checkRule.getCheckContent());
		if (checkRuleList != null) {
			checkRuleList.size();
		}

		return true;
	}

	/**
	 * 设置表名并读取主键字段
	 *
	 * @param tableName
	 */

	public void setTableName(String tableName) {
		this.tableName = tableName;

		TableInfo tableInfo = ConfigManager.getInstance().getTableInfo(tableName);
		if (tableInfo != null) {
			this.primaryKeyField = tableInfo.getPrimaryKey();
		}
	}

	private CharSequence buildTitle(TableInfo tableInfo) {
		CharSequence title = tableInfo.toString() + "（质检错误）";

		if (locked) {
			String lockedHint = "(属性已锁定)";
			lockedHint = "<font color='red'>" + lockedHint + "</font>";
			// Html.fromHtml turns the font tag into red styled text; an unlocked title stays plain
			// text.
			title = Html.fromHtml(title + lockedHint);
		}

		return title;
	}

	private void setupFormView(FormView formView) {

		formView.setContentFitToView(true);

		formDefinition = createFormDefinition();

		// A null definition shows a config error dialog and stops before any data is loaded.
		if (formDefinition == null) {
			DialogHelper.showDefaultTitleMessage(this, "获取表单失败，请检查工程或表单相关的配置。");
			return;
		}
		formView.setFormDefinition(formDefinition);

		String val = getFilterExpression();
		// Loads the single record matching the primary-key filter into the form built from the
		// definition set above.
		formView.loadData(tableName, val);
		if (checkRule != null) {
			String inspectionFields = checkRule.getInspectionFields();
			if (!TextUtils.isEmpty(inspectionFields)) {
				String[] inspectionFieldArray = inspectionFields.split(",");
				formView.setHighlightFields(tableName, inspectionFieldArray);
			}
		}

		// If a record exists from an earlier setup, the form is cleared before a new record is
		// created from the definition.
		if (currentRecord != null) {
			formView.clearData();
		}

		currentRecord = formDefinition.createRecord(tableName, 0);

		// Applied last, after the data and the highlights are in place.
		formView.setReadOnly(locked);
	}

}
