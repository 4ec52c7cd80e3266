/*
 * Lists the fields of one table from ConfigManager in a drag-drop list, leaving out the four
 * system fields MZAREA, MZLENGTH, PK_UID and MZGUID, and lets the user reorder them in a bulk sort
 * mode. onInitialize reads the layer and table names from the intent and loads the field list, and
 * only then builds the adapter over that same list. The more menu either opens StructFieldActivity
 * to add a field or switches the adapter into sort mode. In sort mode the top, bottom, cancel and
 * save buttons edit the shared fields list. Saving writes the new order back to the TableInfo and
 * to the field system table, and every resume reloads the list.
 */
package cn.dradavo.mapzone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.FieldListAdapter2;
import cn.dradavo.mapzone.wiget.DragDropListView;

import com.draderio.core.data.sys.SysTables;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.FieldInfo;
import com.draderio.core.data.table.TableInfo;
import com.draderio.core.ui.popup.MoreActionPopup;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.task2.ItemClickListener;
import com.calvira.dradavo.task2.SafeClickListener;

import java.util.ArrayList;

public class LayerFieldActivity extends MzTitleBarActivity {
	private DragDropListView listView;
	private TextView layerNameView; // 图层名

	private String layerName;

	private FieldListAdapter2 adapter;

	/**
	 * Shared with the adapter through setFields, and replaced by loadFields with a freshly
	 * filtered list, so reordering that has not been saved exists only in this list.
	 */
	public ArrayList<FieldInfo> fields;// 字段

	private String tableName;
	/**
	 * 批量移动
	 */
	SafeClickListener clickListener = new SafeClickListener() {
		@Override
		public void onClick_try(View v) throws Exception {
			if (v.getId() == R.id.bulkorder_zhiding) {// 置顶
				// Selected rows come back as string positions into fields and are parsed, and
				// their order decides the order of the moved block.
				ArrayList<String> selecteds = adapter.getSelectedPositions();
				// The FieldInfo objects are collected before any removal, because each removal
				// shifts later items and the stored positions would then point at the wrong
				// fields.
				ArrayList<FieldInfo> list = new ArrayList<>();
				int size = selecteds.size();
				for (int i = 0; i < size; i++) {
					String postion = selecteds.get(i);
					list.add(fields.get(Integer.parseInt(postion)));
				}
				int size2 = list.size();
				for (int i = 0; i < size2; i++) {
					FieldInfo fieldInfo = list.get(i);
					fields.remove(fieldInfo);
				}
				// Inserting at 0, 1, … keeps the selection order at the top: with [A,B,C,D] and
				// positions "2","0" the picked list is [C,A], the remainder [B,D], and the result
				// [C,A,B,D].
				for (int i = 0; i < size2; i++) {
					FieldInfo fieldInfo = list.get(i);
					fields.add(i, fieldInfo);
				}
				adapter.setFields(fields);
				adapter.clearSelection();
				adapter.notifyDataSetChanged();
			} else if (v.getId() == R.id.bulkorder_zhidi) {// 置底
				ArrayList<String> selecteds = adapter.getSelectedPositions();
				ArrayList<FieldInfo> list = new ArrayList<>();
				int size = selecteds.size();
				for (int i = 0; i < size; i++) {
					String postion = selecteds.get(i);
					list.add(fields.get(Integer.parseInt(postion)));
				}
				int size2 = list.size();
				for (int i = 0; i < size2; i++) {
					FieldInfo fieldInfo = list.get(i);
					fields.remove(fieldInfo);
				}
				// Appending keeps the selection order at the end, so the same example gives
				// [B,D,C,A].
				for (int i = 0; i < size2; i++) {
					FieldInfo fieldInfo = list.get(i);
					fields.add(fieldInfo);
				}
				adapter.setFields(fields);
				adapter.clearSelection();
				adapter.notifyDataSetChanged();
			} else if (v.getId() == R.id.bulkorder_cancel) {// 取消
				findViewById(R.id.ll_feature_name).setVisibility(View.VISIBLE);
				findViewById(R.id.ll_bulkorder).setVisibility(View.GONE);
				// Cancel throws away the in-memory order by reloading from ConfigManager, and
				// leaves sort mode.
				fields = loadFields();
				adapter.setFields(fields);
				adapter.clearSelection();
				adapter.setSortMode(false);
				adapter.notifyDataSetChanged();

			} else if (v.getId() == R.id.bulkorder_save) {// 保存
				TableInfo with = ConfigManager.getInstance().getTableInfo(tableName);
				int size = fields.size();
				// Each shown field is removed from the table structure and then appended in
				// display order, so structure entries that are not in the shown list stay ahead of
				// the reordered ones.
				for (int i = 0; i < size; i++) {
					FieldInfo fieldInfo = fields.get(i);
					with.getStructure().getFieldList().remove(fieldInfo);
				}

				String sql = "";
				// One CASE branch is built per field, matching the upper-cased name to its new
				// index; for fields [NAME, AGE] the branches read WHEN S_FIELDNAME = 'NAME' THEN
				// '0' WHEN S_FIELDNAME = 'AGE' THEN '1'.
				for (int i = 0; i < size; i++) {
					FieldInfo fieldInfo = fields.get(i);
					String fieldName = fieldInfo.fieldName.toUpperCase();
					with.getStructure().getFieldList().add(fieldInfo);

					if (TextUtils.isEmpty(sql)) {
						sql = " WHEN S_FIELDNAME = '" + fieldName
								+ "' THEN  '" + i + "'";
					} else {
						sql = sql + "  WHEN S_FIELDNAME = '" + fieldName
								+ "' THEN  '" + i + "'";
					}
				}

				// The branches are wrapped into a single UPDATE limited to this table's S_TABLEID,
				// and the ELSE keeps I_FIELDID for rows whose name matched no branch.
				if (!TextUtils.isEmpty(sql)) {
					sql = "UPDATE " + SysTables.FIELD_TABLE
							+ "  SET  I_FIELDID  =  CASE  " + sql
							+ "  ELSE  I_FIELDID END WHERE S_TABLEID =  '"
							+ with.getTableId() + "'";
				}
				with.getDatabase().execSql(sql);

				findViewById(R.id.ll_feature_name).setVisibility(View.VISIBLE);
				findViewById(R.id.ll_bulkorder).setVisibility(View.GONE);
				// After saving, the list is reloaded from ConfigManager and sort mode ends, as it
				// does on cancel.
				fields = loadFields();
				adapter.setFields(fields);
				adapter.clearSelection();

				adapter.setSortMode(false);
				adapter.notifyDataSetChanged();
			}
		}
	};

	private void openAddField() {
		Intent intent = new Intent(this, StructFieldActivity.class);
		intent.putExtra("openStatus", 1);
		intent.putExtra("tableName", tableName);
		startActivity(intent);
	}

	/**
	 * Returns this.fields. When the table is not found the previous list is kept, and on the first
	 * call that list is still null.
	 */
	private ArrayList<FieldInfo> loadFields() {
		TableInfo tableInfo = ConfigManager.getInstance().findTableInfo(tableName);
		if (tableInfo != null)
			this.fields = filterFields(tableInfo);
		return this.fields;
	}

	/**
	 * 读取传递参数
	 */
	private void readIntentExtras() {
		Intent intent = this.getIntent();
		layerName = intent.getStringExtra("FeatureLayerName");
		tableName = intent.getStringExtra("TableName");
		// Fields are loaded here, before initView, because the adapter is built over the fields
		// list.
		loadFields();

		addIconMenuItem(R.drawable.icon_more_bg, new SafeClickListener() {
			@Override
			public void onClick_try(View v) throws Exception {
				showMorePop(v);
			}
		});
	}

	/**
	 * 批量移动
	 */
	private void enterBulkOrderMode() {
		// Swaps the layer-name bar for the bulk-order bar. All four buttons share clickListener,
		// which tells them apart by view id.
		findViewById(R.id.ll_feature_name).setVisibility(View.GONE);
		findViewById(R.id.ll_bulkorder).setVisibility(View.VISIBLE);
		TextView bulkorder_zhiding = (TextView) findViewById(R.id.bulkorder_zhiding);
		TextView bulkorder_zhidi = (TextView) findViewById(R.id.bulkorder_zhidi);
		TextView bulkorder_cancel = (TextView) findViewById(R.id.bulkorder_cancel);
		TextView bulkorder_save = (TextView) findViewById(R.id.bulkorder_save);
		bulkorder_zhiding.setOnClickListener(clickListener);
		bulkorder_zhidi.setOnClickListener(clickListener);
		bulkorder_cancel.setOnClickListener(clickListener);
		bulkorder_save.setOnClickListener(clickListener);

		adapter.setSortMode(true);
		adapter.notifyDataSetChanged();
	}

	/**
	 * 加载视图
	 */
	private void initView() {
		listView = findViewById(R.id.lv_layer_field);
		// Without a table name no adapter is created and only a toast is shown.
		if (!TextUtils.isEmpty(tableName)) {
			adapter = new FieldListAdapter2(this, fields, tableName);
			listView.setDragDropAdapter(adapter);
		} else {
			Toast.makeText(this, "没有获取到表名", Toast.LENGTH_LONG).show();
		}
		layerNameView = (TextView) findViewById(R.id.tv_layer_name); // 设置显示图层
		layerNameView.setText(layerName);
	}

	/**
	 * 更多菜单事件
	 * 
	 * @param anchorView
	 */
	private void showMorePop(View anchorView) {
		ArrayList<Integer> menuResIds = new ArrayList<Integer>();
		menuResIds.add(R.drawable.ic_add_menu);
		menuResIds.add(R.drawable.sort_feature);
		ArrayList<String> menuTitles = new ArrayList<String>();
		menuTitles.add("添加字段");
		menuTitles.add("字段排序");

		new MoreActionPopup(this, anchorView, menuResIds, menuTitles, false,
				new ItemClickListener() {

					@Override
					public void onItemClick_try(AdapterView<?> parent, View view,
							int position, long id) {
						switch (position) {
						case 0:
							this.setActionInfo("添加字段");
							openAddField();
							break;
						case 1:
							this.setActionInfo("字段排序");
							enterBulkOrderMode();
							break;
						default:
							break;
						}
					}
				});
	}

	@Override
	protected void onSafeResume() throws Exception {
		// Reloading on every resume picks up fields added in StructFieldActivity once the user
		// comes back from it.
		adapter.setFields(loadFields());
		adapter.notifyDataSetChanged();
		super.onSafeResume();
	}

	@Override
	protected void onInitialize(Bundle savedInstanceState) {
		super.onInitialize(savedInstanceState);
		this.setContentView(R.layout.activity_layer_field);
		this.setTitle("图层字段");
		this.setTitle("图层字段");
		RunLogger.log("LayerFieldActivity，图层字段");
		this.readIntentExtras();
		this.initView();
	}

	@Override
	protected boolean isBackIntercepted() {
		return false;
	}

	private ArrayList<FieldInfo> filterFields(TableInfo tableInfo) {
		ArrayList<FieldInfo> filteredList = new ArrayList<FieldInfo>();

		for (FieldInfo fi : tableInfo.getFields()) {
			// Wrapping the name in commas makes this a whole-name match: a field named AREA gives
			// ",AREA,", which is not in the list even though MZAREA contains AREA. Upper-casing
			// makes the match ignore case.
			String fieldNameSearch = "," + fi.fieldName.toUpperCase() + ",";
			if (",MZAREA,MZLENGTH,PK_UID,MZGUID,".contains(fieldNameSearch)) {
				continue;
			}

			filteredList.add(fi);
		}
		return filteredList;
	}
}
