/*
 * Lists the records that fail one check rule and opens a record when it is tapped. parseExtras
 * reads the rule, table, filter and error type from the launch intent. initView builds the header
 * and the adapter from the same resolved columns, and loadErrors reruns the rule on each resume
 * and hands the records to the adapter. A tap first offers the record key to the CheckManager's
 * error handler, and falls back to showCheckError when no handler takes it.
 */
package com.draderio.mapzone.checkrule.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.draderio.R;
import com.draderio.core.check.CheckErrorHandler;
import com.draderio.core.check.CheckManager;
import com.draderio.core.check.CheckRule;
import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.FieldInfo;
import com.draderio.core.data.table.TableInfo;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.task.LoadingTask;
import com.calvira.dradavo.task2.ItemClickListener;

import java.util.ArrayList;

public class CheckRuleErrorListActivity extends MzTitleBarActivity {

	/**
	 * The last loaded records; the click listener reads positions from this list, so it is set
	 * together with the adapter's records.
	 */
	private ArrayList<CheckErrorRecord> errors;
	private CheckRuleErrorAdapter errorAdapter;
	/**
	 * 检错错误的检查规则
	 */
	private CheckRule checkRule;
	/**
	 * 表名
	 */
	private String tableName;
	private ListView errorListView;
	private String filterExpr;

	private int errorType;

	@Override
	protected boolean isBackIntercepted() {
		return false;
	}

	/**
	 * 读取启动参数
	 */
	private void parseExtras() {
		Bundle bundle = getIntent().getExtras();
		checkRule = (CheckRule) bundle.getSerializable("checkRule");
		tableName = bundle.getString("tableName");
		errorType = bundle.getInt("showErrorType", 0);
		filterExpr = bundle.getString("filter");
	}

	private void loadErrors() {
		new LoadingTask(context, "") {

			@Override
			protected boolean handleResult(Context context, Object result) throws Exception {
				ArrayList<CheckErrorRecord> list = (ArrayList<CheckErrorRecord>) result;
				if (list == null) {
					finish();
					return true;
				}

				errors = list;
				errorAdapter.setRecords(list);
				errorAdapter.notifyDataSetChanged();

				return true;
			}

			@Override
			protected void onPrepare() throws Exception {
				super.onPrepare();

			}

			@Override
			protected Object computeResult() throws Exception {
				Object result = null;
				// If the rule's table has no config, null is returned and handleResult closes the
				// screen.
				TableInfo tableInfo = ConfigManager.getInstance().getTableInfo(checkRule.getTableName());
				if (tableInfo == null) {
					return result;
				}
			
				// runCheck uses the table named in the intent as its main table, with the intent's
				// filter; handleResult casts the result to a list of error records.
				result = checkRule.runCheck(tableInfo, tableName, filterExpr);
				return result;
			}

		}.execute();

	}

	private void initView() {
		TextView checkNameTv = (TextView) findViewById(R.id.tv_check_rule_name_error_list_activity);
		checkNameTv.setText(checkRule.getCheckContent());

		String[] fields = resolveColumns(checkRule);
		buildHeaderColumns(fields);
		errorListView = (ListView) findViewById(R.id.lv_check_rule_error_list_activity);

		errorAdapter = new CheckRuleErrorAdapter(this, checkRule);
		errorAdapter.setColumnNames(fields);
		errorListView.setAdapter(errorAdapter);
		errorListView.setOnItemClickListener(new ItemClickListener() {

			@Override
			public void onItemClick_try(AdapterView<?> parent, View itemView, int position, long id) {
				// Ignores a tap that arrives before the first load or past the end of the list.
				if (errors == null || errors.size() <= position)
					return;
				CheckErrorRecord check = errors.get(position);

				CheckErrorHandler checkErrorHandler = CheckManager.getInstance().getErrorHandler();

				ArrayList<String> pk_uids = new ArrayList<>();
				pk_uids.add(check.getPkUid());

				// A handler that returns true has shown the record itself; otherwise the default
				// error screen opens for the record's table and key, with this screen's error
				// type.
				if (checkErrorHandler != null
						&& checkErrorHandler.showErrorList(CheckRuleErrorListActivity.this, checkRule, checkRule.getTableName(), pk_uids)) {
					return;
				}

				CheckManager.getInstance().showCheckError(CheckRuleErrorListActivity.this, null, checkRule, check.getTableName(), check.getPkUid(), errorType);

			}
		});

	}

	private String[] resolveColumns(CheckRule checkRule) {
		String[] fields = new String[0];
		String inspectionFields = checkRule.getInspectionFields().trim();
		// Only the whole string is trimmed; other values are split on commas as written.
		if (inspectionFields.equals("*")) {
			TableInfo tableInfo = ConfigManager.getInstance().getTableInfo(checkRule.getTableName());
			if (tableInfo == null) {
				return fields;
			}

			ArrayList<FieldInfo> fieldInfos = tableInfo.getFields();
			ArrayList<String> fieldList = new ArrayList<>();
			String tmpFieldName;

			for (FieldInfo fieldInfo : fieldInfos) {
				tmpFieldName = fieldInfo.fieldName.toUpperCase();
				// Wrapping both sides in commas makes this a whole-name match, so a field named
				// UID is not skipped just because PK_UID contains it. For example, fields pk_uid,
				// name, area and objectid give NAME and AREA.
				if (!(",PK_UID,JOINID,MZGUID,OBJECTID,".contains("," + tmpFieldName + ","))) {
					fieldList.add(tmpFieldName);
					// At most 5 columns are taken from the table config.
					if (fieldList.size() >= 5) {
						break;
					}
				}
			}

			fields = new String[fieldList.size()];
			fieldList.toArray(fields);
		} else {
			fields = inspectionFields.split(",");
		}
		return fields;

	}

	/**
	 * 列表头的label View
	 *
	 * @param fields
	 */

	private void buildHeaderColumns(String[] fields) {
		setTitle("质检错误列表");
		String tableName = checkRule.getTableName();
		TableInfo tableInfo = ConfigManager.getInstance().getTableInfo(tableName);

		// 检查列
		LinearLayout llFields = (LinearLayout) findViewById(R.id.ll_head_title_check_error);
		// 视图参数
		LinearLayout.LayoutParams fieldLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
		fieldLp.weight = 1;

		TextView tvField;
		for (String field : fields) {
			tvField = new TextView(this);
			tvField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tvField.setMaxLines(1);
			tvField.setEllipsize(TextUtils.TruncateAt.END);
			tvField.setTextColor(Color.BLACK);
			tvField.setGravity(Gravity.CENTER);

			// A field with config is labelled by its FieldInfo text, otherwise by its raw name.
			// Header cells use the same weight-1 layout as the adapter's cells, so the labels line
			// up with the values.
			tvField.setText(formatFieldValue(tableInfo, field));

			llFields.addView(tvField, fieldLp);
		}
	}

	private String formatFieldValue(TableInfo tableInfo, String fieldName) {
		if (tableInfo != null) {
			FieldInfo fieldInfo = tableInfo.getField(fieldName);
			if (fieldInfo != null) {
				return fieldInfo.toString();
			}
		}

		return fieldName;
	}

	@Override
	protected void onSafeResume() {
		// Reruns the check on every resume, including the first, so the list reflects the current
		// data.
		loadErrors();

	}

	@Override
	protected void onInitialize(Bundle savedInstanceState) {
		super.onInitialize(savedInstanceState);
		setContentView(R.layout.activity_check_rule_error_list);
		parseExtras();
		initView();
	}

}
