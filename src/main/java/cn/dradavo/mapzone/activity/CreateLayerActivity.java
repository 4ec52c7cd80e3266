/*
 * Screen for defining a new map layer: a name, an alias, a geometry type and a field list, created
 * by LayerCreator in zdbPath with the coordinate system id from the intent. Fields are kept in the
 * static newFields list, which addField's StructFieldActivity can reach. onSafeResume rebinds the
 * adapter to that list, and onSafeDestroy clears it. Confirming checks that the name and alias are
 * non-empty, a type is chosen, the alias is unused by configured tables and feature layers, and
 * the name is not already a table. Only then does it save and finish. While the user types the
 * name it is copied into the alias, until the alias field first gets focus.
 */
package cn.dradavo.mapzone.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.FieldListAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.common2.AppConfig;

import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.FieldInfo;
import com.draderio.core.data.table.TableInfo;
import com.draderio.mapzone.data.provider.LocalDataProvider;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.view.DialogHelper;

import gis.map.engine.core.sdk.tools.layer.LayerCreator;
import gis.map.engine.core.sdk.tools.layer.LayerTemplate;
import geo.mobile.map.sdk.core.data.geometry.GeometryType;
import app.geometry.crs.CoordinateSystem;
import app.map.layer.FeatureLayer;
import app.map.layer.MapLayer;
import gis.sdk.core.base.engine.data.project.ProjectLoader;

import java.util.ArrayList;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class CreateLayerActivity extends MzTitleBarActivity
{
	/**
	 * Static so that another activity can add to it. saveLayer swaps in a fresh list, and
	 * onSafeDestroy empties it.
	 */
	public static List<FieldInfo> newFields = new ArrayList<>();

	private EditText layerNameEdit;
	private EditText layerAliasEdit;
	private RadioGroup layerTypeGroup;
	private ListView layerListView;
	private FieldListAdapter layerAdapter;

	private GeometryType geometryType;
	private int coordinateSystemId;
	private String zdbPath;



	/**
	 * Becomes true once the alias field first gains focus; after that, nameWatcher stops copying
	 * the name into the alias.
	 */
	private boolean aliasAutoFilled;

	/**
	 * Finishes at once when the name, the alias and the field list are all empty. Otherwise it
	 * asks in a dialog, and any button but cancel finishes.
	 */
	private void confirmBack()
	{
		RunLogger.log("");
		String layerName = layerNameEdit.getText().toString().trim();
		String layerAlias = layerAliasEdit.getText().toString().trim();
		if (TextUtils.isEmpty(layerName) && TextUtils.isEmpty(layerAlias) && newFields.size() <= 0)
		{
			finish();
		} else
		{
			// 提示是否要放弃编辑
			DialogHelper.getInstance().showCancelableMessage(this, AppConfig.appName, "图层编辑中，确认要返回吗？", false, new DialogHelper.SafeClickListener() {
				@Override
				public void onClickListener_try(View view, Dialog dialog) {
					dialog.dismiss();
					if (view.getId() != R.id.dialog_cancel) {
						finish();//返回上级
					}
				}
			});
		}
	}

	/**
	 * 读取上一个 Activity 传过来的参数（坐标系、保存路径等）
	 */
	private void readIntentExtras()
	{
		RunLogger.log("");
		// Starts as Unknown, so no radio button is checked and confirm is refused until the user
		// picks a type.
		geometryType = GeometryType.GeometryTypeUnknown;
		// -1 when the extra is missing.
		coordinateSystemId = getIntent().getIntExtra("coorsric", -1);
		zdbPath = getIntent().getStringExtra("zdbpath");
	}

	private TextWatcher nameWatcher = new TextWatcher()
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int after, int count)
		{
		}

		@Override
		public void onTextChanged(CharSequence text, int start, int before, int count)
		{
			// Copies the whole name on each change, so typing "road" gives alias "road", until the
			// alias field gets focus.
			if (!aliasAutoFilled)
			{
				layerAliasEdit.setText(text);
			}
		}

		@Override
		public void afterTextChanged(Editable s)
		{
		}
	};

	private View.OnFocusChangeListener aliasFocusListener = new View.OnFocusChangeListener()
	{
		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{
			if (hasFocus)
			{
				aliasAutoFilled = hasFocus;
				// Removing the listener means the flag is set on the first focus only.
				layerAliasEdit.setOnFocusChangeListener(null);
			}
		}
	};

	private RadioGroup.OnCheckedChangeListener layerTypeListener = new RadioGroup.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId)
		{
			// Any other id leaves geometryType unchanged.
			if (checkedId == R.id.templayeredit_layertype_point)
				geometryType = GeometryType.GeometryTypePoint;
			else if (checkedId == R.id.templayeredit_layertype_line)
				geometryType = GeometryType.GeometryTypePolyline;
			else if (checkedId == R.id.templayeredit_layertype_polygon)
				geometryType = GeometryType.GeometryTypePolygon;
		}
	};

	private void checkLayerTypeRadio()
	{
		// Multi types share the radio button of their single type. Unknown, as set by
		// readIntentExtras, matches no case and leaves the group unchecked.
		switch (geometryType)
		{
			case GeometryTypePoint:
			case GeometryTypeMultiPoint:
			{
				layerTypeGroup.check(R.id.templayeredit_layertype_point);
			}
				break;

			case GeometryTypePolyline:
			case GeometryTypeMultiPolyline:
			{
				layerTypeGroup.check(R.id.templayeredit_layertype_line);
			}
				break;

			case GeometryTypePolygon:
			case GeometryTypeMultiPolygon:
			{
				layerTypeGroup.check(R.id.templayeredit_layertype_polygon);
			}
				break;

			default:
				break;
		}
	}

	private void initViews()
	{
		RunLogger.log("");
		layerNameEdit = (EditText) this.findViewById(R.id.templayeredit_layername);
		layerAliasEdit = (EditText) this.findViewById(R.id.templayeredit_layeralias);
		layerTypeGroup = (RadioGroup) this.findViewById(R.id.templayeredit_layertype);
		layerListView = (ListView) this.findViewById(R.id.templayeredit_lv);

		// Runs before the listener is attached, so a check made here does not go through
		// layerTypeListener.
		checkLayerTypeRadio();
		layerTypeGroup.setOnCheckedChangeListener(layerTypeListener);

		layerNameEdit.addTextChangedListener(nameWatcher);
		layerAliasEdit.setOnFocusChangeListener(aliasFocusListener);

		layerAdapter = new FieldListAdapter(this, newFields);
		layerListView.setAdapter(layerAdapter);

		//绘制头部工具条【确定】
		addTextMenuItem("确定", new SafeClickListener() {
			@Override
			public void onClick_try(View v) throws Exception {

				String tableName = layerNameEdit.getText().toString().trim();
				String tableAlia = layerAliasEdit.getText().toString().trim();


				if (TextUtils.isEmpty(tableName))
				{
					DialogHelper.getInstance().showShortToast(CreateLayerActivity.this, "表名不可以为空");
					return;
				}

				if (TextUtils.isEmpty(tableAlia))
				{
					DialogHelper.getInstance().showShortToast(CreateLayerActivity.this, "表别名不可以为空");
					return;
				}

				if (geometryType == GeometryType.GeometryTypeUnknown)
				{
					DialogHelper.getInstance().showShortToast(CreateLayerActivity.this, "请选择图层类型");
					return;
				}

				// Aliases are compared case-sensitively against configured table aliases and then
				// feature layer names on the map. Checks stop at the first failure with a toast.
				for (TableInfo ta : ConfigManager.getInstance().getTables())
				{
					if (tableAlia.equals(ta.getAlias()))
					{
						DialogHelper.getInstance().showShortToast(CreateLayerActivity.this, "表別名重复，请修改后再提交");
						return;
					}
				}
				for (MapLayer la : MapzoneApplication.getInstance().getGeoMap().getLayers())
				{
					if (la instanceof FeatureLayer)
					{
						FeatureLayer fl = (FeatureLayer) la;
						if (tableAlia.equals(fl.getLayerName()))
						{
							DialogHelper.getInstance().showShortToast(CreateLayerActivity.this, "表別名重复，请修改后再提交");
							return;
						}
					}
				}

				// The name is checked against existing tables in the data provider, which is cast
				// to LocalDataProvider.
				if (layerNameExists(tableName))
				{

					DialogHelper.getInstance().showShortToast(CreateLayerActivity.this, "表名重复，请修改后再提交");

					return;
				}

				saveLayerAndExit(tableName, tableAlia);
			}
		});

		//设置【返回】事件
		setBackClickListener(new SafeClickListener() {
			@Override
			public void onClick_try(View v) throws Exception {
				confirmBack();
			}
		});
	}

	private boolean layerNameExists(String tableName)
	{

		ConfigManager manager = ConfigManager.getInstance();

		return ((LocalDataProvider) manager.getDataProvider()).tableExists(tableName);
	}

	public void addField(View v)
	{
		Intent intent = new Intent(this, StructFieldActivity.class);
		int openStatus = 3;
		intent.putExtra("openStatus", openStatus);
		startActivity(intent);
	}

	@Override
	protected boolean isBackIntercepted()
	{
		// 有输入内容时，confirmBack() 提示确认返回
		// 否则直接结束当前 Activity
		confirmBack();
		// confirmBack itself decides whether to finish, so false is returned either way.
		return false;
	}

	@Override
	protected void onSafeDestroy() throws Exception
	{
		super.onSafeDestroy();
		newFields.clear();
	}

	@Override
	protected void onSafeResume() throws Exception
	{
		super.onSafeResume();
		// Rebinds on every resume, so the adapter shows the current contents of newFields,
		// including a list swapped in by saveLayer.
		layerAdapter.setFields(newFields);
	}

	/**
	 * 为每个新的字段设置所属表名
	 */
	private void assignLayerName(List<FieldInfo> newFields, String layerName)
	{
		for (FieldInfo fi : newFields)
		{
			fi.tableName = layerName;
		}
	}

	private boolean saveLayer(String layerName, String layerAlias)
	{
		RunLogger.log("");

		CoordinateSystem coorSystem = CoordinateSystem.fromSrid(coordinateSystemId);

		LayerTemplate tempLyr = new LayerTemplate(layerName, layerAlias, coorSystem, geometryType);
		// Each field gets the layer name before the list is handed to the template. newFields then
		// points to a fresh list, so later edits do not touch the saved fields.
		assignLayerName(newFields, layerName);
		tempLyr.setFields(newFields);
		newFields = new ArrayList<>();

		MapControl mapCtrl = MapzoneApplication.getInstance().getMapControl();
		// The project is refreshed onto the map control whatever createLayer returns.
		boolean result = LayerCreator.createLayer(this, tempLyr, zdbPath, mapCtrl);

		ProjectLoader loader = ProjectLoader.getInstance(this);
		loader.refresh(mapCtrl);

		return result;
	}

	private void saveLayerAndExit(String layerName, String layerAlias)
	{
		saveLayer(layerName, layerAlias);
		this.finish();
	}

	@Override
	protected void onInitialize(Bundle savedInstanceState)
	{
		super.onInitialize(savedInstanceState);

		// Set before readIntentExtras and initViews, since initViews finds its views by id in this
		// layout.
		setContentView(R.layout.activity_templatelayeredit_main);
		reportMessage("创建图层");

		setTitle("创建图层");
		readIntentExtras();
		initViews();
	}
}
