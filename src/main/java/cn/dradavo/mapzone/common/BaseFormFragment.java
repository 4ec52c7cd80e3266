/*
 * Shows one table record in a form view. onCreateBody reads tableName, dataId and formId from the
 * arguments, resolves the form id and calls initForm, which fetches the form definition and then
 * either loads the record by primary key or builds a blank one. createView then hands this
 * fragment to the form view as its storage, dictionary source and GPS provider. A tab click either
 * switches to another form definition (version 1 forms, whose tab list comes from the provider) or
 * to another page of the same definition. The export, share, required-field and location methods
 * use record, formModel and formView, so they expect onCreateBody and createView to have run
 * first.
 */
package cn.dradavo.mapzone.common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.BaseDetailsActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.common.form.TabItem;
import cn.dradavo.mapzone.project.MediaUtils;
import cn.dradavo.mapzone.service.LocationService;

import com.google.android.material.tabs.TabLayout;
import com.lorvetec.common.dict.DictData;
import com.lorvetec.common.form.AppBootstrap;
import com.lorvetec.common.form.cell.FormCell;
import com.lorvetec.common.form.cell.FormDefinition;
import com.lorvetec.common.form.cell.FormModel;
import com.lorvetec.common.form.cell.FormTab;
import com.lorvetec.common.form.dict.DictionaryProvider;
import com.lorvetec.common.f.provider.FormDelegate;
import com.lorvetec.common.f.provider.FormProviderRegistry;
import com.lorvetec.common.form.validation.FormStorage;
import com.lorvetec.common.f.validation.ResultCallback;
import com.lorvetec.common.formview.view.MzFormView;
import com.lorvetec.common.model.FormEvent;
import com.lorvetec.common.model.FormItem;
import com.lorvetec.common.model.GpsProvider;
import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.FieldInfo;
import com.draderio.core.data.table.QueryResult;
import com.draderio.core.data.table.TableInfo;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.common.DeviceUtils;
import com.calvira.dradavo.view.DialogHelper;

import java.util.List;
import java.util.UUID;

/**
 * 表单展示 Fragment：加载表单定义与数据记录，并为表单视图提供字典、数据模型与GPS定位。
 */
public class BaseFormFragment extends BaseFragment
		implements FormStorage, GpsProvider, DictionaryProvider {
	// 表单中所有tab对象类型组，有多少个元素应该能和标题tab数量一致
	private List<TabItem> tabItems;
	// 是否第一次进形本页面
	private boolean firstResume = true;
	// 第一次进入不需要加载数据
	// 记录当前表单tab页数索引
	private int tabIndex;
	// 表单模型
	private FormDefinition formModel;
	// 当前数据表名
	private String tableName;
	// 数据Id
	private String dataId;
	// 表单视图
	private MzFormView formView;
	// 当前应用表单所使用的表单id
	private String formId;

	/**
	 * Holds the listener registered by startLocation; stopLocation stops it, unregisters it and
	 * sets this back to null.
	 */
	private GpsRecordListener locationListener;
	/**
	 * Legacy provider looked up by the upper-cased table name; null when none is registered, and
	 * then the fragment builds records and form ids on its own.
	 */
	private FormDelegate formProvider;
	/**
	 * Only read in setupForm, so setErrorFields has an effect only if it is called before the view
	 * is created.
	 */
	private List<String> errorFields;
	// 记录当前记录是否已导出
	private boolean saved;
	/**
	 * Current record, set by initForm and again by load; loadRecord leaves it null when no row
	 * matches dataId.
	 */
	private FeatureRecord record;
	private TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {

		@Override
		public void onTabSelected(TabLayout.Tab tab) {
			// For version 1 forms there is one tab per TabItem, so the position indexes tabItems
			// and selects a whole form definition; otherwise it is a page index.
			int index = tab.getPosition();
			if (formModel.getVersion() == 1) {
				// 新表单的id
				String formId = tabItems.get(index).code;
				switchFormById(formId);
			} else {
				switchTab(index);
			}
		}

		@Override
		public void onTabUnselected(TabLayout.Tab tab) {
		}

		@Override
		public void onTabReselected(TabLayout.Tab tab) {
		}
	};

	/**
	 * 获取空白的表单数据，表单需要拍照时为其生成 MZGUID。
	 */
	private FeatureRecord createRecord() {
		// The provider's record is tried first; the blank CheckErrorRecord is only the fallback
		// when there is no provider or it returns null.
		FeatureRecord record = null;
		if (formProvider != null) {
			// 适配器方式获取记录
			record = (FeatureRecord) formProvider.getForm2(tableName, "");
		}
		// 基本不太可能为null
		if (null == record) {
			// 构建一条空的记录
			CheckErrorRecord checkRecord = new CheckErrorRecord(tableName);
			//数据表数据对象
			record = new FeatureRecord(checkRecord);
		}
		// 关联照片所用的唯一键
		if (formModel != null && formModel.isTakePhoto() && TextUtils.isEmpty(record.getValue("MZGUID"))) {
			// 这里直接生成一个唯一字段，给照片使用
			record.setValue("MZGUID", UUID.randomUUID().toString());
		}
		return record;
	}

	/**
	 * 获得表单ID <br>
	 * 默认返回当前表的名称，表单提供者可返回其它表单ID。
	 *
	 * @return 表单ID
	 */
	private String resolveFormId() {
		// Only fills an empty formId. It defaults to the table name, and the provider may map that
		// to another id; for example, table ROAD stays ROAD unless getFormId returns a non-empty
		// value.
		if (TextUtils.isEmpty(formId)) {
			formId = tableName;

			if (formProvider != null) {
				// This local variable shadows the field; this.formId still holds the table-name
				// default that is passed in.
				String formId = formProvider.getFormId(this.formId);
				if (!TextUtils.isEmpty(formId)) {
					this.formId = formId;
				}
			}
		}
		return formId;
	}

	/**
	 * 获取定位服务
	 */
	private LocationService getLocationService() {
		// 从Application获取定位服务
		MapzoneApplication app = (MapzoneApplication) getActivity().getApplication();

		return app.getLocationService();
	}

	/**
	 * 初始化表单：获取表单定义并加载数据记录
	 */
	private void initForm() {
		//第一次载入为新的表单的第一个分页开始
		tabIndex = 0;
		saved = false;
		formModel = AppBootstrap.getInstance().getFormDefinition(formId);
		// A missing definition or a version 1 definition takes its form list from the provider,
		// and the first item's code becomes formId. formProvider must be a FormFieldSource here,
		// or the cast throws.
		if (formModel == null || (formModel.getVersion() == 1)) {
			if (formProvider != null) {
				tabItems = ((FormFieldSource) formProvider).getFormFields(tableName);
				if (tabItems != null && tabItems.size() > 0) {
					formId = tabItems.get(0).code;
					formModel = AppBootstrap.getInstance().getFormDefinition(formId);
				}
			}
		}

		// An empty dataId means a new record; otherwise the row is read from the database, which
		// may give null.
		if (TextUtils.isEmpty(dataId)) {
			record = createRecord();
		} else {
			record = loadRecord();
		}
	}

	/**
	 * 加载数据表数据对象：在实体表中按主键查询当前数据记录，并包装为数据表数据对象。
	 *
	 * @return 数据表数据对象
	 */
	private FeatureRecord loadRecord() {
		FeatureRecord record = null;

		if (!TextUtils.isEmpty(dataId)) {
			TableInfo tbInfo = ConfigManager.getInstance().getTableInfo(this.tableName);

			String columns = "*";
			// 查找指定表格中的指定ID的记录，单引号转义后拼入条件
			String conditions = tbInfo.getPrimaryKey() + "='" + dataId.replace("'", "''") + "'";

			QueryResult result = tbInfo.query(columns, conditions);
			if (result != null && result.getRows().size() > 0) {
				// 只取第一条数据记录
				CheckErrorRecord checkRecord = result.getRow(0);
				//构建数据表数据对象
				record = new FeatureRecord(checkRecord);
			}
			// A null result and an empty result both end here: the user is warned and null is
			// returned.
			if (record == null) {
				DialogHelper.showSimpleMessage(getActivity(), "警告！", "获取记录失败,请检查FL_SYS_TABLEMETADATA中注册的字段，在实体表中是否都存在。");
			}
		}
		return record;
	}

	/**
	 * 停止定位服务
	 */
	private void stopLocation() {
		// The listener is stopped before it is removed from the application's location service;
		// clearing the field makes a second call do nothing.
		if (this.locationListener != null) {
			this.locationListener.stop();
			LocationService gps = getLocationService();
			if (gps != null) {
				gps.removeListener(locationListener);
			}
			//停止监听
			this.locationListener = null;
		}
	}

	/**
	 * 设置分页显示：新版表单按表单列表显示tab，否则多分页表单按分页显示tab。
	 *
	 * @param root
	 *            根视图
	 */
	private void setupTabs(View root) {
		if (formModel == null) {
			return;
		}

		// A version 1 form with a non-empty tab list gets one tab per TabItem and returns early;
		// without items it falls through to the multi-page check.
		if (formModel.getVersion() == 1) {
			if (tabItems != null && tabItems.size() > 0) {
				// 显示分隔线
				View splitLine = root.findViewById(R.id.v_split_line_common_form_activity);
				splitLine.setVisibility(View.VISIBLE);
				TabLayout tabLayout = (TabLayout) root.findViewById(R.id.tl_tab_layout_dc_form_activity);
				tabLayout.setVisibility(View.VISIBLE);
				TabLayout.OnTabSelectedListener mTabSelectedListener = tabSelectedListener;
				for (TabItem tab : tabItems) {
					TabLayout.Tab firstTab = tabLayout.newTab();
					firstTab.setText(tab.title);
					tabLayout.addTab(firstTab);
				}// 设置监听
				tabLayout.addOnTabSelectedListener(mTabSelectedListener);
				return;
			}
		}

		// Tabs are labelled with each page's code; switchTab later passes the tab position to
		// getPage.
		if (formModel.isMultiPage()) {
			// 显示分隔线
			View splitLine = root.findViewById(R.id.v_split_line_common_form_activity);
			splitLine.setVisibility(View.VISIBLE);
			TabLayout tabLayout = (TabLayout) root.findViewById(R.id.tl_tab_layout_dc_form_activity);
			tabLayout.setVisibility(View.VISIBLE);
			TabLayout.OnTabSelectedListener mTabSelectedListener = tabSelectedListener;

			// 遍历表单分页，以分页名称作为tab标题
			for (FormTab page : formModel.getPages()) {
				TabLayout.Tab firstTab = tabLayout.newTab();
				firstTab.setText(page.getCode());
				tabLayout.addTab(firstTab);
			}// 设置监听
			tabLayout.addOnTabSelectedListener(mTabSelectedListener);
		}
	}

	private void setupForm(View root) {
		setupTabs(root);

		// The form view gets this fragment through three interfaces, so its dictionary, data and
		// location calls land in this fragment's overrides.
		formView = root.findViewById(R.id.fv_form_view_base_form_fragment);
		formView.setDictionaryProvider(this);
		formView.setModel(this);
		formView.setGpsProvider(this);
		formView.setFormListen(formProvider);

		if (formModel != null) {
			// Shows the page at tabIndex, which initForm sets to 0; the provider is bound after
			// setForm, so it receives the data bean of the page that was just set.
			formView.setForm(formModel.getPage(tabIndex));
			if (formProvider != null) {
				formProvider.bindHost(formView, formView.getDataBean());
			}
		} else {
			Toast.makeText(getContext(), "获取表单失败！", Toast.LENGTH_LONG).show();
		}

		formView.setErrorFields(errorFields);

		// Only a CommonFormActivity host is told that the form view exists.
		FragmentActivity activity = getActivity();
		if (activity instanceof CommonFormActivity) {
			((CommonFormActivity) activity).onFormViewCreated(this, formView);
		}
	}

	/**
	 * 获取数据表字段对象
	 *
	 * @param fieldName
	 *            字段名
	 * @return 数据表字段对象
	 *
	 */
	private FieldInfo getField(String fieldName) {
		TableInfo tbInfo = ConfigManager.getInstance().getTableInfo(this.tableName);
		return tbInfo != null ? tbInfo.getField(fieldName) : null;
	}

	/**
	 * 表单在不同分页间切换：记录当前索引并重新设置表单分页。
	 *
	 * @param index
	 */
	private void switchTab(int index) {

		// The index is stored even when there is no model or view, so a later setup shows this
		// page.
		this.tabIndex = index;
		if (formModel != null && formView != null) {
			formView.setForm(formModel.getPage(tabIndex));

			if (formProvider != null) {
				formProvider.bindHost(formView, formView.getDataBean());
			}
		}
	}

	public String getGuid() {
		return record.getValue("MZGUID");
	}

	public CheckErrorRecord getRecordRow() {
		return record.getRow();
	}

	/**
	 * 是否已导出或表单有未保存的数据
	 */
	public boolean hasPendingChanges() {
		// True once exportRecord has succeeded, or while the form view reports unsaved data.
		return saved || formView.hasUnsavedData();
	}

	/**
	 * Delegates to FeatureRecord.isChanged, which commits the row and returns the commit result,
	 * so calling this writes the record.
	 */
	public boolean isRecordSaved() {
		return record.isChanged();
	}

	// 导出
	public void exportRecord() {
		String guid = this.getGuid();

		// A blank MZGUID has two causes, told apart by the table metadata: the table has no such
		// field, or this record's value is empty. Only a non-blank GUID starts the photo step and
		// sets saved.
		if (TextUtils.isEmpty(guid)) {
			TableInfo pTable = ConfigManager.getInstance().loadTableInfo(this.tableName);
			if (pTable != null && pTable.getField("MZGUID") == null) {
				DialogHelper.getInstance().showMessage(getActivity(), "当前表没有MZGUID 字段");
			} else {
				DialogHelper.getInstance().showMessage(getActivity(), "当前记录 MZGUID 的值为空");
			}

		} else {
			CheckErrorRecord record = this.getRecordRow();
			MediaUtils.takePhoto(getActivity(), guid, this.tableName, record);
			saved = true;
		}
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_base_form, container, false);

		setupForm(root);

		return root;
	}

	@Override
	public void onCreateBody(Bundle savedInstanceState) {
		super.onCreateBody(savedInstanceState);

		Bundle bundle = getArguments();

		tableName = bundle.getString("tableName");

		if (!TextUtils.isEmpty(tableName)) {
			// Upper-casing happens before the provider lookup, so the provider and the metadata
			// queries both see the upper-cased name.
			tableName = tableName.toUpperCase();
		}

		formProvider = FormProviderRegistry.getInstance().getLegacyProvider(tableName);

		// 当前主键
		dataId = bundle.getString("dataId");

		// An empty argument is resolved from the table name and the provider; initForm may still
		// replace it with the first tab item's code.
		formId = bundle.getString("formId", "");
		if (TextUtils.isEmpty(formId)) {
			formId = resolveFormId();
		}
		// 初始化操作
		initForm();
	}

	@Override
	public void onStopBody() throws Exception {

		// When the fragment stops, unsaved form data is reset and then validated again, and
		// location updates are stopped before the superclass stop runs.
		if (formView.hasUnsavedData()) {
			formView.resetData();
			formView.isValid();
		}

		stopLocation();

		super.onStopBody();
	}

	@Override
	public void onDestroyViewBody() throws Exception {
		super.onDestroyViewBody();
		// The first call only clears firstResume; every later call reloads the form view's cells.
		if (!firstResume) {
			formView.loadCells();
		}
		firstResume = false;
	}

	// 分享当前记录
	public void shareRecord() {
		String guid = getGuid();
		// Uses the same MZGUID checks as exportRecord, but opens the photo browser and leaves
		// saved unchanged.
		if (TextUtils.isEmpty(guid)) {

			TableInfo pTable = ConfigManager.getInstance().loadTableInfo(this.tableName);

			if (pTable != null && pTable.getField("MZGUID") == null) {
				DialogHelper.getInstance().showMessage(getActivity(), "当前表没有MZGUID 字段");
			} else {
				DialogHelper.getInstance().showMessage(getActivity(), "当前记录 MZGUID 的值为空");
			}
		} else {
			MediaUtils.browsePhotos(getActivity(), this.tableName, guid);
		}
	}

	public void openDetails() {
		String primaryKey = ConfigManager.getInstance().loadTableInfo(tableName).getPrimaryKey();
		// A null dataId becomes an empty id, and quotes are doubled as in loadRecord, giving for
		// example ID = 'a''b'.
		String id = dataId == null ? "" : dataId.replace("'", "''");
		BaseDetailsActivity.runDataCheckWithMode(getActivity(), tableName, primaryKey + " = '" + id + "'", 2);
	}

	public void setErrorFields(List<String> errorFields) {
		this.errorFields = errorFields;
	}

	/**
	 * These argument keys must match the ones read in onCreateBody.
	 */
	public static BaseFormFragment newInstance(String tableName, String dataId, String formId) {
		BaseFormFragment fragment = new BaseFormFragment();
		Bundle args = new Bundle();
		args.putString("tableName", tableName);
		args.putString("dataId", dataId);
		args.putString("formId", formId);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * 切换表单：按id获取表单定义并显示其第一个分页
	 *
	 * @param id
	 *            表单标识
	 */
	private void switchFormById(String id) {
		if (formModel == null) {
			return;
		}

		if (formView == null) {
			return;
		}

		// An unknown id is ignored and the current form stays on screen; formModel and tabIndex
		// are not changed, so the chosen form lives only in the view.
		FormDefinition model = AppBootstrap.getInstance().getFormDefinition(id);
		if (model == null) {
			return;
		}
		formView.setForm(model.getPage(0));

		if (formProvider != null) {
			formProvider.bindHost(formView, formView.getDataBean());
		}
	}

	/**
	 * 加载字典选项
	 */
	@Override
	public DictData findDictionary(String field, String parent) {
		// 取得字段对象，有可能不存在
		FieldInfo fInfo = getField(field);

		// Without a record, options are built from the field alone; with one, the current row is
		// passed too. fInfo is null when the table or field is unknown.
		if (record == null) {
			return TableCache.buildCacheFromTable(fInfo);
		} else {
			return TableCache.buildCache(record.getRow(), fInfo);
		}
	}

	@Override
	public void load(ResultCallback<FormModel> callback) {
		// Existing records are read again from the database so the form sees stored values; new
		// records keep the blank in-memory record. The callback may receive null if the read
		// fails.
		if (!TextUtils.isEmpty(dataId)) {
			record = loadRecord();
		}
		callback.onSuccess(record);
	}

	/**
	 * 启动定位
	 *
	 * @param callback
	 *            事件处理接口
	 *
	 */
	@SuppressLint("MissingPermission")
	private boolean startLocation(String crs, FormEvent callback) {
		// Returns false when the application has no location service; the listener stored here is
		// the one stopLocation later removes.
		LocationService gps = getLocationService();
		if (null != gps) {
			this.locationListener = new GpsRecordListener(crs, this.tableName, callback);
			gps.addListener(locationListener);
			return true;
		}
		return false;
	}

	public boolean checkRequiredFields(List<String> errors) {
		StringBuilder fields = null;
		boolean hasRequired = false;
		// Checks the widgets on every page, not only the page shown, and collects the titles of
		// isStateOne cells whose record value is empty. Two empty cells A and B give a single
		// entry, 【A】,【B】.
		for (FormTab page : formModel.getPages()) {
			for (FormCell cell : page.getWidgets()) {
				if (cell.isStateOne() && TextUtils.isEmpty(record.getValue(cell.getDataKey()))) {
					if (fields == null) {
						fields = new StringBuilder();
					} else {
						fields.append(",");
					}
					fields.append("【").append(cell.getTitle()).append("】");
					hasRequired = true;
				}
			}
		}
		if (hasRequired) {
			if (errors != null) {
				errors.add(fields.toString());
			}
		}
		return hasRequired;
	}

	/**
	 * 检查定位权限与GPS开关后启动定位
	 *
	 * @param coordSystem
	 *            坐标系编码
	 * @param errors
	 *            无法启动时的错误信息
	 * @return 是否启动成功
	 */
	@Override
	public boolean startLocating(String field, String coordSystem, FormEvent callback, List<String> errors) {
		// Permission is checked before the GPS switch; each failure adds one message to errors and
		// returns false, so errors must be non-null here.
		if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			errors.add("程序没有获取GPS的权限。");
			return false;
		} else {
			if (!DeviceUtils.isLocationEnabled(getContext())) {
				errors.add("请打开设备的GPS开关。");
				return false;
			} else {
				return startLocation(coordSystem, callback);

			}
		}
	}

	/**
	 * 结束定位
	 */
	@Override
	public void stopLocating(FormEvent action) {
		stopLocation();
	}

	public boolean handleFormAction(FormItem action) {
		// Without a provider, no action is handled and false is returned.
		if (formProvider != null) {
			return formProvider.applyLayer(formView, action);
		}
		return false;
	}
}
