/*
 * Shows, in a sidebar container, the child-table records that match a parent record's key fields,
 * and lets the user open one or add a new one, each in a detail form in the next sidebar
 * container. newInstance sets the table name, the comma-separated key names and values, and the
 * container id before the fragment is attached. createView then runs initViews, which builds the
 * column titles, queries the matching rows and wires the adapter and click handlers. Opening or
 * adding a row records selectedPosition, which updateField later edits. goBack and
 * closeChildFragments remove the deeper forms and trim the activity's parent-table chain back to
 * this table.
 */
package cn.dradavo.mapzone.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.adapter.RecordListAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.ParentTableBean;
import cn.dradavo.mapzone.callback.MapToolCallback;
import cn.dradavo.mapzone.datacheck.FormFragmentFactory2;

import com.draderio.base.data.config.TableConfig;
import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.FieldInfo;
import com.draderio.core.data.table.QueryResult;
import com.draderio.core.data.table.TableInfo;
import com.draderio.panel.BackPressRegistry;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.error.StartupTask;
import com.calvira.dradavo.task2.ItemClickListener;
import com.calvira.dradavo.task2.SafeClickListener;

import engine.map.data.form.edit.rule.row.processor.DefaultValueProcessor;
import engine.map.data.form.edit.rule.row.processor.LinkageProcessor;
import engine.map.data.form.edit.rule.row.processor.ValidationProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * Acts as the adapter's SidebarCallback, exposing the selected row through getPosition and
 * setPosition and the closeChildFragments hook.
 */
public class SidebarChildListFragment extends BaseFragment implements RecordListAdapter.SidebarCallback {
	private BaseMainActivity activity;

	private String title;
	private TextView titleView;
	private ListView listView;
	private RecordListAdapter adapter;

	// 父记录的查询条件
	private String fieldNames;
	/**
	 * fieldNames and fieldValues are comma-separated lists paired by index, e.g. "PID,TYPE" with
	 * "7,A". They feed buildWhereClause and addRecord, and with PK_UID appended they become the
	 * keys of any detail form opened from here.
	 */
	private String fieldValues;

	private String tableName;

	private ArrayList<String> titleColumns;
	/**
	 * Only two values lead anywhere: fl_layout_sidebar_form, where detail forms open in
	 * fl_layout_sidebar_form_child, and fl_layout_sidebar_form_child, where they open in
	 * fl_layout_sidebar_form_third.
	 */
	private int containerId; // 当前列表所在的容器
	/**
	 * The three processors are created with mode 0 in onCreateBody and run in this order on each
	 * record that addRecord creates.
	 */
	private DefaultValueProcessor rowHandlerOne;
	private ValidationProcessor rowHandlerTwo;
	private LinkageProcessor rowHandlerThree;

	public SidebarChildListFragment() {
		Log.i("TAG", "new SidebarChildListFragment()");
	}

	@Override
	public void onCreateBody(Bundle savedInstanceState) {
		super.onCreateBody(savedInstanceState);
		activity = (BaseMainActivity) getActivity();
		reportMessage("子列表界面初始化");
		BaseMainActivity.sidebarState = "2";
		MapzoneApplication.getInstance().addToStack(this);
		// 创建三个处理器
		rowHandlerOne = new DefaultValueProcessor();
		rowHandlerOne.setMode(0);
		rowHandlerTwo = new ValidationProcessor();
		rowHandlerTwo.setMode(0);
		rowHandlerThree = new LinkageProcessor();
		rowHandlerThree.setMode(0);
	}

	@Override
	public void onStartBody() throws Exception {
		// Takes off the application stack the entry that onCreateBody pushed, and empties the
		// back-press registry before the base class starts.
		MapzoneApplication.getInstance().removeFromStack(this);
		BackPressRegistry.clear();
		super.onStartBody();
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// initViews runs here, so the table name and key lists must already be set, as newInstance
		// does; with a null fieldNames the split in buildWhereClause throws a
		// NullPointerException.
		View view = inflater.inflate(R.layout.fragment_sidebar_list_layout, container, false);
		initViews(view);
		RunLogger.log("SidebarChildListFragment，执行侧栏列表");
		return view;
	}

	public String getTableName() {
		return tableName;
	}

	@Override
	public int getPosition() {
		return selectedPosition;
	}

	/**
	 * Takes the table's upper-cased list-field names and keeps the ones the table knows, stopping
	 * at maxColums. For example, "name,code,foo" with no FOO field gives NAME and CODE. If none
	 * match, it uses the first maxColums table fields instead. A table with two fields then lowers
	 * maxColums to 2 for the rest of this fragment's life.
	 */
	private List<FieldInfo> buildTitleList(TableInfo table) {
		String fields = table.getSettings().getListFields();
		List<FieldInfo> fieldInfoList = new ArrayList<>();
		if (!TextUtils.isEmpty(fields)) {
			String[] split = fields.toUpperCase().split(",");
			if (split != null && split.length > 0) {
				for (String fieldName : split) {
					FieldInfo fieldInfo = table.getField(fieldName);
					if (fieldInfo != null) {
						fieldInfoList.add(fieldInfo);
						if (fieldInfoList.size() == maxColums) {
							break;
						}
					}
				}
			}
		}
		if (fieldInfoList.size() <= 0) {
			ArrayList<FieldInfo> gridColumnSelectionFields = table.getFields();
			if (gridColumnSelectionFields.size() < maxColums) {
				maxColums = gridColumnSelectionFields.size();
			}
			for (int i = 0; i < maxColums; i++) {
				fieldInfoList.add(gridColumnSelectionFields.get(i));
			}
		}
		return fieldInfoList;
	}

	/**
	 * 构建查询语句
	 */
	private String buildWhereClause() {
		// Pairs names and values by index, doubles single quotes and joins the pairs with " and ".
		// For example, "A,B" and "1,O'K" give A='1' and B='O''K'. A value list shorter than the
		// name list throws ArrayIndexOutOfBoundsException; surplus values are ignored.
		String[] nameArr = this.fieldNames.split(",");
		String[] valueArr = this.fieldValues.split(",");
		String where = "";
		for (int i = 0; i < nameArr.length; i++) {
			String value = valueArr[i].replace("'", "''");
			if (i == nameArr.length - 1) {
				where = where + nameArr[i] + "=" + "'" + value + "'";
			} else {
				where = where + nameArr[i] + "=" + "'" + value + "'" + " and ";
			}
		}
		return where;

	}

	private void initViews(View view) {
		titleView = (TextView) view.findViewById(R.id.tv_title_sidebar_list);
		view.findViewById(R.id.fl_button_back_sidebar_form).setOnClickListener(clickListener);
		// Only the add button's visibility depends on isEditable; its click listener is set either
		// way.
		if (!isEditable(tableName)) {
			view.findViewById(R.id.fl_button_sidebar_add).setVisibility(View.GONE);
		}
		view.findViewById(R.id.fl_button_sidebar_add).setOnClickListener(clickListener);
		// 标题栏
		titleView.setText(title);
		// 显示的指定字段的值
		TableInfo tablec = ConfigManager.getInstance().getTable(tableName);
		List<FieldInfo> fieldList = buildTitleList(tablec);
		titleColumns = new ArrayList<>();
		// There are four header views. titleLen is capped by maxColums, which starts at 4 and only
		// shrinks, so the index stays inside this array.
		int[] titleViewArr = {R.id.fl_sidebar_listview_title_v1, R.id.fl_sidebar_listview_title_v2,
				R.id.fl_sidebar_listview_title_v3, R.id.fl_sidebar_listview_title_v4};
		// 设置标题
		int titleLen = Math.min(maxColums, fieldList.size());
		for (int i = 0; i < titleLen; i++) {
			TextView textview = view.findViewById(titleViewArr[i]);
			textview.setVisibility(View.VISIBLE);
			// Stored upper-cased so that updateField can match field names without regard to case.
			titleColumns.add(fieldList.get(i).name.toUpperCase());
			textview.setText(fieldList.get(i).toString());
		}

		// Loads every column of the child rows that match the parent keys; reloadList repeats this
		// same query later.
		ArrayList<CheckErrorRecord> recordList = tablec.query("*", buildWhereClause()).toList();
		// 数据源
		adapter = new RecordListAdapter(getActivity(), recordList, tablec);
		adapter.setDisplayFields(fieldList);
		adapter.setSidebarCallback(this);
		// 列表
		listView = (ListView) view.findViewById(R.id.fl_sidebar_listview);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new ItemClickListener() {
			@Override
			public void onItemClick_try(AdapterView<?> parent, View view, int position, long id) {
				// The detail form's keys are the parent keys plus this row's PK_UID. For example,
				// names "PID" and values "7" with pk 12 give "PID,PK_UID" and "7,12". From the
				// second level, any third-level form is removed first, so that it does not outlive
				// the form it belonged to.
				CheckErrorRecord record = adapter.getRecords().get(position);
				selectedPosition = position;
				if (containerId == R.id.fl_layout_sidebar_form_child) {
					FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
					Fragment detailFragment = createDetailFragment(record.getTableName(),
							SidebarChildListFragment.this.fieldValues + "," + record.getPkUid(),
							SidebarChildListFragment.this.fieldNames + "," + "PK_UID", R.id.fl_layout_sidebar_form_third);
					transaction.replace(R.id.fl_layout_sidebar_form_third, detailFragment);
					transaction.commit();
				} else if (containerId == R.id.fl_layout_sidebar_form) {
					Fragment form = activity.getSupportFragmentManager()
							.findFragmentById(R.id.fl_layout_sidebar_form_third);
					if (form != null) {
						FragmentTransaction hideTransaction = activity.getSupportFragmentManager().beginTransaction();
						hideTransaction.remove(form);
						hideTransaction.commitAllowingStateLoss();
					}
					FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
					Fragment detailFragment = createDetailFragment(record.getTableName(),
							SidebarChildListFragment.this.fieldValues + "," + record.getPkUid(),
							SidebarChildListFragment.this.fieldNames + "," + "PK_UID", R.id.fl_layout_sidebar_form_child);
					transaction.replace(R.id.fl_layout_sidebar_form_child, detailFragment);
					transaction.commit();
				}
				// Redraws the list after selectedPosition changes.
				adapter.notifyDataSetChanged();

			}
		});
	}

	/**
	 * The answer is true unless the application supplies a SidebarFilter, which then decides by
	 * the table name.
	 */
	private boolean isEditable(String tableName) {
		boolean isEditable = true;
		SidebarFilter filter = MapzoneApplication.getInstance().getFragmentHolder();
		if (filter != null) {
			isEditable = filter.accept(tableName);
		}
		return isEditable;

	}

	/**
	 * Back runs goBack. Add first asks the task manager, when there is one, through
	 * validateTriple, and a true result cancels the add.
	 */
	private SafeClickListener clickListener = new SafeClickListener() {

		@Override
		public void onClick_try(View v) {
			switch (v.getId()) {
				case R.id.fl_button_back_sidebar_form: {
					// 返回
					goBack();
				}
				break;
				case R.id.fl_button_sidebar_add: {
					MapToolCallback data = MapzoneApplication.getInstance().getTaskManager();
					if(data!=null){
						boolean validateTriple = data.validateTriple(getActivity(), tableName, fieldNames, fieldValues);
						if(validateTriple){
							return;
						}
					}
					// 新增
					addRecord();
				}
				break;
			}
		}
	};

	/**
	 * Removes the forms below this list: both deeper containers from the second level, only the
	 * third one from the third level. It then trims the parent chain. It keeps the entries before
	 * the first one whose parent table is this table; for example, [A,B,C] with tableName B leaves
	 * [A].
	 */
	private void goBack() {
		List<ParentTableBean> keepAll = new ArrayList<>();
		Fragment preFragment = activity.getSupportFragmentManager().findFragmentById(
				R.id.fl_layout_sidebar_form_child);
		Fragment afterFragment = activity.getSupportFragmentManager().findFragmentById(
				R.id.fl_layout_sidebar_form_third);
		if (containerId == R.id.fl_layout_sidebar_form) {
			// 隐藏二级子表单
			if (preFragment != null) {
				FragmentTransaction hideTransaction = activity.getSupportFragmentManager().beginTransaction();
				hideTransaction.remove(preFragment);
				hideTransaction.commitAllowingStateLoss();
			}
			// 隐藏三级子表单
			if (afterFragment != null) {
				FragmentTransaction hideTransaction2 = activity.getSupportFragmentManager().beginTransaction();
				hideTransaction2.remove(afterFragment);
				hideTransaction2.commitAllowingStateLoss();
			}
		}else if(containerId == R.id.fl_layout_sidebar_form_child){
			if (afterFragment != null) {
				FragmentTransaction hideTransaction = activity.getSupportFragmentManager().beginTransaction();
				hideTransaction.remove(afterFragment);
				hideTransaction.commitAllowingStateLoss();
			}
		}
		// 只保留当前表之前的父表
		for (ParentTableBean bean : activity.getParentTables()) {
			if (bean.getParentTableName().equals(tableName)) {
				break;
			}
			keepAll.add(bean);
		}
		activity.getParentTables().clear();
		activity.getParentTables().addAll(keepAll);
		BackPressRegistry.clear();
		// 如果父表单还有
		if (containerId == R.id.fl_layout_sidebar_form
				&& activity.getParentTables().size() > 0) {
			ParentTableBean bean = activity.getParentTables().get(0);
			FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
			Fragment detailFragment = createDetailFragment(bean.getParentTableName(),
					bean.getParentPrimaryKeyValue(), bean.getParentPrimaryKeyFieldName(), containerId);
			transaction.replace(containerId, detailFragment);
			transaction.commit();
		}else{
			FragmentTransaction removeTransaction = activity.getSupportFragmentManager().beginTransaction();
			removeTransaction.remove(this);
			removeTransaction.commitAllowingStateLoss();
		}

	}

	/**
	 * 重置数据
	 */
	public void reloadList() {
		// Needs initViews to have run, because it reuses the adapter and re-runs the where clause
		// with the current keys.
		TableInfo table = ConfigManager.getInstance().getTable(tableName);
		ArrayList<CheckErrorRecord> queryRecords = table.query("*", buildWhereClause()).toList();
		adapter.setRecords(queryRecords);
		adapter.notifyDataSetChanged();
	}

	private void addRecord() {
		// The work runs in run_try. It builds the record (mzguid, parent keys, values from the
		// max-key record), lets the task manager dispatch it, then runs the three processors. The
		// record is kept only if it is still valid and saves.
		StartupTask task = new StartupTask(getActivity()) {
			@Override
			public void run_try(Context context) throws Exception {
				setActionInfo("新增记录");

				CheckErrorRecord newRecord = new CheckErrorRecord(tableName);
				TableInfo curtab = ConfigManager.getInstance().getTable(tableName);

				// A fresh UUID goes in only when the table has an mzguid field.
				if (curtab.getField("mzguid") != null) {
					newRecord.setValue("mzguid", UUID.randomUUID().toString());
				}
				// 设置字段默认值
				String[] nameArr = fieldNames.split(",");
				String[] valueArr = fieldValues.split(",");
				// Copies each parent key into the new row so that it matches this list's where
				// clause.
				for (int i = 0; i < nameArr.length; i++) {
					newRecord.setValue(nameArr[i], valueArr[i]);
				}
				// 按最大键值记录填充字段
				TableConfig config = curtab.getSettings().getKeyConfig();
				// An empty key config skips the copy from the max-key row.
				if(!config.isEmpty()){
					fillMaxKeyValue(newRecord,config);
				}
				MapToolCallback mzDispatch = MapzoneApplication.getInstance().getTaskManager();
				if (mzDispatch != null) {
					mzDispatch.dispatchCommand(tableName, newRecord);
				}
				// The processors take a list, so the single record is wrapped. The validity check
				// below reads the record back from this list.
				List tempList = new ArrayList<>();
				tempList.add(newRecord);
				// 依次执行三个处理器，一次只新增一条数据
				MapControl mapControl = MapzoneApplication.getInstance().getMapControl();
				TableInfo tab = ConfigManager.getInstance().getTable(tableName);
				rowHandlerOne.process(mapControl, tab, tempList);
				rowHandlerTwo.process(mapControl, tab, tempList);
				rowHandlerThree.process(mapControl, tab, tempList);

				// Only a record that is still valid after the processors, and saved (which gives it
				// the PK_UID its form is opened by), is added to the list and opened.
				if (((CheckErrorRecord) tempList.get(0)).isValid() && ((CheckErrorRecord) tempList.get(0)).save()) {
					// Appends straight to the adapter's list and selects the new last index, so
					// that updateField edits this row.
					List arrayList = adapter.getRecords();
					arrayList.add(tempList.get(0));
					selectedPosition = adapter.getRecords().size() - 1;
					// 重建3级表单
					if (containerId == R.id.fl_layout_sidebar_form_child) {
						FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
						Fragment detailFragment = createDetailFragment(newRecord.getTableName(),
								SidebarChildListFragment.this.fieldValues + "," + newRecord.getPkUid(),
								SidebarChildListFragment.this.fieldNames + "," + "PK_UID", R.id.fl_layout_sidebar_form_third);
						transaction.replace(R.id.fl_layout_sidebar_form_third, detailFragment);
						transaction.commit();
					} else if (containerId == R.id.fl_layout_sidebar_form) {
						Fragment preFragment = activity.getSupportFragmentManager()
								.findFragmentById(R.id.fl_layout_sidebar_form_third);
						if(preFragment!=null){
							FragmentTransaction hideTransaction = activity.getSupportFragmentManager().beginTransaction();
							hideTransaction.remove(preFragment);
							hideTransaction.commitAllowingStateLoss();
						}
						FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
						Fragment detailFragment = createDetailFragment(newRecord.getTableName(),
								SidebarChildListFragment.this.fieldValues + "," + newRecord.getPkUid(),
								SidebarChildListFragment.this.fieldNames + "," + "PK_UID", R.id.fl_layout_sidebar_form_child);
						transaction.replace(R.id.fl_layout_sidebar_form_child, detailFragment);
						transaction.commit();
					}

					adapter.notifyDataSetChanged();
				}
			}
		};
	}

	/**
	 * Note the argument order: values come before names. All form creation goes through the
	 * FormFragmentFactory2 singleton.
	 */
	private Fragment createDetailFragment(String tableName, String fieldValues,
	                                      String fieldNames, int containerId) {
		return FormFragmentFactory2.getInstance().createFormFragment(tableName, fieldValues, fieldNames, containerId);
	}

	public void setFieldNames(String fieldNames) {
		this.fieldNames = fieldNames;
	}

	public void setFieldValues(String fieldValues) {
		this.fieldValues = fieldValues;
	}

	/**
	 * 设置表名,并处理标题
	 *
	 * @param tableName
	 */
	public void setTableName(String tableName) {
		// The raw table name is the title unless findTable finds the table, whose toString is then
		// used.
		this.tableName = tableName;
		this.title = tableName;
		TableInfo table = ConfigManager.getInstance().findTable(tableName);
		if (table != null) {
			title = table.toString();
		}
	}

	/**
	 * Only fields shown as columns are copied into the list, into the selected row. This relies on
	 * selectedPosition pointing at a row, which item clicks and addRecord set.
	 */
	public void updateField(String fieldName, String fieldValue) {
		if (titleColumns.contains(fieldName.toUpperCase())) {
			CheckErrorRecord checkErrorRecord = adapter.getRecords().get(selectedPosition);
			checkErrorRecord.setValue(fieldName, fieldValue);
			adapter.notifyDataSetChanged();
		}
	}

	public void setContainerId(int containerId) {
		this.containerId = containerId;
	}

	/**
	 * Builds SELECT max(CAST(key AS INTEGER)), * FROM table, limited to the new record's partition
	 * value when a partition field is configured. For example, key NO and partition VILLAGE='X'
	 * give one row for village X. If the count is not exactly one, or the max column is empty,
	 * nothing is copied.
	 */
	private void fillMaxKeyValue(CheckErrorRecord newRecord, TableConfig config) {
		String tableName = newRecord.getTableName();
		String maxKeyField = config.getMaxKeyField();
		String cc =  "max(CAST(" + maxKeyField + " AS INTEGER))";
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ").append(cc).append(", *  FROM ").append(tableName);
		String partition_by = config.getPartitionField();
		if (!TextUtils.isEmpty(partition_by)) {
			// The partition value is read from the new record after addRecord copied the parent
			// keys into it, and any quotes in it are doubled.
			String whereClue = " WHERE " + partition_by + "='"
					+ String.valueOf(newRecord.getValue(partition_by)).replace("'", "''") + "'";
			sb.append(whereClue);
		}
		String querySql = sb.toString();
		TableInfo tableInfo = ConfigManager.getInstance().getTable(tableName);
		QueryResult queryRecords = tableInfo.getDataSource().executeQuery(querySql);
		if (queryRecords.getCount() != 1) {
			return;
		}
		CheckErrorRecord maxRecord = queryRecords.getRecord(0);
		// The aggregate column is read back by its expression text, so cc must match the SELECT
		// exactly.
		if (TextUtils.isEmpty(maxRecord.getValue(cc))) {
			return;
		}
		List<String> keepFields = config.getKeepFields();
		// Keep fields that the table lacks are skipped; the rest take the max-key row's values.
		for (String fieldName : keepFields) {
			FieldInfo fieldInfo = tableInfo.getField(fieldName);
			if (fieldInfo == null) {
				continue;
			}
			String fieldValue = maxRecord.getValue(fieldName);
			newRecord.setValue(fieldName, fieldValue);
		}
	}

	@Override
	public void closeChildFragments() {
		// Does the same removals and parent-chain trim as goBack, but leaves this list in place
		// and opens no parent form.
		List<ParentTableBean> keepAll = new ArrayList<>();
		Fragment preFragment = activity.getSupportFragmentManager().findFragmentById(
				R.id.fl_layout_sidebar_form_child);
		Fragment afterFragment = activity.getSupportFragmentManager().findFragmentById(
				R.id.fl_layout_sidebar_form_third);
		if (containerId == R.id.fl_layout_sidebar_form) {
			// 隐藏二级子表单
			if (preFragment != null) {
				FragmentTransaction hideTransaction = activity.getSupportFragmentManager().beginTransaction();
				hideTransaction.remove(preFragment);
				hideTransaction.commitAllowingStateLoss();
			}
			// 隐藏三级子表单
			if (afterFragment != null) {
				FragmentTransaction hideTransaction2 = activity.getSupportFragmentManager().beginTransaction();
				hideTransaction2.remove(afterFragment);
				hideTransaction2.commitAllowingStateLoss();
			}
		}else if(containerId == R.id.fl_layout_sidebar_form_child){
			if (afterFragment != null) {
				FragmentTransaction hideTransaction = activity.getSupportFragmentManager().beginTransaction();
				hideTransaction.remove(afterFragment);
				hideTransaction.commitAllowingStateLoss();
			}
		}
		// 只保留当前表之前的父表
		for (ParentTableBean bean : activity.getParentTables()) {
			if (bean.getParentTableName().equals(tableName)) {
				break;
			}
			keepAll.add(bean);
		}
		activity.getParentTables().clear();
		activity.getParentTables().addAll(keepAll);
		BackPressRegistry.clear();
	}
	@Override
	public void setPosition(int position){
		this.selectedPosition = position;
	}

	/**
	 * isEditable passes a table name to accept.
	 */
	public interface SidebarFilter {
		boolean accept(final String fieldName);
	}

	/**
	 * Every setter runs before the fragment is attached, and createView reads their values.
	 */
	public static SidebarChildListFragment newInstance(String tableName, String keys,
	                                                   String values, int containerId) {
		SidebarChildListFragment childFragment = new SidebarChildListFragment();
		childFragment.setTableName(tableName);
		childFragment.setFieldValues(values);
		childFragment.setFieldNames(keys);
		childFragment.setContainerId(containerId);
		return childFragment;
	}

	/**
	 * Starts at four to match the header views; buildTitleList may lower it.
	 */
	private int maxColums = 4;
	/**
	 * -1 means no row is selected yet.
	 */
	private int selectedPosition = -1;
}
