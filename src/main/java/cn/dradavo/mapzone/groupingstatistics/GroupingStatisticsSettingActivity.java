/*
 * Lets the user pick one table's fields for a GroupingInfo. SETTING_TYPE 1 edits the grouping
 * fields, choosing from all table fields with at most 4 picks; any other type edits the statistics
 * fields, choosing from numeric fields except PK_UID with at most 2. setupFromIntent loads
 * tableMeta before initView because initView builds the adapter and fills it through
 * getFieldOptions, which reads tableMeta. The adapter then receives the current selection and
 * limit. Toggling rows or clearing updates the summary text, and "确定" writes the chosen names into
 * the GroupingInfo, broadcasts it to this package and finishes.
 */
package cn.dradavo.mapzone.groupingstatistics;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradavo.mapzone.R;

import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.FieldInfo;
import com.draderio.base.data.table.LayerFieldInfo;
import com.draderio.core.data.table.TableInfo;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.task2.ItemClickListener;
import com.calvira.dradavo.task2.SafeClickListener;

import java.util.ArrayList;
import java.util.Iterator;

public class GroupingStatisticsSettingActivity extends MzTitleBarActivity {

	private int settingType;
	private GroupingInfo groupingInfo;
	private TextView selectedText;
	private Button clearButton;
	private ListView fieldList;
	private FieldSelectAdapter adapter;
	/**
	 * Null when ConfigManager has no such table, which leaves the option list empty and the title
	 * showing the raw table name.
	 */
	private TableInfo tableMeta = null;

	private ItemClickListener itemClickListener = new ItemClickListener() {

		@Override
		public void onItemClick_try(AdapterView<?> parent, View view, int position, long id) {
			onItemToggled(position);
		}
	};

	private void clearSelectedFields() {
		selectedText.setText("");
		adapter.clearSelection();
	}

	@Override
	protected boolean isBackIntercepted() {
		return false;
	}

	@Override
	protected void onInitialize(Bundle savedInstanceState) {
		super.onInitialize(savedInstanceState);
		setContentView(R.layout.activity_grouping_statistics_setting);
		this.setupFromIntent();
	}

	private void setupFromIntent() {
		Intent intent = getIntent();
		// When the intent has no SETTING_TYPE, it defaults to 1, the grouping mode.
		settingType = intent.getIntExtra("SETTING_TYPE", 1);
		// The intent must carry grouping_info, because its table name is read immediately.
		groupingInfo = (GroupingInfo) intent.getSerializableExtra("grouping_info");
		String tableName = groupingInfo.getTableName();
		this.tableMeta = ConfigManager.getInstance().getTable(tableName);
		initView();
		String titleStr = tableName;
		TableInfo tInfo = this.tableMeta;
		LayerFieldInfo layerInfo = null;
		if (tInfo != null) {
			layerInfo = tInfo.getLayerFieldInfo();
			titleStr = tInfo.toString();
		}

		TextView infoText = (TextView) this.findViewById(R.id.tv_info_grouping_statistics_setting);// 字段数量最大提示
		if (settingType == 1) {
			setTitle("选择分组字段(" + titleStr + ")");
			infoText.setText("分组字段最多允许选择4个");
			// Names already in the GroupingInfo are resolved to FieldInfo objects so the adapter
			// can show them as selected.
			ArrayList<FieldInfo> selectedGroupingFields = resolveFields(groupingInfo.getGroupingFields(), layerInfo);
			adapter.setSelectedFields(selectedGroupingFields);
			adapter.setMaxSelection(4);
		} else {
			setTitle("选择统计字段(" + titleStr + ")");
			infoText.setText("统计字段最多允许选择2个");
			ArrayList<FieldInfo> selectedStatFields = resolveFields(groupingInfo.getStatisticsFields(), layerInfo);
			adapter.setSelectedFields(selectedStatFields);
			adapter.setMaxSelection(2);
		}
		refreshSelectedText();
		addTextMenuItem("确定", new SafeClickListener() {

			@Override
			public void onClick_try(View v) throws Exception {
				ArrayList<FieldInfo> selectedFields = adapter.getSelectedFields();
				ArrayList<String> newFields = extractFieldNames(selectedFields);
				// Only the list that matches settingType is replaced; the other list in the
				// GroupingInfo is kept.
				if (1 == settingType) {
					groupingInfo.setGroupingFields(newFields);
				} else {
					groupingInfo.setStatisticsFields(newFields);
				}
				broadcastResult(groupingInfo);
				finish();
			}
		});

	}

	private void refreshSelectedText() {
		selectedText.setText(formatFieldList(adapter.getSelectedFields()));
	}

	private ArrayList<FieldInfo> getFieldOptions(String name) {
		ArrayList<FieldInfo> options = new ArrayList<FieldInfo>();
		TableInfo tInfo = this.tableMeta;
		if (tInfo == null)
			return options;
		ArrayList<FieldInfo> all = tInfo.getFields();
		// Grouping mode offers every table field, while statistics mode is filtered below.
		if (settingType == 1) {
			options = all;
		} else {
			Iterator<FieldInfo> iterator = all.iterator();
			while (iterator.hasNext()) {
				FieldInfo fieldInfo = iterator.next();
				if (!fieldInfo.isNumeric()) {
					continue;// 排除非数字字段，只用做分组字段
				}
				// The name is compared in upper case, so pk_uid is excluded in any letter case.
				if (fieldInfo.name.toUpperCase().equals("PK_UID"))
					continue;// 排除pk段
				options.add(fieldInfo);
			}
		}
		return options;
	}

	// 设置事件
	private void initView() {
		selectedText = (TextView) this.findViewById(R.id.tv_select_field_grouping_statistics_setting);
		clearButton = (Button) this.findViewById(R.id.btn_clear_grouping_statistics_setting);
		fieldList = (ListView) this.findViewById(R.id.lv_field_list_grouping_statistics_setting);
		// 清空
		clearButton.setOnClickListener(new SafeClickListener() {
			@Override
			public void onClick_try(View v) throws Exception {
				clearSelectedFields();
			}
		});

		adapter = new FieldSelectAdapter(this.getBaseContext());
		this.fieldList.setAdapter(adapter);
		this.fieldList.setOnItemClickListener(itemClickListener);
		this.adapter.setFields(getFieldOptions(groupingInfo.getTableName()));
	}

	private ArrayList<String> extractFieldNames(ArrayList<FieldInfo> selectedFields) {
		ArrayList<String> result = new ArrayList<String>();
		for (FieldInfo fieldInfo : selectedFields) {
			result.add(fieldInfo.name);
		}
		return result;
	}

	private void onItemToggled(int index) {
		// The summary text is refreshed only when toggleSelection returns true.
		if (this.adapter.toggleSelection(index)) {
			refreshSelectedText();
		}
	}

	private String formatFieldList(ArrayList<FieldInfo> fieldList) {
		RunLogger.log("");
		StringBuffer formatResult = new StringBuffer();
		int count = fieldList.size();
		for (int index = 0; index < count; index++) {
			FieldInfo fieldInfo = fieldList.get(index);
			formatResult.append(fieldInfo.toString());
			if (index != count - 1) {
				formatResult.append(",");
			}
		}
		return formatResult.toString();
	}

	/**
	 * Names missing from the layer are dropped, and a null layerInfo gives an empty list, e.g. [A,
	 * X] with only A in the layer gives just A's FieldInfo.
	 */
	private ArrayList<FieldInfo> resolveFields(ArrayList<String> fieldNames, LayerFieldInfo layerInfo) {
		ArrayList<FieldInfo> result = new ArrayList<>();
		if (layerInfo == null) {
			return result;
		}

		Iterator<String> iterator = fieldNames.iterator();
		while (iterator.hasNext()) {
			String name = iterator.next();
			FieldInfo fieldInfo = layerInfo.getField(name);
			if (fieldInfo != null) {
				result.add(fieldInfo);
			}
		}

		return result;
	}

	private void broadcastResult(GroupingInfo info) {
		Intent intent = new Intent();
		intent.setAction("grouping_statistics_setting_result");
		// setPackage keeps the broadcast inside this app, matching the not-exported receiver that
		// GroupingStatisticsActivity registers.
		intent.setPackage(getPackageName());
		intent.putExtra("grouping_info", info);
		sendBroadcast(intent);
	}

}
