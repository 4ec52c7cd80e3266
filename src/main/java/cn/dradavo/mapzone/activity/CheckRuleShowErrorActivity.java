/*
 * Shows one table record, chosen by the primary key passed in the intent, in a form where the
 * fields named by a check rule are moved to the top and highlighted, with the rule's error
 * description as a heading. onInitialize sets the layout, then loadIntentData fills tableName,
 * primaryKey, checkRule and locked, then initFormView builds and fills the form. That order
 * matters, because addMenuItem reads all four of those fields. setTableName also replaces
 * primaryKeyField with the table's configured key column, so buildWhereClause matches on the right
 * column.
 */
package cn.dradavo.mapzone.activity;

import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.TextView;

import cn.dradavo.mapzone.R;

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
import com.calvira.dradavo.common.RunLogger;

import java.io.Serializable;
import java.util.ArrayList;

public class CheckRuleShowErrorActivity extends MzTitleBarActivity
{
	public String tableName;

	public String primaryKey;

	public CheckRule checkRule;

	public FormDefinition formData;

	public CheckErrorRecord formHandle = null;

	/**
	 * Default key column; setTableName overwrites it whenever the table is found in ConfigManager.
	 */
	public String primaryKeyField = "PK_UID";

	private ArrayList<CheckRule> checkRuleList;

	/**
	 * True when the table's lock state is "1"; it adds a red note to the title and makes the form
	 * read-only.
	 */
	public boolean locked;

	/**
	 * 处理窗口意图参数
	 */
	private boolean loadIntentData()
	{

		RunLogger.log("");
		// tableName and PRIMARY_KEY must both be non-empty for the table, title and rule heading
		// to be set; otherwise the method returns false.
		Bundle bundle = getIntent().getExtras();
		tableName = bundle.getString("tableName");

		primaryKey = bundle.getString("PRIMARY_KEY");
		Serializable checkRule_ = bundle.getSerializable("checkRule");
		Serializable checkRuleList_ = bundle.getSerializable("checkRuleList");

		// resolveCheckFields runs before anything reads the rule's fields, including the heading
		// and the form filter.
		if (checkRule_ != null && checkRule_ instanceof CheckRule)
		{

			checkRule = (CheckRule) checkRule_;
			checkRule.resolveCheckFields();
		}
		if (checkRuleList_ != null && checkRuleList_ instanceof ArrayList)
		{
			checkRuleList = (ArrayList<CheckRule>) checkRuleList_;

		}

		if (!TextUtils.isEmpty(tableName) && !TextUtils.isEmpty(primaryKey))
		{
			// Runs before the table lookup so that primaryKeyField already holds the configured
			// key column.
			setTableName(tableName);
			TableInfo table = ConfigManager.getInstance().getTable(tableName);
			if (table != null)
			{
				// 锁定权限
				locked = "1".equals(table.getTableConfig().getLockState());
				setTitle(buildTitle(table));
			}
			// 错误规则说明标题
			titleView = (TextView) findViewById(R.id.tv_title_error_check_rule);
			titleView.setText(checkRule.getErrorDescription());


			if (checkRuleList != null)
			{
				checkRuleList.size();
			}
			return true;
		}
		return false;
	}

	/**
	 * Reorders fields rather than dropping any: fields listed in the check rule come first, and
	 * the rest keep their order.
	 */
	private class ErrorRuleFilter extends FormBuilder.FormFieldFilter
	{

		private final String keywords;

		public ErrorRuleFilter(String keywords)
		{
			super();
			// 后面会使用 contains 判断包含该字段
			this.keywords = "," + keywords.toLowerCase() + ",";
		}

		@Override
		public ArrayList<FieldInfo> getFields(String srid) {

			ArrayList<FieldInfo> fieldInfoList = super.getFields(srid);
			ArrayList<FieldInfo> result = new ArrayList<>();
			for (FieldInfo field : fieldInfoList)
			{
				if (keywords.contains("," + field.fieldName.toLowerCase() + ","))
				{
					// Inserting at index 0 reverses the order of the matched fields: matched
					// fields A then B come out as B, A.
					result.add(0, field);
				} else
				{
					result.add(field);
				}
			}
			return result;
		}
	}

	public String buildWhereClause()
	{
		// sqlEscapeString wraps the value in single quotes and doubles any quotes inside it, e.g.
		// key 12 gives PK_UID='12'.
		return primaryKeyField + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(primaryKey));
	}

	public int computeColumnCount()
	{
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		float scale = dm.density;
		int width = dm.widthPixels;

		// 屏幕宽度
		return Math.max(1, width / (int) (300 * scale));
	}

	protected FormDefinition createFormData()
	{
		RunLogger.log("");
		FormBuilder fb = new FormBuilder();
		fb.setColumnCount(computeColumnCount());
		fb.setFieldFilter(new ErrorRuleFilter(checkRule.getInspectionFields()));
		formData = fb.build(this.tableName);

		return formData;
	}

	public void initFormView()
	{
		addMenuItem(((ScrollFormView) findViewById(R.id.auto_from_view)).getFormView());

	}

	@Override
	protected void onInitialize(Bundle savedInstanceState)
	{
		super.onInitialize(savedInstanceState);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		setToolbarVisible(true);

		reportMessage("质检错误提示界面初始化");
		// Set before loadIntentData, which looks up the rule heading view by id.
		setContentView(R.layout.activity_show_error_check_rule);

		loadIntentData();

		initFormView();

	}

	@Override
	protected boolean isBackIntercepted()
	{
		return false;
	}

	public void setTableName(String tableName)
	{
		RunLogger.log("");
		this.tableName = tableName;
		TableInfo tableInfo = ConfigManager.getInstance().getTable(tableName);

		if (tableInfo != null)
		{
			primaryKeyField = tableInfo.getPrimaryKey();
		}
	}

	private CharSequence buildTitle(TableInfo table)
	{
		String suffix = "（质检错误）";
		CharSequence title = table.toString() + suffix;
		if (locked)
		{
			return Html.fromHtml(title + "<font color='red'>(属性已锁定)</font>");
		} else
		{
			return title;
		}
	}

	private TextView titleView;

	/**
	 * Builds the form, loads the record matched by buildWhereClause, highlights the rule's fields
	 * and applies the lock. It stops before loading if createFormData returns null.
	 */
	private void addMenuItem(FormView formView)
	{

		RunLogger.log("");
		formView.setContentFitToView(true);
		formData = createFormData();
		if (formData == null)
		{
			return;
		}
		formView.setFormDefinition(formData);

		formView.loadData(tableName, buildWhereClause());

		if (checkRule != null)
		{
			String fieldStr = checkRule.getInspectionFields();
			if (!TextUtils.isEmpty(fieldStr))
			{
				formView.setHighlightFields(tableName, fieldStr.split(","));
			}
		}

		// formHandle is non-null only when a record was taken on an earlier call, so old data is
		// cleared before the new one is read.
		if (formHandle != null)
		{
			formView.clearData();
		}
		formHandle = formData.getRecord(tableName, 0);

		formView.setReadOnly(locked);
	}
}
