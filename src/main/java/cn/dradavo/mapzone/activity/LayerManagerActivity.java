/*
 * Runs the layer manager screen: a RadioGroup switches one fragment container between a vector
 * layer list and a tile layer list. A more menu offers online imagery management, clearing the
 * tile cache, downloading imagery for the selected tile layer, and creating a layer. The starting
 * tab comes from the intent extra key_data, where 1 means vector and any other value means tile.
 * Going back or retrying syncs the layers into the map control through ProjectLoader. Fragments
 * can call setEdited, which makes the map refresh when this screen is destroyed, and a created
 * layer is reported back under request code 3, which reloads the vector list.
 */
package cn.dradavo.mapzone.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.common2.AppConfig;
import cn.dradavo.mapzone.fragment.LayerManagerFragment;
import cn.dradavo.mapzone.fragment.TileLayerFragment;
import cn.dradavo.mapzone.view.ActionPopupMenu;
import cn.dradavo.mapzone.wiget.offline.ui.OfflineMapActivity;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.task.LoadingTask;
import com.calvira.dradavo.task2.ItemClickListener;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.view.DialogHelper;

import app.map.layer.MapLayer;
import gis.sdk.core.base.engine.data.project.ProjectLoader;
import map.tile.layers.TileLayer;
import map.tile.layers.TileLayer2;

import java.io.File;
import java.util.ArrayList;

public class LayerManagerActivity extends MzTitleBarActivity {
	private LayerManagerFragment vectorFragment; // 矢量图层
	private TileLayerFragment tileFragment; // 栅格图层
	private Fragment currentFragment; // 查询当前界面切换的碎片
	private RadioGroup tabGroup; // 切换标签组
	/**
	 * Set from outside through setEdited and read only in onSafeDestroy, where it decides whether
	 * the map is refreshed.
	 */
	private boolean edited = false;

	/**
	 * 当前页面：1=矢量数据，2=栅格数据
	 */
	private int tabType = 1;

	/**
	 * 检查选中的在线影像是否已在下载队列中
	 * 
	 * @return 目前始终为false
	 */
	private boolean isInDownloadQueue() {
		// 查找选中的在线影像图层
		boolean isin = false;
		// Walks the tile layers of the map control and skips every layer that is not selected.
		for (MapLayer layer : MapzoneApplication.getInstance().getMapControl()
				.getTileLayerManager().getLayers()) {
			if (!layer.isSelected())
				continue;
			if (layer instanceof TileLayer2) {
				layer.getName().toLowerCase();
			}
		}

		return isin;
	}

	/**
	 * 使用创建图层界面
	 */
	private void openCreateLayer() {
		Intent intent = new Intent(this, CreateLayerActivity.class);
		// The new-layer screen gets the stored ZDBPATH preference and the SRID of the map's
		// current coordinate system. Request code 3 is matched in onResultReceived.
		intent.putExtra("zdbpath",
				AppSettings.getInstance().getPreferenceString("ZDBPATH"));
		intent.putExtra("coorsric", MapzoneApplication.getInstance().getMapControl()
				.getGeoMap().getCoordinateSystem().getSrid());
		startActivityForResult(intent, 3);
	}

	/**
	 * 下载影像
	 */
	private void downloadImagery() {
		// The checks run in order: no selected tile layer, a local TileLayer, then an entry
		// already queued. The download starts only when all three pass.
		MapLayer layer = findSelectedTileLayer();
		if (layer == null) {
			Toast.makeText(getBaseContext(), "当前没有选中的底图，请选择底图后下载影像！",
					Toast.LENGTH_SHORT).show();
		} else if (layer instanceof TileLayer) {
			Toast.makeText(getBaseContext(), "请选择一个在线影像，本地影像不需要下载！",
					Toast.LENGTH_SHORT).show();
		} else if (isInDownloadQueue()) {
			Toast.makeText(getBaseContext(), "当前影像已在下载队列中，请稍后下载",
					Toast.LENGTH_SHORT).show();
		} else {
			// The download is handed to the main screen as a broadcast on
			// BaseMainActivity.actionName with intentFlag 108, and then the app returns to the
			// home page.
			Intent intent = new Intent(BaseMainActivity.actionName);
			intent.putExtra("intentFlag", 108);
			sendBroadcast(intent);

			MapzoneApplication.getInstance().returnHomePage();
		}
	}

	/**
	 * 查找选中的图层
	 */
	public static MapLayer findSelectedTileLayer() {
		// Returns the first selected tile layer in manager order, or null when none is selected.
		// Because it is static, it needs no activity instance.
		MapLayer selected = null;
		for (MapLayer layer : MapzoneApplication.getInstance().getMapControl()
				.getTileLayerManager().getLayers()) {
			if (layer.isSelected()) {
				selected = layer;
				break;
			}
		}
		return selected;
	}

	/**
	 * 清除影像缓存
	 */
	private void clearImageCache() {
		DialogHelper.getInstance();
		DialogHelper.showCancelableMessage(this, AppConfig.appName,
				"确定清除浏览影像时产生的缓存？", false, new DialogHelper.SafeClickListener() {
					@Override
					@SuppressLint("StaticFieldLeak")
					public void onClickListener_try(View v, Dialog dialog) {
						// The dialog closes for either button, and the cancel button stops here.
						dialog.dismiss();
						if (v.getId() == R.id.dialog_cancel) {
							return;
						}
						new LoadingTask(LayerManagerActivity.this, "") {
							// Deletes depth first, children before their directory, because
							// File.delete removes a directory only once it is empty. The returned
							// value is the result of deleting the top entry alone.
							private boolean deleteRecursive(File fileOrDirectory) {
								if (fileOrDirectory.isDirectory()) {
									for (File child : fileOrDirectory
											.listFiles()) {
										deleteRecursive(child);
									}
								}

								return fileOrDirectory.delete();
							}

							@Override
							protected Object computeResult() throws Exception {
								// Removes the whole map cache directory, including the directory
								// itself.
								return deleteRecursive(new File(AppSettings.getInstance().getMapCacheDir()));
							}

							@Override
							protected void onPrepare() throws Exception {
								super.onPrepare();
							}

							@Override
							protected boolean handleResult(Context context,
									Object resultValue) throws Exception {

								// The toast is shown whatever deleteRecursive returned.
								Toast.makeText(getBaseContext(), "影像缓存清除完成",
										Toast.LENGTH_LONG).show();
								return false;
							}
						}.execute();
					};
				});
	}

	/**
	 * 当前选中的RadioButton的id，-1表示尚未选中
	 */
	private int checkedId = -1;

	/**
	 * 视图切换
	 * 
	 * @param checkedId
	 *            点击选中的RadioButton的id
	 */
	private void switchTab(int checkedId) {
		// 切换到矢量数据的视图
		if (checkedId == R.id.tv_vector_data) {
			// Each fragment is created on first use and then reused, so switching back shows the
			// same instance.
			if (vectorFragment == null) {
				vectorFragment = new LayerManagerFragment();
			}
			currentFragment = vectorFragment;
		}

		// 栅格数据的视图
		else if (checkedId == R.id.tv_tile_Imager) {
			if (tileFragment == null) {
				tileFragment = new TileLayerFragment();
			}
			currentFragment = tileFragment;
		}

		// An id that matches neither tab leaves currentFragment as it was, but the id is still
		// recorded and that fragment is shown again.
		this.checkedId = checkedId;
		showFragment(currentFragment);
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		// 设置当前正在加载的界面：1=矢量数据，2=栅格数据
		tabType = readTabType(1);

		// 定位到矢量数据视图
		int firstTabId = R.id.tv_vector_data;
		// Any tabType other than 1 opens the tile tab.
		if (tabType == 1) {
			firstTabId = R.id.tv_vector_data;
		} else {
			firstTabId = R.id.tv_tile_Imager;
		}
		tabGroup = (RadioGroup) this.findViewById(R.id.layermanage_tab);
		tabGroup.check(firstTabId);
		// switchTab is called directly and the listener is attached only afterwards, so the
		// check() call above does not cause a second switch.
		switchTab(firstTabId);
		// 为RadioGroup添加Check事件
		tabGroup.setOnCheckedChangeListener(checkedChangeListener);

		addIconMenuItem(R.drawable.icon_more_bg, new SafeClickListener() {
			@Override
			public void onClick_try(View v) throws Exception {
				showMoreMenu(v);
			}
		});
	}

	/**
	 * RadioGroup事件
	 */
	private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Ignores a check event for the tab already shown; a value of -1 means nothing has
			// been shown yet.
			if (LayerManagerActivity.this.checkedId != -1
					&& LayerManagerActivity.this.checkedId == checkedId) {
				return;
			}

			switchTab(checkedId);
		}
	};

	@Override
	public boolean canRetry() {
		// Layers are synced into the map control before the base class decides on retry.
		ProjectLoader.getInstance(LayerManagerActivity.this).syncLayers(
				MapzoneApplication.getInstance().getMapControl());
		return super.canRetry();
	}

	@Override
	protected boolean isBackIntercepted() {
		// Syncs the layers on back and returns false, so back is not intercepted.
		ProjectLoader.getInstance(LayerManagerActivity.this).syncLayers(
				MapzoneApplication.getInstance().getMapControl());
		return false;
	}

	/**
	 * 销毁
	 */
	@Override
	protected void onSafeDestroy() throws Exception {
		super.onSafeDestroy();
		// The map is refreshed only if a fragment flagged an edit through setEdited.
		if (edited) {
			MapzoneApplication.getInstance().getGeoMap().refresh();
		}
	}

	public void setEdited(boolean edited) {
		this.edited = edited;
	}

	/**
	 * 读取要显示的标签类型
	 * 
	 * @param defaultValue
	 *            未传递时的默认值
	 * @return 标签类型
	 */
	public int readTabType(int defaultValue) {
		// 获取传递的参数
		Intent intent = this.getIntent();
		// Reads key_data and falls back to defaultValue when the intent lacks it.
		return intent.getIntExtra("key_data", defaultValue);
	}

	/**
	 * 初始化
	 */
	@Override
	protected void onInitialize(Bundle savedInstanceState) {
		super.onInitialize(savedInstanceState);
		this.setContentView(R.layout.activity_layermanager_new);
		this.setTitle("图层管理");
		this.setTitle("图层管理");
		RunLogger.log("LayerManagerActivity，图层管理");

		// The container id is set before initView, whose switchTab call already shows the first
		// fragment.
		this.setFragmentContainerId(R.id.fragment_realtab_content);

		this.initView();
	}

	/**
	 * 图层管理更多菜单
	 * 
	 * @param anchorView
	 */
	private void showMoreMenu(View anchorView) {
		ArrayList<Integer> menuResIds = new ArrayList<Integer>();
		menuResIds.add(R.drawable.ic_online_image_pressed);
		menuResIds.add(R.drawable.ic_select_clear);
		menuResIds.add(R.drawable.ic_shortcut_downloadmap_pressed);
		menuResIds.add(R.drawable.ic_shortcut_createlayer_pressed);
		ArrayList<String> menuTitles = new ArrayList<String>();
		menuTitles.add("在线影像管理");
		menuTitles.add("清除影像缓存");
		menuTitles.add("下载影像");
		menuTitles.add("创建图层");

		new ActionPopupMenu(this, anchorView, menuResIds, menuTitles, false,
				new ItemClickListener() {

					@Override
					public void onItemClick_try(AdapterView<?> parent, View view,
							int position, long id) {
						// Positions follow the order of menuTitles and menuResIds above, so any
						// change to one list needs the same change here.
						switch (position) {
						// 在线影像管理
						case 0:
							this.setActionInfo("在线影像管理");
							startActivity(new Intent(LayerManagerActivity.this,
									OfflineMapActivity.class));
							break;
						case 1:
							this.setActionInfo("清除影像缓存");
							clearImageCache();
							break;
						case 2:
							this.setActionInfo("下载影像");
							downloadImagery();
							break;
						case 3:
							this.setActionInfo("创建图层");
							openCreateLayer();
							break;
						default:
							break;
						}
					}
				});
	}

	@Override
	protected void onResultReceived(int requestCode, int resultCode, Intent data)
			throws Exception {
		super.onResultReceived(requestCode, resultCode, data);
		// Reacts only while the vector tab is shown. The local edited holds the result's isedited
		// flag and does not change the edited field.
		if (requestCode == 3 && currentFragment instanceof LayerManagerFragment) {
			if (data != null) {
				boolean edited = data.getBooleanExtra("isedited", false);
				if (edited)
					vectorFragment.loadLayerList();
			}
		}
	}
}
