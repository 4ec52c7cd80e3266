/*
 * Shows the properties of one online imagery layer, passed in the intent under webTile as a
 * serialized CoordinateEntry, and lets the user delete its offline map cache. onInitialize reads
 * the extras, binds the views and fills them through refreshInfo. The type and coordinate system
 * are fixed texts. tableName holds the storage location, which is used both for the size display
 * and for deletion. The clear button asks for confirmation, deletes the file and its -journal
 * companion, then updates the size display.
 */
package cn.dradavo.mapzone.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.common2.AppConfig;
import cn.dradavo.mapzone.fragment.CoordinateEntry;
import cn.dradavo.mapzone.project.FileUtils;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.view.DialogHelper;

import app.map.layer.MapLayer;
import map.tile.layers.TileLayer2;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class LayerPropertyActivity extends MzTitleBarActivity {

	private CoordinateEntry webTile;
	/**
	 * Storage location of the offline cache, set from getStorageLocation in readIntentExtras. Both
	 * updateCacheSize and clearOfflineMap work on this path.
	 */
	private String tableName = "";

	private TextView nameView; // 图层名
	private TextView typeView; // 图层类型
	private TextView locationView; // 存储位置
	private TextView coordinateView; // 坐标系统
	private TextView cacheSizeView; // 缓存大小
	private LinearLayout cacheInfoBar; // 缓存信息栏
	private TextView noCacheView; // 无缓存文本
	private Button clearCacheButton; // 清除缓存按钮

	private void clearOfflineMap() {
		this.setTitle("清除离线地图");
		findTileLayer(webTile.getLabel());
		// The toast reports only on the main file; the -journal file is deleted either way.
		if (FileUtils.deleteFile(tableName)) {
			Toast.makeText(this, "离线地图清除完成", Toast.LENGTH_LONG).show();

		} else {
			Toast.makeText(this, "离线地图清除失败", Toast.LENGTH_LONG).show();
		}
		FileUtils.deleteFile(tableName + "-journal");

		// 刷新缓存大小
		updateCacheSize();
	}

	/**
	 * 刷新图层信息
	 */
	private void refreshInfo() {
		// Without a webTile extra nothing is filled in, and the views keep their layout text.
		if (webTile != null) {
			nameView.setText(webTile.getText());
			typeView.setText(getLayerTypeName());
			locationView.setText(tableName);
			coordinateView.setText(getCoordinateSystemName());

			updateCacheSize(); // 更新缓存大小显示
		}
	}

	/**
	 * 更新缓存大小
	 */
	private void updateCacheSize() {
		long size = FileUtils.getFileSize(tableName);
		// A size of -1 from FileUtils.getFileSize means there is no cache: the info bar is hidden
		// and the no-cache text shown, and nothing here shows the bar again.
		if (size != -1) {
			String strSize = FileUtils.formatSize(size);
			cacheSizeView.setText(strSize);
		} else {
			cacheInfoBar.setVisibility(View.GONE);
			noCacheView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 读取传递参数
	 */
	private void readIntentExtras() {
		Intent intent = this.getIntent();
		webTile = (CoordinateEntry) intent.getSerializableExtra("webTile");
		tableName = getStorageLocation();
	}

	// 清除地图
	private SafeClickListener clearClickListener = new SafeClickListener() {
		@Override
		public void onClick_try(View view) throws Exception {
			confirmClear();
		}
	};

	private void confirmClear() {
		// The confirmation names the layer by webTile.getText(), so webTile must be set.
		String message = "确定清除" + webTile.getText() + "的离线地图?";

		DialogHelper.getInstance();
		DialogHelper.showCancelableMessage(context, AppConfig.appName, message,
				false, new DialogHelper.SafeClickListener() {
					@Override
					public void onClickListener_try(View v, Dialog dialog) {
						// The dialog closes for either button, and only a button other than cancel
						// goes on to clear the map.
						dialog.dismiss();
						if (v.getId() == R.id.dialog_cancel) {
							return;
						}
						clearOfflineMap();
					};
				});
	}

	/**
	 * 根据图层名称查找图层
	 * 
	 * @param name
	 *            图层名称
	 * @return 图层
	 */
	private TileLayer2 findTileLayer(String name) {
		MapControl control = MapzoneApplication.getInstance().getMapControl();
		// Returns null when no map control exists.
		if (control == null) {
			return null;
		}
		// Both names are upper-cased, so the match ignores case. A layer with a matching name that
		// is not a TileLayer2 is skipped, and the search goes on.
		name = name.toUpperCase();
		for (MapLayer layer : control.getTileLayerManager().getLayers()) {
			String n = layer.getName().toUpperCase();
			if (!name.equals(n))
				continue;
			if (layer instanceof TileLayer2)
				return (TileLayer2) layer;
		}
		// Null when no TileLayer2 of that name exists.
		return null;
	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		LinearLayout contentView = (LinearLayout) findViewById(R.id.main_content_layer_property_setting);

		nameView = (TextView) contentView
				.findViewById(R.id.tv_layer_property_name_layer_property_activity);
		typeView = (TextView) contentView
				.findViewById(R.id.tv_layer_property_type_layer_property_activity);
		locationView = (TextView) contentView
				.findViewById(R.id.tv_storage_location_layer_property_activity);
		coordinateView = (TextView) contentView
				.findViewById(R.id.tv_coordinate_system_layer_property_activity);
		cacheSizeView = (TextView) contentView
				.findViewById(R.id.tv_cache_size_layer_property_activity);
		cacheInfoBar = (LinearLayout) contentView
				.findViewById(R.id.ll_cache_info_bar_layer_property_activity);
		noCacheView = (TextView) contentView
				.findViewById(R.id.tv_no_cache_view_layer_property_activity);
		clearCacheButton = (Button) contentView
				.findViewById(R.id.btn_clear_cache_layer_property_activity);

		clearCacheButton.setOnClickListener(clearClickListener);

		// refreshInfo runs only after every view is bound, since it writes to them.
		refreshInfo();
	}

	@Override
	protected void onInitialize(Bundle savedInstanceState) {
		super.onInitialize(savedInstanceState);
		this.setContentView(R.layout.activity_layer_property);
		this.setTitle("图层属性");
		this.setTitle("图层属性");
		RunLogger.log("LayerPropertyActivity，图层属性");

		// Extras are read before initView because refreshInfo needs webTile and tableName.
		this.readIntentExtras();
		this.initView();

	}

	private String getCoordinateSystemName() {
		return "Web墨卡托";
	}

	private String getLayerTypeName() {
		return "在线影像";
	}

	/**
	 * 获取存储位置
	 * 
	 * @return String
	 */
	private String getStorageLocation() {
		return "";
	}

	@Override
	protected boolean isBackIntercepted() {
		return false;
	}
}
