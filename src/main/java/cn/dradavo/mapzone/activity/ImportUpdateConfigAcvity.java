/*
 * Lets the user pick an upgrade package (a .zip or .mzz file) on external storage, applies it to
 * the current data and configuration with DataUpgrader, then reopens the project. An embedded
 * FileBrowserView lists folders and package files. Tapping a folder opens it, while tapping a file
 * stores its path and name in the static fields and asks for confirmation. On confirmation a
 * LoadingTask runs the upgrade; a zero code leads onResult to close the workspace and reopen the
 * project, and other codes go through getErrorMessage. Each opened directory records its parent in
 * pathDir, which the back handlers and the return row use.
 */
package cn.dradavo.mapzone.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.DividerItemDecoration;
import cn.dradavo.mapzone.adapter.FileListAdapter;
import cn.dradavo.mapzone.adapter.ShapeLayerAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.common2.AppConfig;
import cn.dradavo.mapzone.fragment.LayerManagerFragment;
import cn.dradavo.mapzone.mainpage.MainPageStateBiz;
import cn.dradavo.mapzone.project.FileUtils;
import cn.dradavo.mapzone.project.ProjectOpener2;
import cn.dradavo.mapzone.wiget.LayerSnapshot;

import com.draderio.core.data.table.ConfigManager;
import com.mz_upgradeas.upgrade.DataUpgrader;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.error.StartupTask;
import com.calvira.dradavo.task.LoadingDialog;
import com.calvira.dradavo.task.LoadingTask;
import com.calvira.dradavo.task.TaskCallback;
import com.calvira.dradavo.task2.ItemClickListener;
import com.calvira.dradavo.view.DialogHelper;

import geo.mobile.map.sdk.core.data.geometry.GeometryType;
import gis.sdk.core.base.engine.data.project.ProjectLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * The static selectedFilePath and selectedFileName are written by a file tap just before
 * confirmUpgrade and read later by the upgrade task, so they are shared by every instance of this
 * screen and hold the last choice made.
 */
public class ImportUpdateConfigAcvity extends MzTitleBarActivity {
	// 选中文件的路径
	public static String selectedFilePath = "";
	// 选中文件名
	public static String selectedFileName = "";
	/**
	 * Index of the tapped row in shapeAdapter; because addNewLayerItem puts the new-layer entry
	 * first, 0 means that entry and the layers from buildLayerItems start at 1.
	 */
	public int selectedPosition;
	private Context activityContext = this;
	private RecyclerView shape_recyclerview;
	private ShapeLayerAdapter shapeAdapter;
	private ArrayList<LayerSnapshot> layerItemList;
	private FileBrowserView fileBrowserView;
	private FrameLayout myView;
	private TextView select_shape_name;
	/**
	 * Never reassigned in this class, so it stays true and both back handlers always take the
	 * directory-navigation branch.
	 */
	private boolean dirNavigationEnabled = true;
	/**
	 * Parent of the directory currently shown, or empty at the storage root; set by openDirectory
	 * and read to go up one level.
	 */
	private String pathDir = null;

	// 在列表头部加入“导入到新图层”项
	private void addNewLayerItem() {
		LayerSnapshot layerItem = new LayerSnapshot();
		layerItem.setGeometryType(GeometryType.GeometryTypePolygon);
		layerItem.setLayerName("导入到新图层");
		// Index 0 puts this entry above every real layer; it must be added after the list is built
		// and before the adapter receives it, as initView does.
		layerItemList.add(0, layerItem);
	}

	private void closeNav() {
		// Only while a navigation is running: shows the message and clears the application's
		// fragments before the project is replaced.
		if (ConfigManager.getInstance().isNavigating()) {
			// 切换工程时，关闭正在进行的导航
			MainPageStateBiz.getInstance().showErrorAndClose("切换工程后，会关闭正在进行的导航！");
			MapzoneApplication.getInstance().clearFragments();
		}
	}

	@Override
	public boolean canRetry() {
		// Returns false after stepping up to pathDir and true when there is no parent to go to,
		// the reverse sense of isBackIntercepted.
		return tryBack();
	}

	@Override
	protected boolean isBackIntercepted() {
		// Returns true when it stepped up a directory and false at the storage root, where pathDir
		// is empty.
		return tryBackAndIntercept();
	}

	@Override
	protected void onInitialize(Bundle bundle) {
		super.onInitialize(bundle);
		setContentView(R.layout.activity_import_shape);
		setTitle("数据配置更新");
		setTitle("数据配置更新");
		RunLogger.log("ImportUpdateConfigAcvity，数据配置更新");
		// Runs after setContentView because initView looks up its views by id in that layout.
		initView();
	}

	private boolean tryBack() {
		if (this.dirNavigationEnabled) {
			if (this.fileBrowserView != null && !TextUtils.isEmpty(this.pathDir)) {
				this.fileBrowserView.openDirectory(this.pathDir);
				return false;
			}
			return true;
		}
		return false;
	}

	private boolean tryBackAndIntercept() {
		if (dirNavigationEnabled) {
			if (fileBrowserView != null && !TextUtils.isEmpty(this.pathDir)) {
				fileBrowserView.openDirectory(this.pathDir);
				return true;
			}
			return false;
		} else {
			return true;
		}
	}

	private void openProject(String s) {
		// The project is opened by folder: for a path such as /data/proj/config.xml the value
		// passed on is /data/proj.
		String path = new File(s).getParent();
		RunLogger.log("openProject:" + s);
		ProjectOpener2.openProjectAsync(activityContext, path, 0);
	}

	private void confirmUpgrade(String s) {
		String strInfo = "正在使用升级文件：" + s + "\n进行数据配置更新，更新完成后会重新打开工程，是否继续？";
		DialogHelper.getInstance();
		DialogHelper.showCancelableMessage(this, AppConfig.appName, strInfo, false, new DialogHelper.SafeClickListener() {
			@Override
			public void onClickListener_try(View v, Dialog dialog) {
				// The dialog is dismissed for either button; only the cancel id returns, and any
				// other button starts the upgrade.
				dialog.dismiss();
				if (v.getId() == R.id.dialog_cancel) {
					return;
				}
				closeNav();

				LoadingTask task = new LoadingTask(ImportUpdateConfigAcvity.this, R.string.loading, true, new TaskCallback() {
					// Written by compute and read by onResult to pick the failure text, so it
					// holds the code from the last upgrade run.
					int retCode;

					@Override
					public String compute() {
						setActionInfo("进行数据配置更新");
						// 切换工程时，关闭正在导航的导航
						if (ConfigManager.getInstance().isNavigating()) {
							ProjectOpener2.prepareSwitch(activityContext, MapzoneApplication.getInstance().getMapControl());
						}
						DataUpgrader dataUpgrader = new DataUpgrader();
						String dataDir = AppSettings.getInstance().getBaseDir();
						String configPath = AppSettings.getInstance().getXmlPath();
						// The config folder is the parent of the XML path and the backup folder is
						// derived from the same path, so the upgrade works beside the file that is
						// reopened afterwards.
						String configDir = new File(configPath).getParent();
						String backupDir = ProjectLoader.getBackupDir(configPath);
						// selectedFilePath is the package chosen in the browser; a return code of
						// 0 is the only case that returns a path.
						retCode = dataUpgrader.upgrade(selectedFilePath, dataDir, configDir, backupDir, null);
						if (retCode == 0) {
							return configPath;
						}
						return null;
					}

					@Override
					public boolean onResult(Context context, Object obj) {
						// Any result that is not a String, including the null from a failed
						// compute, counts as failure; retCode then selects the text, e.g. 2 gives
						// the no-newer-package message.
						if (obj == null || !(obj instanceof String)) {
							RunLogger.log("数据配置更新失败:" + ImportUpdateConfigAcvity.this.getErrorMessage(retCode));
							DialogHelper.getInstance();
							DialogHelper.showMessage(ImportUpdateConfigAcvity.this, "数据配置更新失败:" + ImportUpdateConfigAcvity.this.getErrorMessage(this.retCode));
							return false;
						} else {
							RunLogger.log("数据配置更新成功，打开工程");
							// The update replaced the open project's files: it is closed unsaved, so the reopen reads them.
							ProjectOpener2.closeWorkspace(AppSettings.getInstance().getImportDir());
							// obj is the config XML path, so openProject opens the folder that
							// holds it.
							ImportUpdateConfigAcvity.this.openProject((String) obj);
							DialogHelper.getInstance();
							DialogHelper.showShortToast(ImportUpdateConfigAcvity.this, "数据配置更新成功");
							return false;
						}
					}

					@Override
					public void onDismissed(Context context) {
					}
				});

				task.execute();
			}

		});
	}


	private void initView() {
		LoadingDialog loadingDialog = new LoadingDialog(this, "等待...");

		shape_recyclerview = (RecyclerView) findViewById(R.id.import_shape_recyclerview);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		shape_recyclerview.setLayoutManager(layoutManager);
		DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
		shape_recyclerview.addItemDecoration(itemDecoration);
		// The layer list is built here before addNewLayerItem prepends to it and before the
		// adapter is created from it.
		layerItemList = LayerManagerFragment.buildLayerItems();
		addNewLayerItem();
		shapeAdapter = new ShapeLayerAdapter(this, layerItemList);
		shape_recyclerview.setAdapter(shapeAdapter);
		myView = (FrameLayout) findViewById(R.id.find_shp_layout);
		// Constructing the browser lists the storage root right away, which also sets pathDir to
		// empty.
		fileBrowserView = new FileBrowserView(this);
		myView.addView(fileBrowserView);
		select_shape_name = (TextView) findViewById(R.id.select_shape_name);
		TextView select_shape_layer_sird = (TextView) findViewById(R.id.select_shape_layer_sird);
		shapeAdapter.setOnItemClickListener(new ShapeLayerAdapter.OnItemClickListener() {

			@Override
			public void onItemClick(View view, int position) {
				selectedPosition = position;
				// The adapter gets the position as well, so the chosen row is tracked in both
				// places.
				shapeAdapter.setSelectedPosition(position);

			}

		});
	}

	// 升级返回码对应的提示信息
	private String getErrorMessage(int codeRet) {
		// Default text for codes without their own text, which here are -8 and -5; 0 and any code
		// not listed return null.
		String ret = "拷贝或恢复本地文件失败";
		switch (codeRet) {
		case -13:
			ret = "解压升级包失败";
			break;
		case -12:
			ret = "数据库解压失败";
			break;
		case -11:
		// -11 and 1 share the no-updated-config message.
		case 1:
			ret = "没有更新配置文件";
			break;
		case -10:
			ret = "数据库升级失败";
			break;
		case -9:
			ret = "拷贝升级文件时失败";
			break;
		case -8:
		case -5:
			break;
		case -7:
			ret = "没有找到配置文件中的升级文件";
			break;
		case -6:
			ret = "数据库类型错误";
			break;
		case -4:
			ret = "数据库升级包格式不正确，找不到配置文件";
			break;
		case -3:
			ret = "升级包格式不正确，找不到配置文件";
			break;
		case -2:
			ret = "解析配置文件失败";
			break;
		case -1:
			ret = "更新失败";
			break;
		case 2:
			ret = "没有比数据版本高的更新包";
			break;
		default:
			ret = null;
			break;
		}
		return ret;
	}

	class FileBrowserView extends LinearLayout {
		private TextView file_path;
		private TextView file_return;
		private ListView file_list;
		private View file_path_line;
		private FileListAdapter fileAdapter;
		/**
		 * Rebuilt by every openDirectory; click positions index into it, since the same list is
		 * handed to the adapter as its data.
		 */
		private ArrayList<Map<String, Object>> items = null;
		// 列表项目监听
		private ItemClickListener itemClickListener = new ItemClickListener() {
			@Override
			public void onItemClick_try(AdapterView<?> parent, View view, int position, long id) {
				setActionInfo("点击文件夹");
				// Each row keeps a path, so a folder tap reopens the browser there; every other
				// listed row is a .zip or .mzz package, whose tap starts the confirmation.
				if (new File((String) items.get(position).get("path")).isDirectory()) {
					String fname = (String) items.get(position).get("path");
					FileBrowserView.this.openDirectory(fname);
				} else {// 选中文件后确认升级
					select_shape_name.setText("" + items.get(position).get("name").toString());
					selectedFilePath = (String) items.get(position).get("path");
					selectedFileName = (String) items.get(position).get("name");
					confirmUpgrade(selectedFileName);
				}
			}
		};

		public FileBrowserView(Context context) {
			super(context);
			LayoutInflater.from(context).inflate(R.layout.openzdb_list, this);
			initViews();
		}

		private void initViews() {
			this.file_path = (TextView) this.findViewById(R.id.file_path);
			this.file_path_line = this.findViewById(R.id.file_path_line);
			this.file_return = (TextView) this.findViewById(R.id.file_return);
			this.file_list = (ListView) this.findViewById(R.id.file_list);
			this.file_list.setOnItemClickListener(itemClickListener);
			this.file_return.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The text is set to this label only outside the storage root, so at the root
					// the hidden row does nothing.
					if (file_return.getText().toString().equals("返回上一级")) {
						FileBrowserView.this.openDirectory(ImportUpdateConfigAcvity.this.pathDir);
					}
				}
			});
			// The browser always starts at the external storage root.
			this.openDirectory(Environment.getExternalStorageDirectory().getAbsolutePath());
		}

		public void openDirectory(final String directory) {
			StartupTask task = new StartupTask(ImportUpdateConfigAcvity.this) {
				@Override
				public void run_try(Context context) throws Exception {
					setActionInfo("选择目录");
					File file_temp = new File(directory);
					File[] files = file_temp.listFiles();
					// listFiles returns null for an unreadable path or a non-directory; the empty
					// array then yields an empty list.
					if (files == null) {
						files = new File[0];
					}
					FileBrowserView.this.items = new ArrayList<Map<String, Object>>();
					Map<String, Object> map = new HashMap<String, Object>();
					// 如果已经是根目录
					if (directory.equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
						Drawable icon = FileBrowserView.this.getResources().getDrawable(R.drawable.icon_dir);
						icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
						FileBrowserView.this.file_path.setCompoundDrawablePadding(10);
						FileBrowserView.this.file_path.setCompoundDrawables(icon, null, null, null);
						// At the root the header shows a fixed label instead of the path, and the
						// return row and its divider are hidden.
						FileBrowserView.this.file_path.setText("根目录列表");
						FileBrowserView.this.file_return.setText("");
						FileBrowserView.this.file_return.setVisibility(View.GONE);
						FileBrowserView.this.file_path_line.setVisibility(View.GONE);
						// 不可以再向上查找
						ImportUpdateConfigAcvity.this.pathDir = "";
					} else {
						Drawable icon = FileBrowserView.this.getResources().getDrawable(R.drawable.icon_dir);
						icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
						FileBrowserView.this.file_return.setCompoundDrawablePadding(10);
						FileBrowserView.this.file_return.setCompoundDrawables(icon, null, null, null);
						FileBrowserView.this.file_return.setText("返回上一级");
						// For example, if the root were /sdcard, opening /sdcard/Download sets
						// pathDir to /sdcard, and going back then matches the root branch.
						ImportUpdateConfigAcvity.this.pathDir = file_temp.getParent();
						FileBrowserView.this.file_path.setVisibility(View.VISIBLE);
						FileBrowserView.this.file_return.setVisibility(View.VISIBLE);
						FileBrowserView.this.file_path_line.setVisibility(View.VISIBLE);
						FileBrowserView.this.file_path.setText(file_temp.getPath());
					}
					for (int i = 0; i < files.length; i++) {
						map = new HashMap<String, Object>();
						File file = files[i];
						if (file.isDirectory()) {
							map.put("icon", R.drawable.icon_dir);
							map.put("name", file.getName());
							map.put("path", file.getAbsolutePath());
						} else {
							// 检测文件后缀名
							if (FileUtils.getFileExtension(file.getName()).toLowerCase().equals(".zip") || FileUtils.getFileExtension(file.getName()).toLowerCase().equals(".mzz")) {
								map.put("icon", R.drawable.icon_xml_map);
								map.put("name", file.getName());
								map.put("path", file.getAbsolutePath());
							} else {
								continue;
							}
						}
						FileBrowserView.this.items.add(map);
					}
					Comparator<Map<String, Object>> comparator = new Comparator<Map<String, Object>>() {
						@Override
						public int compare(Map<String, Object> o1, Map<String, Object> o2) {
							// Sorting by name with String.compareTo mixes folders and packages and
							// puts upper-case names before lower-case ones, e.g. Z.zip before
							// a.zip.
							return ((String) o1.get("name")).compareTo((String) o2.get("name"));
						}

						@Override
						public boolean equals(Object obj) {
							return false;
						}
					};
					Collections.sort(FileBrowserView.this.items, comparator);
					// A new adapter is set each time so the list shows the freshly built items.
					FileBrowserView.this.fileAdapter = new FileListAdapter(context);
					FileBrowserView.this.fileAdapter.setData(FileBrowserView.this.items);
					FileBrowserView.this.file_list.setAdapter(FileBrowserView.this.fileAdapter);
				}
			};
		}
	}
}
