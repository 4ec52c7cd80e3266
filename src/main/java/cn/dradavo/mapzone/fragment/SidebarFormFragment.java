/*
 * Shows one map-layer record as an editable form in one of three sidebar columns (left, middle or
 * right), chosen by containerId, and lets the user move between parent and child tables across
 * those columns. newInstance sets the table, key and column first; then createView inflates the
 * layout, initViews wires the buttons, and initFormView hands the FormView to setupForm, which
 * caches the template, loads the record through buildWhereClause and finds the child tables. Every
 * click, tool or back action asks the table's FormPlugin first and falls back to built-in
 * behaviour only when the plugin does not consume it. openChildTable and popFragmentStack both
 * trim the activity's shared parent-table list and then replace or remove fragments in the three
 * column containers.
 */
package cn.dradavo.mapzone.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.BaseDetailsActivity;
import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.adapter.ChildTableAdapter;
import cn.dradavo.mapzone.adapter.DetailsMenusAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.DetailsMenusBean;
import cn.dradavo.mapzone.bean.ParentTableBean;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.datacheck.FormFragmentFactory2;
import cn.dradavo.mapzone.event.FormCallback;
import cn.dradavo.mapzone.event.FormEventHandler;
import cn.dradavo.mapzone.fragment.plugin.FormPlugin;
import cn.dradavo.mapzone.fragment.plugin.FormPluginRegistry;
import cn.dradavo.mapzone.project.MediaUtils;
import cn.dradavo.mapzone.project.ServiceUtils;
import cn.dradavo.mapzone.callback.MapToolCallback;

import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.FieldInfo;
import com.draderio.core.data.model.ParentRelation;
import com.draderio.core.data.table.QueryResult;
import com.draderio.core.data.table.TableInfo;
import com.draderio.core.form.builder.FormBuilder;
import com.lorvetec.common.model.FormEvent;
import com.draderio.core.form.model.FormDefinition;
import com.draderio.core.form.model.FormField;
import com.draderio.core.form.model.FormGroup;
import com.lorvetec.common.model.FormItem;
import com.draderio.core.form.node.FormNode;
import com.draderio.panel.BackPressRegistry;
import com.draderio.mapzone.mzform.view.FormView;
import com.draderio.mapzone.mzform.view.ScrollFormView;
import com.draderio.mapzone.uniform.view.FormViewListener;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.error.StartupTask;
import com.calvira.dradavo.task2.ItemClickListener;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.view.DialogHelper;
import engine.map.data.form.edit.rule.row.processor.DefaultValueProcessor;
import engine.map.data.form.edit.rule.row.processor.ValidationProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * 侧边表单界面
 */
public class SidebarFormFragment extends BaseFragment {

	// 当前图层的全部子表
	protected ArrayList<TableInfo> childTables;
	// 当前图层的名称
	protected String tableName;
	// 当前图层的主键字段名
	protected String primaryKeyName = "PK_UID";
	// 当前要素的主键值
	protected String primaryKeyValue;
	// 当前图层界面的名称
	protected String tableTitle;
	// 当前图层的底部查看子表的控件
	protected View childTableButton;
	// 当前图层的界面
	protected FormView formView;

	// 界面的根布局
	private View rootView;
	// 图层界面的名称
	protected TextView titleView;
	// 查看子表按钮上的名称
	protected TextView childTableNameView;
	// 更多按钮弹出的工具窗口
	private PopupWindow toolsPopup;
	// 底部工具栏最近一次绑定的工具列表（包含插件的修改）
	private List<String> boundTools;

	/**
	 * Popup listing the child tables when there is more than one; kept so showChildListPopup will
	 * not stack a second one and openChildTable can dismiss it once a table is picked.
	 */
	private PopupWindow childListPopup;

	/**
	 * Host activity cast in createView; every method that touches the fragment manager or the
	 * parent-table list depends on createView having run first.
	 */
	private BaseMainActivity mainActivity;

	/**
	 * The current record's "mzguid" value, set in setupForm; getRecordKey prefers it over
	 * primaryKeyValue when it is non-empty.
	 */
	protected String recordGuid;

	// 每个图层的模板
	protected FormDefinition formTemplate;
	// 每个图层的初始数据
	protected CheckErrorRecord currentRecord;

	// 调到哪个容器布局的容器id
	protected int containerId;

	/**
	 * Default-value processor (mode 0) made in createView and applied only to a child record that
	 * openChildTable creates for a one-to-one relation.
	 */
	private DefaultValueProcessor linkedRecordUpdater;
	/**
	 * Validation processor (mode 0) that openChildTable runs on a newly created child record after
	 * the default values are filled and before it is saved.
	 */
	private ValidationProcessor linkedRecordValidator;
	/**
	 * Per-layer change handler taken from the application cache in setupForm; it can be null, so
	 * both form listener callbacks check it before use.
	 */
	private FormEventHandler dataHandler;

	// 3个工具按钮，每个由容器、图标、文字组成
	private View[][] toolButtons = new View[3][3];

	/**
	 * Shared by the back, child-table, full-screen and more buttons; a plugin registered for this
	 * table gets the click first, and a true return from handleClick skips the built-in branches.
	 */
	private SafeClickListener commonClickListener = new SafeClickListener() {

		@Override
		public void onClick_try(View view) throws Exception {
			final int id = view.getId();

			String tableName = SidebarFormFragment.this.tableName;
			FormPlugin plugin = FormPluginRegistry.getInstance().getPlugin(tableName);
			if (plugin != null && plugin.handleClick(tableName, view)) {
				return;
			}
			// Full screen opens the detail activity for the same record.
			if (id == R.id.fl_button_full_screen_sidebar_form) {
				setActionInfo("全屏显示");

				openDetailPage();
			} else if (id == R.id.fl_button_back_sidebar_form) {
				// The back-press registration is dropped before goBack so the sidebar no longer
				// claims the back key while it is closing.
				setActionInfo("返回");
				BackPressRegistry.unregister();

				goBack();
			} else if (id == R.id.fl_button_child_table_sidebar_form) {
				onChildTableClick(view);
			} else if (id == R.id.fl_button_tools_sidebar_form_more) {
				// The task manager may take over the more button: a true return from validateInput
				// means it handled the click, so the tools popup is not shown.
				MapToolCallback callback = MapzoneApplication.getInstance().getTaskManager();
				if (callback != null) {
					if (callback.validateInput(mainActivity, SidebarFormFragment.this.tableName,
							SidebarFormFragment.this.recordGuid)) {
						return;
					}
				}
				showToolsPopup(view);
			}

		}

	};

	// 数据修改进行的事件监听
	private FormCallback dataCallback = new FormCallback() {
	};

	/**
	 * 当返回按钮被点击的时候调用此函数
	 * 如果插件自身就有按回退键的处理方式，则提交给插件来处理
	 * 否则，直接执行返回操作
	 */
	private void goBack() {
		     // A plugin's handleBack returning true replaces the built-in back behaviour;
		     // otherwise popFragmentStack closes this column and the ones to its right.
		     FormPlugin plugin = FormPluginRegistry.getInstance().getPlugin(tableName);
		     if (plugin != null && plugin.handleBack(getActivity(), tableName)) {
		         // 插件已经处理了返回事件，这里就不再做任何事
		         return;
		     }
		     popFragmentStack();
	}
	/**
	 * Launches the table's configured detail activity with the table name and the primary key
	 * value and field name as extras, using request code 117 for the result.
	 */
	private void openDetailPage() {
		/* 启动详情界面 */
		Intent intent = new Intent(this.getActivity(), APPConfiguration.DetailSettings.getActivityClass(this.tableName));
		/* 设置要传递的参数 */
		Bundle bundle = new Bundle();
		bundle.putString("tableName", this.tableName);
		bundle.putString("PRIMARY_KEY", this.primaryKeyValue);
		bundle.putString("PRIMARY_NAME", this.primaryKeyName);
		intent.putExtras(bundle);
		/* 启动Intent，并期望有返回值 */
		this.startActivityForResult(intent, 117);
	}

	/**
	 * Bridges form edits to this fragment: finished changes go to onRecordChanged, the parent
	 * column and the layer's change handler, while in-progress changes can be vetoed through the
	 * handler.
	 */
	private FormViewListener formViewListener = new FormViewListener() {
		@Override
		public void onValueChanged(FormItem formItem, String value) {
			new StartupTask(getContext()) {
				@Override
				public void run_try(Context context) throws Exception {
					SidebarFormFragment.this.onRecordChanged(formItem, value);
					FormField item = (FormField) formItem;
					String fieldName = item.getFieldName();
					// Only a form opened from a parent has entries in the parent-table list, so
					// only then is the new value pushed to the column on its left.
					if (mainActivity.getParentTables().size() > 0) {
						updateParentValue(item.getFieldName(), value);
					}
					if (dataHandler != null) {
						CheckErrorRecord record = getCurrentRecord();
						// The form is redrawn only when the handler reports that it changed the
						// record, for example by filling dependent fields.
						if (dataHandler.onFieldChanged(getActivity(), fieldName, value, record, dataCallback)) {
							formView.refresh();
						}
					}
				}

			};
		}

		@Override
		public void onFieldFocused(FormField item) {

		}

		@Override
		public void onItemClick(FormItem formItem, View view) {

		}

		@Override
		public void onGroupClick(FormGroup formGroup, View view) {

		}

		@Override
		public boolean onFieldClick(FormField formField) {
			return false;
		}

		@Override
		public boolean onFieldLongClick(FormField formField) {
			return false;
		}

		@Override
		public boolean onValueChanging(FormField formField, String value) {
			// The one-element array lets the anonymous task write its result back; the method
			// returns whatever the task stored by the time its constructor returns, and false if
			// nothing was stored.
			final boolean[] handle = { false };
			new StartupTask(getContext()) {
				@Override
				public void run_try(Context context) throws Exception {
					setActionInfo("");
					if (dataHandler != null) {
						CheckErrorRecord record = getCurrentRecord();
						String fieldName = formField.getFieldName();
						handle[0] = dataHandler.onFieldChanging(getActivity(), fieldName, value, record,
								dataCallback);
					}
				}

			};
			return handle[0];
		}

		@Override
		public void onNodeChanged(FormNode formNode) {

		}

		@Override
		public void onFormEvent(FormEvent event) {

		}
	};

	/**
	 * Key for photo operations: the record's mzguid when it has one, otherwise the primary key
	 * value, for example "15" when mzguid is empty.
	 */
	private String getRecordKey() {
		return TextUtils.isEmpty(recordGuid) ? primaryKeyValue : recordGuid;
	}

	/**
	 * Reads the live record from the form itself, so it carries the user's unsaved edits, whereas
	 * currentRecord is the snapshot taken from the template in setupForm.
	 */
	private CheckErrorRecord getCurrentRecord() {
		return formView.getForm().getRecord(tableName, 0);
	}

	/**
	 * The task manager may claim the click through runWithItems; otherwise a single child table
	 * opens directly and any other count shows the list popup for the user to choose from.
	 */
	public void onChildTableClick(View view) {
		MapToolCallback callback = MapzoneApplication.getInstance().getTaskManager();
		if (callback != null) {
			CheckErrorRecord record = getCurrentRecord();
			TableInfo tableInfo = ConfigManager.getInstance().getLayerTable(this.tableName);
			if (callback.runWithItems(mainActivity, this.tableName, record, tableInfo)) {
				return;
			}
		}
		if (childTables.size() == 1) {
			openChildTable(childTables.get(0));
		} else {
			showChildListPopup(view);
		}
	}

	/**
	 * 检测并（打开）查询主子关联，生成子表要素，然后再打开对应的子表。
	 *
	 * @param childTableInfo 子表信息。
	 */

	public void openChildTable(TableInfo childTableInfo) {
		// The relation is looked up by parent and child table keys joined with "-", for example
		// keys "A" and "B" give "A-B"; a record with an empty parent key value cannot open a
		// child, so a message is shown and nothing changes.
		RunLogger.log("");
		TableInfo tableInfo = ConfigManager.getInstance().findTable(tableName);
		ParentRelation parentRelation = ConfigManager.getInstance().getParentRelation(tableInfo.getTableKey() + "-" + childTableInfo.getTableKey());
		// Closes the chooser popup, if it is open, before the columns are rearranged.
		if (this.childListPopup != null && childListPopup.isShowing()) {
			childListPopup.dismiss();
		}
		String mainPKValue = parentRelation.getParentKeyValue(currentRecord);
		if (TextUtils.isEmpty(mainPKValue)) {
			DialogHelper.getInstance();
			DialogHelper.showSimpleMessage(getContext(), getResources().getString(R.string.app_name),
					"主子表关联字段[" + parentRelation.getParentKeyFields() + "]的值为空,无法打开子表");
			return;
		}

		List<ParentTableBean> keepPageList = new ArrayList<ParentTableBean>();
		Fragment leftFragment = mainActivity.getSupportFragmentManager().findFragmentById(R.id.fl_layout_sidebar_form_child);
		Fragment rightFragment = mainActivity.getSupportFragmentManager().findFragmentById(R.id.fl_layout_sidebar_form_third);
		// 移除所有的Fragment
		if (containerId == R.id.fl_layout_sidebar_form) {
			if (leftFragment != null) {
				FragmentTransaction transaction = mainActivity.getSupportFragmentManager().beginTransaction();
				transaction.remove(leftFragment);
				transaction.commitAllowingStateLoss();
			}
			if (rightFragment != null) {
				FragmentTransaction transaction = mainActivity.getSupportFragmentManager().beginTransaction();
				transaction.remove(rightFragment);
				transaction.commitAllowingStateLoss();
			}
		} else if (containerId == R.id.fl_layout_sidebar_form_child) {
			// 当前在第二个子（中间）界面,移除父（右边）界面
			if (rightFragment != null) {
				FragmentTransaction transaction = mainActivity.getSupportFragmentManager().beginTransaction();
				transaction.remove(rightFragment);
				transaction.commitAllowingStateLoss();
			}
		}
		//移除回退栈中之前已经打开的所有表单记录
		for (ParentTableBean parentTableBean : mainActivity.getParentTables()) {
			if (parentTableBean.getParentTableName().equals(tableName)) {
				break;
			} else {
				keepPageList.add(parentTableBean);
			}
		}
		mainActivity.getParentTables().clear();
		mainActivity.getParentTables().addAll(keepPageList);
		BackPressRegistry.register();
		// 一对一关联,0表示一对一。
		// 一对多显示列表,1是一对多
		if (parentRelation.getRelationType().equals("0")) {
			// Relation type "0" is one-to-one: this record is pushed as the parent, then the
			// single child row is found or created and shown as a form.
			mainActivity.getParentTables().add(new ParentTableBean(primaryKeyName, primaryKeyValue, tableName, 0));//将主表添加到回退栈栈中
			// Child key fields and parent key values are paired by position: fields "X,Y" with
			// value "1,2" give X='1' and Y='2'; the value string needs at least as many parts as
			// there are fields.
			String[] childPK = parentRelation.getChildKeyFields().split(",");
			String[] parentTableBeanPK = mainPKValue.split(",");
			String pkSQL = "";
			for (int i = 0; i < childPK.length; i++) {
				if (i == childPK.length - 1) {
					pkSQL += childPK[i] + "=" + quoteValue(parentTableBeanPK[i]);
				} else {
					pkSQL += childPK[i] + "=" + quoteValue(parentTableBeanPK[i]) + " and ";
				}
			}
			QueryResult result = childTableInfo.query("*", pkSQL);
			// When no child row matches, one is created with a new mzguid (if the table has that
			// field) and the parent key values, filled with defaults, validated and saved, so the
			// child form always has a row to show.
			if (result == null || result.getCount() == 0) {
				CheckErrorRecord data = new CheckErrorRecord(childTableInfo.getTableName());
				if (childTableInfo.getField("mzguid") != null) {
					data.setValue("mzguid", UUID.randomUUID().toString());
				}
				for (int i = 0; i < childPK.length; i++) {
					data.setValue(childPK[i], parentTableBeanPK[i]);
				}
				List<CheckErrorRecord> records = new ArrayList<CheckErrorRecord>();
				records.add(data);
				// 要素表的默认值和校验都会用到地图作为参数
				MapControl control = MapzoneApplication.getInstance().getMapControl();
				linkedRecordUpdater.process(control, childTableInfo, records);
				linkedRecordValidator.process(control, childTableInfo, records);
				records.get(0).save();
			}
			// 一对一关联,第一个就是主表界面,第二个就是子表界面。
			if (containerId == R.id.fl_layout_sidebar_form && mainActivity.getParentTables().size() == 2) {
				// 一对一关联的子表放到中间界面
				FragmentTransaction transaction = mainActivity.getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.fl_layout_sidebar_form_child,
						newFragmentForTable(childTableInfo.getTableName(), mainPKValue, parentRelation.getChildKeyFields(), R.id.fl_layout_sidebar_form_child));

				transaction.commit();
			} else if (containerId == R.id.fl_layout_sidebar_form) {
				// 第一个界面点击关联的引起的一对一子表
				// 此时需要移除第一个界面
				FragmentTransaction transaction = mainActivity.getSupportFragmentManager().beginTransaction();
				transaction.remove(SidebarFormFragment.this);
				transaction.commitAllowingStateLoss();
				// 恢复到左侧列中。
				FragmentTransaction transaction1 = mainActivity.getSupportFragmentManager().beginTransaction();
				transaction1.replace(R.id.fl_layout_sidebar_form,
						newFragmentForTable(childTableInfo.getTableName(), mainPKValue, parentRelation.getChildKeyFields(), R.id.fl_layout_sidebar_form));
				transaction1.commit();
			} else {
				// 其他界面点击关联的引起的一对一子表,右边加入子表
				FragmentTransaction transaction = mainActivity.getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.fl_layout_sidebar_form_third,
						newFragmentForTable(childTableInfo.getTableName(), mainPKValue, parentRelation.getChildKeyFields(), R.id.fl_layout_sidebar_form_third));

				transaction.commit();
			}
		} else if (parentRelation.getRelationType().equals("1")) {
			// 一对多显示列表(等于1的时候)
			mainActivity.getParentTables().add(new ParentTableBean(primaryKeyName, primaryKeyValue, tableName, 1));//将主表添加到回退栈栈中
			BackPressRegistry.register();
			// A size of 1 means this is the first level, so the child list replaces this form in
			// the left column.
			if (containerId == R.id.fl_layout_sidebar_form && mainActivity.getParentTables().size() == 1) {
				// 第一个父界面只在左侧列
				SidebarChildListFragment child = SidebarChildListFragment.newInstance(childTableInfo.getTableName(), parentRelation.getChildKeyFields(), mainPKValue, R.id.fl_layout_sidebar_form);
				FragmentTransaction transaction = mainActivity.getSupportFragmentManager().beginTransaction();
				transaction.remove(SidebarFormFragment.this);
				transaction.commitAllowingStateLoss();

				FragmentTransaction transaction1 = mainActivity.getSupportFragmentManager().beginTransaction();
				transaction1.replace(R.id.fl_layout_sidebar_form, child);
				transaction1.commit();

			} else if (containerId == R.id.fl_layout_sidebar_form) {
				// 子表列表加入中间界面
				SidebarChildListFragment child = SidebarChildListFragment.newInstance(childTableInfo.getTableName(), parentRelation.getChildKeyFields(), mainPKValue, R.id.fl_layout_sidebar_form_child);
				FragmentTransaction transaction = mainActivity.getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.fl_layout_sidebar_form_child, child);
				transaction.commit();
			} else {
				// 移除当前界面,子表列表放到中间界面
				SidebarChildListFragment child = SidebarChildListFragment.newInstance(childTableInfo.getTableName(), parentRelation.getChildKeyFields(), mainPKValue, R.id.fl_layout_sidebar_form_child);

				FragmentTransaction transaction = mainActivity.getSupportFragmentManager().beginTransaction();
				transaction.remove(SidebarFormFragment.this);
				transaction.commitAllowingStateLoss();

				FragmentTransaction transaction1 = mainActivity.getSupportFragmentManager().beginTransaction();
				transaction1.replace(R.id.fl_layout_sidebar_form_child, child);
				transaction1.commit();
			}

		}
	}

	/**
	 * Shows a 240dp square list of child tables centred under the anchor; a second call while it
	 * is open does nothing.
	 */
	private void showChildListPopup(View anchor) {
		RunLogger.log("");
		if (this.childListPopup != null && childListPopup.isShowing()) {
			return;
		}

		Context context = anchor.getContext();
		float density = context.getResources().getDisplayMetrics().density;
		View popupView = createChildListView(context);
		int popupSize = (int) (240 * density);    // 240dp
		// 让弹窗完全左右居中
		int xOffsetPx = -(popupSize - anchor.getWidth()) / 2;
		// The last argument makes the popup focusable; with a transparent background and outside
		// touch enabled, tapping elsewhere dismisses it.
		this.childListPopup = new PopupWindow(popupView, popupSize, popupSize, true);
		this.childListPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		this.childListPopup.setOutsideTouchable(true);
		this.childListPopup.setTouchable(true);
		this.childListPopup.showAsDropDown(anchor, xOffsetPx, 0);
	}

	/**
	 * Builds a new 240x160dp popup of the overflow tools on every call, centred under the anchor
	 * in the same way as the child list popup.
	 */
	private void showToolsPopup(View anchor) {
		RunLogger.log("");

		Context context = anchor.getContext();
		float density = context.getResources().getDisplayMetrics().density;
		View popupView = createToolsPopupView(context);
		int popupWidth = (int) (240 * density);  // 240dp
		int popupHeight = (int) (160 * density); // 160dp
		 // 让弹窗完全左右居中
		int xOffsetPx = -(popupWidth - anchor.getWidth()) / 2;
		this.toolsPopup = new PopupWindow(popupView, popupWidth, popupHeight, true);
		this.toolsPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		this.toolsPopup.setOutsideTouchable(true);
		this.toolsPopup.setTouchable(true);
		this.toolsPopup.showAsDropDown(anchor, xOffsetPx, 0);

	}

	/**
	 * Builds the SQL filter for this record from the comma-separated key names and values, paired
	 * by position: "PK_UID" with "15" gives PK_UID='15', and two keys join with " and ".
	 */
	public String buildWhereClause() {
		final String[] where = { "" };
		new StartupTask(getContext()) {
			@Override
			public void run_try(Context context) throws Exception {
				RunLogger.log("");
				String[] primaryKeyNames = primaryKeyName.split(",");
				String[] primaryKeyValues = primaryKeyValue.split(",");
				for (int i = 0; i < primaryKeyNames.length; i++) {
					if (i == primaryKeyNames.length - 1) {
						where[0] += primaryKeyNames[i] + "=" + quoteValue(primaryKeyValues[i]);
					} else {
						where[0] += primaryKeyNames[i] + "=" + quoteValue(primaryKeyValues[i]) + " and ";
					}
				}
			}

		};
		// Returns the empty string when the task did not fill the clause.
		return where[0];
	}

	/**
	 * Wraps a value in single quotes and doubles any quote inside it, so it's becomes 'it''s' and
	 * cannot end the literal early.
	 */
	private static String quoteValue(String value) {
		return "'" + value.replace("'", "''") + "'";
	}

	public String getTableName() {
		return tableName;
	}

	/**
	 * Reuses the cached template in setupForm, then reloads the field values from the data source.
	 */
	public void refreshForm() {
		this.setupForm(this.formView);
		this.formView.reloadData();
	}

	/**
	 * Takes a photo tied to the current record, keyed by getRecordKey and passing the record as
	 * loaded in setupForm.
	 */
	public void takePhoto() {
		new StartupTask(getActivity()) {
			@Override
			public void run_try(Context context) throws Exception {
				setActionInfo("拍照");
				FragmentActivity activity = getActivity();
				String key = getRecordKey();
				MediaUtils.takePhoto(activity, key, tableName, currentRecord);
			}

		};
	}

	@Override
	public void onStartBody() throws Exception {
		// createView sets "2" and puts this fragment on the application's stack; here the state
		// becomes "1" and the fragment leaves the stack.
		BaseMainActivity.sidebarState = "1";
		BackPressRegistry.register();
		MapzoneApplication.getInstance().removeFromStack(this);

		String tableName = SidebarFormFragment.this.tableName;
		FormPlugin plugin = FormPluginRegistry.getInstance().getPlugin(tableName);
		if (plugin != null) {
			// The plugin for this table gets a start hook before the base class's start work runs.
			plugin.onStart((Activity) getActivity(), tableName);
		}
		super.onStartBody();
	}

	/**
	 * 左侧×号,返回设计逻辑
	 */
	public void popFragmentStack() {
		RunLogger.log("");
		List<ParentTableBean> keepPageList = new ArrayList<ParentTableBean>();

		Fragment centerFragment = mainActivity.getSupportFragmentManager().findFragmentById(R.id.fl_layout_sidebar_form_child);
		Fragment rightFragment = mainActivity.getSupportFragmentManager().findFragmentById(R.id.fl_layout_sidebar_form_third);
		// 移除所有的Fragment
		if (containerId == R.id.fl_layout_sidebar_form) {
			if (centerFragment != null) {
				FragmentTransaction transaction = mainActivity.getSupportFragmentManager().beginTransaction();
				transaction.remove(centerFragment);
				transaction.commitAllowingStateLoss();
			}
			if (rightFragment != null) {
				FragmentTransaction transaction = mainActivity.getSupportFragmentManager().beginTransaction();
				transaction.remove(rightFragment);
				transaction.commitAllowingStateLoss();
			}
		} else if (containerId == R.id.fl_layout_sidebar_form_child) {
			// 当前在第二个子（中间）界面,移除父（右边）界面
			if (rightFragment != null) {
				FragmentTransaction transaction = mainActivity.getSupportFragmentManager().beginTransaction();
				transaction.remove(rightFragment);
				transaction.commitAllowingStateLoss();
			}
		}
		//移除回退栈中当前表及之后的表单记录
		for (ParentTableBean parentTableBean : mainActivity.getParentTables()) {
			if (parentTableBean.getParentTableName().equals(tableName)) {
				break;
			} else {
				keepPageList.add(parentTableBean);
			}
		}
		mainActivity.getParentTables().clear();
		mainActivity.getParentTables().addAll(keepPageList);
		BackPressRegistry.register();
		// Example: a one-to-one child that replaced its parent in the left column finds [A] in the
		// list, so parent A's form is rebuilt in the left column from the stored key name and
		// value.
		if (containerId == R.id.fl_layout_sidebar_form && mainActivity.getParentTables().size() > 0) {
			ParentTableBean parentTable = mainActivity.getParentTables().get(0);
			// 将父表界面重新加入左边
			FragmentTransaction transaction = mainActivity.getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.fl_layout_sidebar_form, newFragmentForTable(parentTable.getParentTableName(), parentTable.getParentPrimaryKeyValue(), parentTable.getParentPrimaryKeyFieldName(), R.id.fl_layout_sidebar_form));
			transaction.commit();
		} else {
			// 其他情况直接移除当前界面
			FragmentTransaction transaction = mainActivity.getSupportFragmentManager().beginTransaction();
			transaction.remove(SidebarFormFragment.this);
			transaction.commitAllowingStateLoss();
		}
	}

	/**
	 * Subclasses can return a different layout, but initViews looks up the same view ids in it, so
	 * those ids must exist.
	 */
	protected int getLayoutId() {
		return R.layout.fragment_sidebar_form_layout;
	}

	/**
	 * Delegates to the form fragment factory, which picks the fragment type for the table; the
	 * arguments are table name, key value, key field name and target column.
	 */
	private Fragment newFragmentForTable(String childTableName, String mainPKValue, String childPKName, int containerId) {

		return FormFragmentFactory2.getInstance().createFormFragment(childTableName, mainPKValue, childPKName, containerId);
	}

	/**
	 * 将表单中主表字段的值更新到父组件中
	 */
	protected void updateParentValue(String fieldName, String fieldValue) {
		Fragment fragmentParent = null;
		if (containerId == R.id.fl_layout_sidebar_form_child) {
			// 左侧更新值
			fragmentParent = mainActivity.getSupportFragmentManager().findFragmentById(R.id.fl_layout_sidebar_form);
		} else if (containerId == R.id.fl_layout_sidebar_form_third) {
			fragmentParent = mainActivity.getSupportFragmentManager().findFragmentById(R.id.fl_layout_sidebar_form_child);
		}
		if (fragmentParent != null && fragmentParent instanceof SidebarChildListFragment) {
			// 父界面是子表列表时更新
			((SidebarChildListFragment) fragmentParent).updateField(fieldName, fieldValue);
		}
	}

	/**
	 * 供用户重写，在界面更新时，进行其他的操作
	 */
	protected void onRecordChanged(FormItem formField, String newValue) {

	}

	/**
	 * 初始化表单控件
	 *
	 * @param rootView
	 */
	protected void initFormView(View rootView) {
		// The column id decides which container hosts the form's panels and which dimension id is
		// used as the keyboard layout; an unknown column leaves the panel parent null.
		ScrollFormView scrollFormView = ((ScrollFormView) rootView.findViewById(R.id.auto_from_view));
		formView =	scrollFormView.getFormView();
		FrameLayout panelLayout = null;
		if (containerId == R.id.fl_layout_sidebar_form_child) {
			panelLayout = (FrameLayout) getActivity().findViewById(R.id.fl_layout_sidebar_form_child);
			formView.setKeyboardShowLayoutId(R.dimen.layout_id_middle_fragmet);//传入界面布局的id
		} else if (containerId == R.id.fl_layout_sidebar_form) {
			panelLayout = (FrameLayout) getActivity().findViewById(R.id.fl_layout_sidebar_form);
			formView.setKeyboardShowLayoutId(R.dimen.layout_id_lef_fragmet);
		} else if (containerId == R.id.fl_layout_sidebar_form_third) {
			panelLayout = (FrameLayout) getActivity().findViewById(R.id.fl_layout_sidebar_form_third);
			formView.setKeyboardShowLayoutId(R.dimen.layout_id_right_fragmet);
		}
		formView.setPanelParentView(panelLayout);

		// The form is loaded first and the change listener is attached only afterwards.
		this.setupForm(formView);
		formView.setFormViewListener(formViewListener);
	}

	/**
	 * setTableName overwrites this field with the table's configured key, so this setter only
	 * takes effect when it is called after setTableName.
	 */
	public void setPrimaryKeyName(String pkName) {
		this.primaryKeyName = pkName;
	}

	public void setPrimaryKeyValue(String pkVaue) {
		this.primaryKeyValue = pkVaue;
	}

	/**
	 * The title falls back to the raw table name when the table is not registered; when it is
	 * found, its key field name and display text replace the defaults.
	 */
	public void setTableName(String tableName) {
		RunLogger.log("");
		this.tableName = tableName;
		this.tableTitle = tableName;
		TableInfo tableInfo = ConfigManager.getInstance().findTable(tableName);
		if (tableInfo != null) {
			primaryKeyName = tableInfo.getPrimaryKeyName();
			this.tableTitle = tableInfo.toString();
		}
	}

	/**
	 * 翻页到指定要素
	 * 如果翻页的时候，显示的表跟原来的表一样，那么仅翻页，否则切换表
	 */
	public void switchTable(String tableName, String tableKey) {
		boolean changedTable = false;
		if (!tableName.equals(this.tableName)) {
			changedTable = true;
			// 上一个表的表单被覆盖了，这个不能再用，需要重新生成。
			this.formTemplate = null;
		}
		// 设置新的要素信息
		setTableName(tableName);
		// A null key keeps the previous key value and leaves the title unchanged.
		if (tableKey != null) {
			titleView.setText(this.tableTitle);
			setPrimaryKeyValue(tableKey);
		}
		// 重新加载表单
		this.setupForm(formView);

		if (changedTable) {
			formView.rebuildForm();
		} else {
			formView.reloadData();
		}
		// Tool buttons are rebound because each table can configure its own tools.
		if (rootView != null) {
			bindToolButtons(rootView);
		}
	}

	/**
	 * 绑定全屏按钮
	 *
	 * @param fullScreen
	 */
	protected void bindFullScreenButton(View fullScreen) {
		// A plugin can hide the full-screen button per table; the listener is attached either way.
		FormPlugin plugin = FormPluginRegistry.getInstance().getPlugin(this.tableName);
		if (plugin != null && !plugin.isVisible(this.tableName)) {
			fullScreen.setVisibility(View.GONE);
		}

		fullScreen.setOnClickListener(commonClickListener);
	}

	/**
	 * 生成表单的模板
	 *
	 * @param width 表单的布局宽度
	 *
	 * @return
	 */
	protected FormDefinition createFormTemplate(int width) {
		RunLogger.log("");
		String sideTableKey = getSidebarKey();
		FormDefinition template = ConfigManager.getInstance().getFormDefinition(sideTableKey);

		if ((template == null)) {
			// 总共有多少列
			FormBuilder builder = new FormBuilder();
			builder.setColumnCount(calcGridColumns(width));
			template = builder.build(tableName);
		}
		return template;
	}

	protected String getSidebarKey() {
		// For example, table "ROAD" gives "ROAD-side".
		return tableName+"-side";
	}

	/**
	 * Each visible tool button carries its tool name as its tag, set in bindToolButtons.
	 */
	private SafeClickListener toolClickListener = new SafeClickListener() {
		@Override
		public void onClick_try(View view) throws Exception {
			String toolName = (String) view.getTag();
			onToolClicked(toolName);
		}
	};

	/**
	 * 绑定底部按钮
	 *
	 * @param rootView
	 */
	protected void bindToolButtons(View rootView) {
		TableInfo tableInfo = ConfigManager.getInstance().getTable(this.tableName);
		ArrayList<FieldInfo> fields = tableInfo.getFields();

		// A table with no registered fields shows an error and leaves the buttons as they were.
		if (fields == null || fields.isEmpty()) {
			DialogHelper.showDefaultTitleMessage(getActivity(), "加载表单失败，" + tableInfo.toString() + " 没有注册字段");
			return;
		}
		List<String> tools = tableInfo.getTableConfig().getToolNames();
		if (tools == null || tools.size() == 0) {
			tools = new ArrayList<String>();
			if (APPConfiguration.DetailSettings.isShowCamera) {
				tools.add("拍照");
			}
			if (APPConfiguration.DetailSettings.isShowPhotos) {
				tools.add("浏览照片");
			}
			if (APPConfiguration.DetailSettings.isShowDataCheck) {
				tools.add("数据检查");
			}
			if (APPConfiguration.DetailSettings.isShowGetAreaLength) {
				tools.add("获取面积");
			}
			if (APPConfiguration.DetailSettings.isShowGetCoordinate) {
				tools.add("获取坐标");
			}
			if (APPConfiguration.DetailSettings.isShowDetailAutoFillFields) {
				tools.add("自动填写");
			}
		}

		toolButtons[0][0] = rootView.findViewById(R.id.fl_button_tools_sidebar_form_one);
		toolButtons[0][1] = rootView.findViewById(R.id.fl_button_tools_sidebar_form_one_img);
		toolButtons[0][2] = rootView.findViewById(R.id.fl_button_tools_sidebar_form_one_text);

		toolButtons[1][0] = rootView.findViewById(R.id.fl_button_tools_sidebar_form_two);
		toolButtons[1][1] = rootView.findViewById(R.id.fl_button_tools_sidebar_form_two_img);
		toolButtons[1][2] = rootView.findViewById(R.id.fl_button_tools_sidebar_form_two_text);

		toolButtons[2][0] = rootView.findViewById(R.id.fl_button_tools_sidebar_form_three);
		toolButtons[2][1] = rootView.findViewById(R.id.fl_button_tools_sidebar_form_three_img);
		toolButtons[2][2] = rootView.findViewById(R.id.fl_button_tools_sidebar_form_three_text);

		String tableName = this.tableName;
		FormPlugin plugin = FormPluginRegistry.getInstance().getPlugin(tableName);
		// A plugin may change the tool list and the button views before they are shown.
		if (plugin != null) {
			plugin.setupTools(tableName, tools, toolButtons);
		}
		// Stored so the overflow popup lists exactly the tools this bar was built from, plugin
		// changes included.
		this.boundTools = tools;

		// At most three slots: five tools show three here and leave two for the popup, while two
		// tools fill two slots and leave the third hidden.
		int realCount = tools.size() < 3 ? tools.size() : 3;

		hideToolButtons(tools);

		for (int i = 0; i < realCount; i++) {
			String item = tools.get(i);
			toolButtons[i][0].setVisibility(View.VISIBLE);
			toolButtons[i][0].setTag(item);
			toolButtons[i][0].setOnClickListener(toolClickListener);
			toolButtons[i][1].setVisibility(View.VISIBLE);
			toolButtons[i][2].setVisibility(View.VISIBLE);
			((TextView) toolButtons[i][2]).setText(item);
			ImageView icon = (ImageView) toolButtons[i][1];
			setToolIcon(icon, item);
		}

		if (tools.size() > realCount) {
			View moreButton = rootView.findViewById(R.id.fl_button_tools_sidebar_form_more);
			moreButton.setVisibility(View.VISIBLE);
			moreButton.setOnClickListener(this.commonClickListener);
		}
	}


	/**
	 * Runs a tool by its display name after offering it to the plugin; names outside the six known
	 * tools fall to the default branch and do nothing.
	 */
	private void onToolClicked(String text) {
		String tableName = this.tableName;
		FormPlugin plugin = FormPluginRegistry.getInstance().getPlugin(tableName);
		if (plugin != null && plugin.handleTool(getActivity(), tableName, text)) {
			return;
		}

		int index = -1;
		switch (text) {
			case "拍照":
				index = 0;
				break;
			case "浏览照片":
				index = 1;
				break;
			case "数据检查":
				index = 2;
				break;
			case "获取面积":
				index = 3;
				break;
			case "获取坐标":
				index = 4;
				break;
			case "自动填写":
				index = 5;
				break;
		}

		switch (index) {
			case 0: // 拍照
				takePhoto();
				break;
			case 1: // 查看照片
				// 检测照片墙状态
				if (MapzoneApplication.getInstance().isEnabled()) {
					// 设置照片墙需要的mzguid,和当前操作的图层名称
					AppSettings.getInstance().setString("mzguid_by_show_photowall", recordGuid);
					AppSettings.getInstance().setString("tablename_by_show_photowall", this.tableName);
					AppSettings.getInstance().setString("PHOTOWALLTYPE", "ONLY");
					MediaUtils.openPhotoWall(mainActivity);
				} else {
					// 照片墙已打开则提示，否则打开表单照片
					if (AppSettings.getInstance().getBoolean("PHOTOWALLISOPEN", false)) {
						DialogHelper.showMessage(getActivity(), "照片墙已经打开。");
					} else {
						new StartupTask(getActivity()) {
							@Override
							public void run_try(Context context) throws Exception {
								setActionInfo("浏览照片");
								FragmentActivity activity = getActivity();
								MediaUtils.browsePhotos((Context) activity, tableName, getRecordKey());
							}

						};
					}
				}
				break;
			case 2: // 数据检查
				new StartupTask(getActivity()) {
					@Override
					public void run_try(Context context) throws Exception {
						setActionInfo("数据检查");
						// Data check runs on just this record through its key filter.
						String where = buildWhereClause();

						BaseDetailsActivity.runDataCheck(getActivity(), tableName, where);
					}
				};
				break;
			case 3: // 获取面积
				new StartupTask(getActivity()) {
					@Override
					public void run_try(Context context) throws Exception {
						setActionInfo("获取面积");
						BaseDetailsActivity.showAreaLengthDialog(formView, tableName);
					}
				};
				break;
			case 4: // 获取坐标
				new StartupTask(getActivity()) {
					@Override
					public void run_try(Context context) throws Exception {
						setActionInfo("获取坐标");
						// Coordinate picking also gets this record's key filter so it can find the
						// feature.
						BaseDetailsActivity.pickCoordinate(formView, tableName, SidebarFormFragment.this.buildWhereClause());
					}
				};
				break;
			case 5: { // 自动填充
				new StartupTask(getActivity()) {
					@Override
					public void run_try(Context context) throws Exception {
						setActionInfo("自动填写");
						BaseDetailsActivity.autoFill(formView, tableName);
					}
				};
				break;
			}
			default:
				break;
		}
	}

	// 获取工具图标资源
	private int getToolIconRes(String toolName) {
		int index = -1;
		switch (toolName) {
			case "拍照":
				index = 0;
				break;
			case "浏览照片":
				index = 1;
				break;
			case "数据检查":
				index = 2;
				break;
			case "获取面积":
				index = 3;
				break;
			case "获取坐标":
				index = 4;
				break;
			case "自动填写":
				index = 5;
				break;
		}

		switch (index) {
			case 0: // 拍照
				return R.drawable.ic_picture_pressed_a;
			case 1: // 查看照片
				return R.drawable.ic_showphoto_pressed;
			case 2: // 数据检查
				return R.drawable.ic_data_check_normal;
			case 3: // 获取面积
				return R.drawable.ic_gain_arealength_normal;
			case 4: // 获取坐标
				return R.drawable.ic_get_coordinate_normal;
			case 5: { // 自动填充
				return R.drawable.ic_field_pressed;
			}
			default:
				return R.drawable.ic_property_tool_button_pressed;
		}
	}

	/**
	 * 计算网格尺寸
	 *
	 * @param width 主页面表单面板的宽
	 *
	 * @return
	 */
	private int calcGridColumns(int width) {
		DisplayMetrics metrics = new DisplayMetrics();
		Activity activity = getActivity();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Example: density 2 gives a 600px column, so a 1300px width makes 2 columns, and a width
		// of 0, as a view reports before it is laid out, still gives 1.
		final int mayColunmWidth = (int) (300 * metrics.density);
		return Math.max(1, width / mayColunmWidth);
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(getLayoutId(), container, false);

		// The activity must be set before initViews, because the listeners and column logic that
		// read it are wired there.
		mainActivity = (BaseMainActivity) getActivity();
		reportMessage("侧栏界面初始化");

		initViews(rootView);
		// State "2" and the application stack entry last until onStartBody sets state "1" and
		// removes the fragment again.
		BaseMainActivity.sidebarState = "2";
		MapzoneApplication.getInstance().addToStack(this);

		// The processors are only needed later, when openChildTable creates a one-to-one child
		// row.
		linkedRecordUpdater = new DefaultValueProcessor();
		linkedRecordUpdater.setMode(0);
		linkedRecordValidator = new ValidationProcessor();
		linkedRecordValidator.setMode(0);
		RunLogger.log("SidebarFormFragment，执行侧栏表单");
		return rootView;
	}

	private void initViews(View rootView) {
		titleView = (TextView) rootView.findViewById(R.id.tv_title_sidebar_form);

		View fullScreen = rootView.findViewById(R.id.fl_button_full_screen_sidebar_form);
		View close = rootView.findViewById(R.id.fl_button_back_sidebar_form);

		// The child-table button must be found before initFormView, because setupForm sets its
		// visibility.
		childTableButton = rootView.findViewById(R.id.fl_button_child_table_sidebar_form);
		childTableNameView = (TextView) rootView.findViewById(R.id.fl_button_child_table_name);
		titleView.setText(tableTitle);

		close.setOnClickListener(commonClickListener);

		childTableButton.setOnClickListener(commonClickListener);

		// The form goes first so the full-screen and tool bindings see the loaded table state.
		initFormView(rootView);
		bindFullScreenButton(fullScreen);
		bindToolButtons(rootView);
	}

	/**
	 * Builds the grid of tools beyond the first three; the default list is recomputed but replaced
	 * by boundTools once bindToolButtons has run.
	 */
	private View createToolsPopupView(Context context) {
		View contentView = LayoutInflater.from(context).inflate(R.layout.popup_tool_layout_sidebar_form, null, false);
		GridView gridView = (GridView) contentView.findViewById(R.id.gl_tool_sidebar_form);
		TableInfo tableInfo = ConfigManager.getInstance().getTable(this.tableName);
		List<String> tools = tableInfo.getTableConfig().getToolNames();
		if (tools == null || tools.size() == 0) {
			tools = new ArrayList<String>();
			if (APPConfiguration.DetailSettings.isShowCamera) {
				tools.add("拍照");
			}
			if (APPConfiguration.DetailSettings.isShowPhotos) {
				tools.add("浏览照片");
			}
			if (APPConfiguration.DetailSettings.isShowDataCheck) {
				tools.add("数据检查");
			}
			if (APPConfiguration.DetailSettings.isShowGetAreaLength) {
				tools.add("获取面积");
			}
			if (APPConfiguration.DetailSettings.isShowGetCoordinate) {
				tools.add("获取坐标");
			}
			if (APPConfiguration.DetailSettings.isShowDetailAutoFillFields) {
				tools.add("自动填写");
			}
		}
		if (boundTools != null) {
			tools = boundTools;
		}
		List<DetailsMenusBean> menuList = new ArrayList<DetailsMenusBean>();
		// The popup uses the list last bound by bindToolButtons, plugin changes included, and
		// skips the first three, which are already on the bar.
		for (int i = 3; i < tools.size(); i++) {
			DetailsMenusBean menusBean = new DetailsMenusBean(1, tools.get(i), getToolIconRes(tools.get(i)));
			menuList.add(menusBean);
		}
		gridView.setAdapter(new DetailsMenusAdapter(context, menuList));
		gridView.setOnItemClickListener(new ItemClickListener() {
			@Override
			public void onItemClick_try(AdapterView<?> parent, View view, int position, long id) {
				DetailsMenusBean menuData = (DetailsMenusBean) parent.getAdapter().getItem(position);
				// Empty cells do nothing; any other cell runs its tool and closes the popup, which
				// showToolsPopup has stored by the time a cell can be tapped.
				if (menuData.isEmpty()) {
					return;
				}
				SidebarFormFragment.this.onToolClicked(menuData.getMenuName());
				toolsPopup.dismiss();
			}
		});
		return contentView;
	}

	private View createChildListView(Context context) {
		View childListPopupView = LayoutInflater.from(context).inflate(R.layout.popup_tool_layout_sidebar_child, null, false);
		ListView listView = (ListView) childListPopupView.findViewById(R.id.gl_tool_sidebar_listview);

		// The list adapter shows the childTables list that setupForm last filled, and picking a
		// row opens that table.
		listView.setAdapter(new ChildTableAdapter(context, childTables));
		listView.setOnItemClickListener(new ItemClickListener() {
			@Override
			public void onItemClick_try(AdapterView<?> parent, View view, int position, long id) {
				TableInfo item = (TableInfo) parent.getAdapter().getItem(position);
				openChildTable(item);
			}
		});
		return childListPopupView;
	}

	public void setContainerId(int containerId) {
		this.containerId = containerId;
	}

	/**
	 * setTableName runs first so the container and key value are set on a fragment whose key field
	 * name already comes from the table's configuration.
	 */
	public static SidebarFormFragment newInstance(String tableName, String pkValue, int containerId) {
		SidebarFormFragment fragment = new SidebarFormFragment();
		fragment.setTableName(tableName);
		fragment.setPrimaryKeyValue(pkValue);
		fragment.setContainerId(containerId);
		return fragment;
	}

	/**
	 * The key field name is set last so it overrides the one setTableName loaded from the
	 * configuration.
	 */
	public static SidebarFormFragment newInstanceWithPrimaryName(String tableName, String pkValue, String primaryName, int containerId) {
		SidebarFormFragment fragment = new SidebarFormFragment();
		fragment.setTableName(tableName);
		fragment.setPrimaryKeyValue(pkValue);
		fragment.setContainerId(containerId);
		fragment.setPrimaryKeyName(primaryName);
		return fragment;
	}

	/**
	 * Builds and caches the form template once per table, loads this record through the key
	 * filter, then refreshes the record snapshot, mzguid, child tables, child button and change
	 * handler.
	 */
	protected void setupForm(FormView formUI) {
		RunLogger.log("");
		formUI.setContentFitToView(true);
		if (this.formTemplate == null) {
			// 创建表单模板
			this.formTemplate = createFormTemplate(formUI.getWidth());
			// Without a template nothing is loaded and the previous record, child tables and
			// handler stay as they were.
			if (this.formTemplate == null) {
				return;
			}
			formUI.setFormDefinition(this.formTemplate);
		}

		formUI.loadData(tableName, buildWhereClause());

		// 查询当前的数据
		this.currentRecord = this.formTemplate.getRecord(this.tableName, 0);
		this.recordGuid = this.currentRecord.getValue("mzguid");
		TableInfo tableInfo = ConfigManager.getInstance().getTable(this.tableName);

		// 查询有哪些子表
		// 所有的关联表。
		childTables = new ArrayList<TableInfo>();
		String tableKey = tableInfo.getTableKey();
		//获取子表
		childTables = ConfigManager.getInstance().getChildTables(tableKey);

		String childTableString = tableInfo.getTableConfig().getChildTableFlag();
		// An empty or "0" child flag always hides the button; otherwise it shows only when child
		// tables exist, and a single child's display name becomes its label.
		if (TextUtils.isEmpty(childTableString) || childTableString.equals("0")) {
			// 不显示子表
			this.childTableButton.setVisibility(View.GONE);
		} else {
			if (this.childTables.size() > 0) {
				this.childTableButton.setVisibility(View.VISIBLE);
			} else {
				this.childTableButton.setVisibility(View.GONE);
			}
			if (childTables.size() == 1) {
				this.childTableNameView.setText(ServiceUtils.getDisplayName(childTables.get(0)));
			}
		}
		dataHandler = MapzoneApplication.getInstance().getCachedLayer(tableKey);
	}

	/**
	 * Hides all three slots and the more button whatever the list holds, so bindToolButtons can
	 * show just the ones it needs.
	 */
	private void hideToolButtons(List<String> tools) {
		rootView.findViewById(R.id.fl_button_tools_sidebar_form_one).setVisibility(View.GONE);    // 工具1
		rootView.findViewById(R.id.fl_button_tools_sidebar_form_two).setVisibility(View.GONE);    // 工具2
		rootView.findViewById(R.id.fl_button_tools_sidebar_form_three).setVisibility(View.GONE);  // 工具3
		rootView.findViewById(R.id.fl_button_tools_sidebar_form_more).setVisibility(View.GONE);   // 更多（...）按钮
	}

	/**
	 * Sets the slot icon for a known tool name; for any other name the icon keeps whatever image
	 * the layout or a plugin gave it.
	 */
	private void setToolIcon(ImageView icon, String item) {
		int index = -1;
		switch (item) {
			case "拍照":
				index = 0;
				break;
			case "浏览照片":
				index = 1;
				break;
			case "数据检查":
				index = 2;
				break;
			case "获取面积":
				index = 3;
				break;
			case "获取坐标":
				index = 4;
				break;
			case "自动填写":
				index = 5;
				break;
		}

		switch (index) {
			case 0: // 拍照
				icon.setImageResource(R.drawable.ic_picture_pressed_a);
				break;
			case 1: // 查看照片
				icon.setImageResource(R.drawable.ic_showphoto_pressed);
				break;
			case 2: // 数据检查
				icon.setImageResource(R.drawable.ic_data_check_normal);
				break;
			case 3: // 获取面积
				icon.setImageResource(R.drawable.ic_gain_arealength_normal);

				break;
			case 4: // 获取坐标
				icon.setImageResource(R.drawable.ic_get_coordinate_normal);
				break;
			case 5: { // 自动填充
				icon.setImageResource(R.drawable.ic_field_pressed);
				break;
			}

			default:
				break;
		}
	}
}
