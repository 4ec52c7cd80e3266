/*
 * Collects a project name and a coordinate system, creates a map project under the app data
 * directory on a background task, and then switches this same screen to a layer toolbox and a
 * layer list for the new project. The chosen coordinate system and the template data are static
 * fields that the background task also reads; resetState clears them after a successful creation
 * and on destroy. createMap checks the name and the coordinate system before it starts
 * CreateMapTask. A zero result finds the .mzmap file, sends an open broadcast and calls
 * showLayerView, which registers the openData receiver and sets dataOpened. Once dataOpened is
 * set, resume and that broadcast refresh the layer list, and back exits without asking.
 */
package cn.dradavo.mapzone.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.LayerListAdapter;
import cn.dradavo.mapzone.adapter.ToolBoxAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.common2.AppConfig;
import cn.dradavo.mapzone.project.ProjectOpener2;
import cn.dradavo.mapzone.wiget.CoordinateSelectDialog;
import cn.dradavo.mapzone.wiget.ToolbarItem;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.task2.ItemClickListener;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.task.LoadingDialog;
import com.calvira.dradavo.view.DialogHelper;

import app.map.layer.MapLayer;
import app.geometry.crs.CoordinateSystem;
import mz.gis.map.engine.core.project.create.ProjectCreator;
import mz.gis.map.engine.core.project.create.ProjectStep;
import mz.gis.map.engine.core.project.create.TemplateInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CreateMapActivity extends MzTitleBarActivity {

	private TextView coordinateSystemView;
	private Button createButton;

	private String mapStorage;
	private String mapName;

	/**
	 * Being static, it outlives a single instance until resetState clears it. The selection dialog
	 * writes it, and confirmCancel, createMap and CreateMapTask read it.
	 */
	public static CoordinateSystem coordinateSystem;
	private LoadingDialog progressDialog = null;

	/**
	 * Only showLayerView sets this, after a successful creation. It decides whether back skips the
	 * prompt, whether resume refreshes layers, and whether onSafeDestroy unregisters the receiver,
	 * which is registered only on that path.
	 */
	private boolean dataOpened = false;
	private LayerListAdapter layerAdapter;
	/**
	 * Registered for the openData action in showLayerView, so it can only fire after layerAdapter
	 * exists.
	 */
	public BroadcastReceiver openDataReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Toast.makeText(context, "已打开新建的数据", Toast.LENGTH_SHORT).show();

			refreshLayers();
		}
	};

	private void confirmCancel() {
		// The field is read directly because mapName is assigned only inside createMap.
		final String mapname = ((TextView)findViewById(R.id.createmap_mapname_value)).getText().toString();

		if (dataOpened) {
			this.finish();
			return;
		}

		// Prompts only when something was entered: a chosen coordinate system, a non-empty name,
		// or template data created through getProjectData.
		if (coordinateSystem != null || !TextUtils.isEmpty(mapname) || projectData != null) {
			DialogHelper.getInstance().showCancelableMessage(context, AppConfig.appName, "工程还没创建，确认要取消吗？",
					false, new DialogHelper.SafeClickListener() {
						@Override
						public void onClickListener_try(View view, Dialog dialog) {
							dialog.dismiss();

							// The cancel button keeps the screen open; any other button closes it.
							if (view.getId() == R.id.dialog_cancel) {
								return;
							}
							CreateMapActivity.this.finish();
						}
					});
		} else {
			// 未选择坐标系、未输入工程名时，按返回直接退出不再确认
			this.finish();
		}
	}

	@Override
	protected boolean isBackIntercepted() {
		confirmCancel();

		// 返回值,告诉方法,是否要对返回事件进行拦截,例如,退出操作
		return false;
	}

	/**
	 * Clearing the static state here keeps a later instance from starting with this instance's
	 * coordinate system or template.
	 */
	@Override
	protected void onSafeDestroy() throws Exception {
		super.onSafeDestroy();

		resetState();

		if (dataOpened) {
			unregisterReceiver(openDataReceiver);
		}
	}

	private void openCreateLayer() {
		RunLogger.log("");
		Intent it = new Intent(this, CreateLayerActivity.class);
		// The layer uses the coordinate system of the map currently open in the application. Its
		// SRID is passed under coorsric, together with the ZDBPATH preference.
		CoordinateSystem projectCors = MapzoneApplication.getInstance().getMapControl().getGeoMap()
				.getCoordinateSystem();
		if (projectCors == null) {
			Toast.makeText(this, "获取当前工程系统坐标系失败，无法新建图层", Toast.LENGTH_LONG).show();
			return;
		}
		it.putExtra("coorsric", projectCors.getSrid());
		it.putExtra("zdbpath", AppSettings.getInstance().getPreferenceString("ZDBPATH"));
		startActivity(it);
	}

	/**
	 * Created lazily by getProjectData. While it stays null no template data was touched, and
	 * confirmCancel relies on that.
	 */
	private static TemplateInfo projectData;

	private void resetState() {
		projectData = null;
		coordinateSystem = null;
	}

	private TemplateInfo getProjectData() {
		if (projectData == null) {
			projectData = new TemplateInfo();
		}
		return projectData;
	}

	/**
	 * The display names double as the switch keys in initToolGrid, so renaming an item here means
	 * changing its case there too.
	 */
	private ArrayList<ToolbarItem> buildToolItems() {
		ArrayList<ToolbarItem> tools = new ArrayList<>();
		tools.add(new ToolbarItem(R.drawable.ic_increment_normal, "新建图层"));
		tools.add(new ToolbarItem(R.drawable.ic_import_data_normal, "导入Shape"));
		tools.add(new ToolbarItem(R.drawable.ic_dictionary_manager_normal, "字典管理"));
		tools.add(new ToolbarItem(R.drawable.ic_import_data_normal, "导入模板"));

		return tools;
	}

	private void refreshLayers() {
		List<MapLayer> layers = MapzoneApplication.getInstance().getGeoMap().getLayers();
		// A null layer list becomes empty so the adapter always receives a list. layerAdapter
		// comes from showLayerView, which runs before any caller of this method can.
		if (layers == null) {
			layers = new ArrayList<>();
		}

		layerAdapter.setData(layers);
	}

	private void initToolGrid() {
		GridView toolGrid = (GridView)findViewById(R.id.gv_tool_box_project_property_activity);
		ArrayList<ToolbarItem> buildToolItems = buildToolItems();
		ToolBoxAdapter toolAdapter = new ToolBoxAdapter(this, buildToolItems);
		toolGrid.setAdapter(toolAdapter);

		toolGrid.setOnItemClickListener(new ItemClickListener() {

			@Override
			public void onItemClick_try(AdapterView<?> parent, View view, int position, long id) {
				// The item is taken from the adapter and dispatched by its name; a name with no
				// matching case does nothing.
				ToolbarItem item = (ToolbarItem)parent.getAdapter().getItem(position);

				switch (item.getName()) {

				case "新建图层":
					setActionInfo("新建图层");
					openCreateLayer();
					break;

				case "导入Shape":
					Intent callEditLayerSign = new Intent(CreateMapActivity.this.context, ImportShapeAcvity.class);
					CreateMapActivity.this.startActivity(callEditLayerSign);
					break;

				case "字典管理":
					openActivity(DictionaryManagerActivity.class);
					break;

				case "导入模板":
					Intent templateActivity = new Intent(CreateMapActivity.this, MapTemplatesActivity.class);
					CreateMapActivity.this.startActivity(templateActivity);
					break;

				}

			}
		});
	}

	private void initViews() {
		RunLogger.log("");
		// 确定坐标系统
		coordinateSystemView = (TextView)findViewById(R.id.createmap_coordinatesystem_value);

		// mapStorage is fixed here from the data directory. It is later joined with the project
		// name both for creation and for finding the map file.
		createButton = (Button)findViewById(R.id.btn_create_project_create_map_activity);

		// 存储路径
		mapStorage = AppSettings.getInstance().getDataDir();

		((TextView)findViewById(R.id.createmap_mapstorage_value)).setText(mapStorage);

		createButton.setOnClickListener(new SafeClickListener() {

			@Override
			public void onClick_try(View v) throws Exception {
				setActionInfo("创建工程");

				// 创建思路： 先获取地图信息 再创建地图
				createMap();
			}
		});

		// 标题栏按钮不可点击
		findViewById(R.id.btn_title_base_activity).setClickable(false);
		findViewById(R.id.tv_title_base_activity).setClickable(false);

		// 添加返回点击监听
		this.setBackClickListener(new SafeClickListener() {
			@Override
			public void onClick_try(View v) throws Exception {
				confirmCancel();
			}
		});
	}

	private void showLayerView() {
		RunLogger.log("");

		// Set before registering, so onSafeDestroy unregisters exactly when registration happened.
		dataOpened = true;

		// 注册广播
		IntentFilter filter = new IntentFilter("openData");
		registerReceiver(openDataReceiver, filter);

		// Hides the start page and shows the layer page inside this activity rather than opening a
		// new one.
		findViewById(R.id.ll_create_map_start_pager).setVisibility(View.GONE);
		findViewById(R.id.ll_create_layer_create_map).setVisibility(View.VISIBLE);

		initToolGrid();

		ListView listView = (ListView)findViewById(R.id.ditushuxing_layer_drag_listview);
		layerAdapter = new LayerListAdapter(this);
		listView.setAdapter(layerAdapter);
	}

	// 为各创建步骤设置坐标系
	private void applyCoordinateSystem() {
		List<ProjectStep> steps = getProjectData().getSteps();
		// A null step list counts as empty, so a project without template steps skips the loop.
		int len = steps == null ? 0 : steps.size();
		if (len > 0) {
			for (int i = 0; i < len; i++) {
				// 设置坐标系
				steps.get(i).apply(coordinateSystem);
			}
		}
	}

	/**
	 * Takes the name and storage path at construction and returns ProjectCreator's status code.
	 * onPostExecute turns that code into a message on the UI thread.
	 */
	private class CreateMapTask extends AsyncTask<Void, Void, Integer> {
		// 地图名称
		private String mapName;
		// 根目录
		private String storagePath;

		public CreateMapTask(String mapName, String storagePath) {
			this.mapName = mapName;
			this.storagePath = storagePath;
		}

		@Override
		protected Integer doInBackground(Void... params) {

			// Runs on the background thread and reads the static coordinateSystem at that moment;
			// createMap has already checked it is not null.
			applyCoordinateSystem();

			// The name and coordinate system go into the shared TemplateInfo just before creation,
			// after the steps have received the same system.
			getProjectData().setMapName(mapName);
			getProjectData().setCoordinateSystem(coordinateSystem);
			return ProjectCreator.create(context, getProjectData(), storagePath);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			// Dismissed in both outcomes so the loading dialog never stays over the result
			// message.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			// 创建工程结果 0：成功 -1：地图目录创建失败 -2：地图工程文件存在 -3：创建数据库文件错误 -4：创建默认地图文件错误
			if (result == 0) {
				RunLogger.log("创建成功,打开数据");
				DialogHelper.getInstance().showShortToast(CreateMapActivity.this, "创建成功");
				// Clearing the static fields here means a later back press or a new instance
				// starts without the old choices.
				resetState();
				// Uses the outer fields, which createMap set to the same values it passed to the
				// task. For a name forest it scans dataDir/forest for the first .mzmap file, and
				// an empty string is sent if none is found.
				String mapfilePath = findMapFile(mapStorage + File.separator + CreateMapActivity.this.mapName);

				ProjectOpener2.sendOpenBroadcast(CreateMapActivity.this, mapfilePath, true);

				showLayerView();

			} else {
				// A code outside -1 to -4 leaves only the prefix in the message.
				String strErr = "创建工程失败：";
				switch (result) {
				case -1:
					strErr += "创建工程文件目录失败";
					break;
				case -2:
					strErr += "工程名已存在，请修改工程名";
					break;
				case -3:
					strErr += "创建数据库文件失败";
					break;
				case -4:
					strErr += "创建默认地图文档失败";
					break;
				}
				RunLogger.log(strErr);
				DialogHelper.getInstance().showSimpleMessage(CreateMapActivity.this, getResources().getString(R.string.app_name), strErr);
			}
		}
	}

	public void createMap() {
		RunLogger.log("");
		TextView nameView = (TextView)findViewById(R.id.createmap_mapname_value);
		// 地图名称
		mapName = nameView.getText().toString();
		// An empty name is reported first; the coordinate system is checked only once a name
		// exists.
		if (TextUtils.isEmpty(mapName)) {
			DialogHelper.getInstance().showSimpleMessage(this, getResources().getString(R.string.app_name), "工程名不能为空");
		} else if (coordinateSystem != null) {
			// Touching outside cannot close it, so the user waits until onPostExecute dismisses
			// it.
			progressDialog = new LoadingDialog(this);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();

			// 根目录
			// 创建工程
			new CreateMapTask(mapName, mapStorage).execute();
		} else {
			DialogHelper.getInstance().showSimpleMessage(this, getResources().getString(R.string.app_name), "请选择一个坐标系统");
		}
	}

	public void showCoordinateSystem(View view) {
		CoordinateSelectDialog coordinateSystemDialog = new CoordinateSelectDialog(this);
		coordinateSystemDialog.showDialog();
		// The listener is attached after showDialog, and it is the only place that sets
		// coordinateSystem and the label.
		coordinateSystemDialog.setOnCoordinateSelectedListener(new CoordinateSelectDialog.OnCoordinateSelectedListener() {

			@Override
			public void onCoordinateSelected(CoordinateSystem coordinateSys) {
				// Both the label and the static field change, so confirmCancel and createMap see
				// the choice.
				coordinateSystemView.setText(coordinateSys.getName());
				// 设置坐标系统信息
				coordinateSystem = coordinateSys;
			}
		});
	}

	@Override
	protected void onSafeResume() throws Exception {
		super.onSafeResume();

		// Refreshes after returning from screens opened from the toolbox, but only once the layer
		// view is showing.
		if (dataOpened) {
			refreshLayers();
		}
	}

	private String findMapFile(String folder) {
		RunLogger.log("");
		File f = new File(folder);
		if (f.isDirectory()) {
			for (File ff : f.listFiles()) {
				// Uppercasing makes the suffix test case-insensitive, so .mzmap and .MzMap both
				// match; the first match in listFiles order wins.
				if (ff.isFile() && ff.getName().toUpperCase().endsWith(".MZMAP")) {
					return ff.getAbsolutePath();
				}
			}
		}

		// Returned when the folder does not exist or holds no map file.
		return "";
	}

	@Override
	protected void onInitialize(Bundle savedInstanceState) {
		super.onInitialize(savedInstanceState);

		// The layout must be set before initViews looks up its views.
		setContentView(R.layout.activity_createmap_main);
		setTitle("创建工程");

		setTitle("创建工程");

		initViews();

	}

}
