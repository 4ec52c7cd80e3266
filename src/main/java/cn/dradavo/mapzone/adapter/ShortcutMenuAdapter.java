/*
 * Supplies the buttons of the shortcut layer menu and runs the command named by a button's label
 * when it is tapped. The item list comes from extraOptions: the configured bottom menus, each
 * matched to an icon through the parallel shortcutNames and iconIds lists, followed by any user
 * extras from APPConfiguration. Each tap reads the button text and dispatches on it inside a
 * StartupTask. Commands not handled here are forwarded to the configured extras. The GNSS button
 * swaps its label between correcting and clearing, so its text always names the next action.
 */
package cn.dradavo.mapzone.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.ShortcutToolBoxBean;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.config.ExtraOptions;
import cn.dradavo.mapzone.fragment.LayerManagerFragment;
import cn.dradavo.mapzone.project.MediaUtils;
import cn.dradavo.mapzone.view.ShortcutLayerMenu;
import cn.dradavo.mapzone.wiget.TextIconFilterColorButton;
import cn.dradavo.mapzone.wiget.ToolbarItem;
import com.draderio.common.data.project.ProjectManager;
import com.draderio.common.util.ScreenUtils;
import com.calvira.dradavo.error.StartupTask;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.view.DialogHelper;
import gis.core.engine.base.api.map.document.MapDocumentManager;

import java.util.ArrayList;
import java.util.List;

public class ShortcutMenuAdapter extends BaseAdapter {
	private Context context;// 上下文对象
	private LayoutInflater inflater;// 布局填充器

	private List<ToolbarItem> menuItems;
	private ArrayList<Integer> iconIds;
	private ArrayList<String> shortcutNames;

	private ShortcutLayerMenu menuCallback;

	/**
	 * init and doOption share the name strings, so a label change on a button changes which case
	 * its next tap runs.
	 */
	private ExtraOptions extraOptions = new ExtraOptions() {
		@Override
		public void init() {
			// 初始化固定快捷按钮
			loadMenuNames();
			// A null bottomMenus list yields no fixed buttons, though user extras are still added.
			int menuSize = APPConfiguration.ShortCutLayer.bottomMenus == null ? 0
					: APPConfiguration.ShortCutLayer.bottomMenus.size();
			for (int i = 0; i < menuSize; i++) {
				String menuName = APPConfiguration.ShortCutLayer.bottomMenus.get(i);
				if (menuName.equals("GNSS修正")) {
					String gnssName = "GNSS修正";
					gnssName = MediaUtils.isGnssCorrected() ? "清除修正" : gnssName;
					// The icon is found by the name's index in shortcutNames, so every configured
					// name must be one of the four listed there; indexOf gives -1 otherwise and
					// iconIds.get(-1) throws.
					addExtraOption(new ShortcutToolBoxBean(iconIds.get(shortcutNames.indexOf(menuName)), gnssName, 0));

				} else {
					addExtraOption(new ShortcutToolBoxBean(iconIds.get(shortcutNames.indexOf(menuName)), menuName, 0));

				}
			}
			// 添加用户自定义按钮
			ExtraOptions ext = APPConfiguration.ShortCutLayer.shortcutLayerExtraOptions;
			if (ext != null) {
				addExtraOptions(ext.getExtraOptions());
			}
		}

		@Override
		public void doOption(final Context optionContext, final String option, final View view) {
			// Each command runs as a StartupTask labelled with the option name.
			new StartupTask(optionContext) {
				@Override
				public void run_try(Context taskContext) throws Exception {
					setActionInfo("执行" + option);// 执行注册按钮
					switch (option) {
					case "地图配准":// 地图配准
						MediaUtils.registerMap(ShortcutMenuAdapter.this.context);
						menuCallback.dismiss();
						break;
					case "高级管理":// 高级管理
						menuCallback.openLayerManager();
						break;
					case "GNSS修正":
						// The label changes only when the correction succeeds, so a failed attempt
						// leaves the button offering the same action.
						if (MediaUtils.applyGnssCorrection(ShortcutMenuAdapter.this.context)) {
							TextView optionLabel = (TextView) view;
							optionLabel.setText("清除修正");
						}
						break;
					case "清除修正":
						if (MediaUtils.clearGnssCorrection(ShortcutMenuAdapter.this.context)) {
							TextView optionLabel = (TextView) view;
							optionLabel.setText("GNSS修正");
						}
						break;
					case "一键透明":
						// With no open project, only a message is shown and the transparency state
						// is left alone.
						if (ProjectManager.getInstance().hasOpenedProject()) {
							TextIconFilterColorButton toolBarButton = (TextIconFilterColorButton) view;
							boolean selected = MediaUtils.toggleMapTransparent(ShortcutMenuAdapter.this.context);
							toolBarButton.setSelectState(selected);
						} else {
							DialogHelper.getInstance().showSimpleMessage(taskContext,
									taskContext.getResources().getString(R.string.app_name), "当前没有打开工程");
						}
						break;
					case "影像下载":
						if (MediaUtils.downloadImagery(ShortcutMenuAdapter.this.context)) {
							menuCallback.dismiss();
						}
						break;
					case "创建图层":// 创建图层
						MediaUtils.createLayer(ShortcutMenuAdapter.this.context);
						break;
					case "工程属性":// 工程属性
						menuCallback.openMapProperty();
						break;
					case "数据备份":// 数据备份
						MediaUtils.backupData((Activity) ShortcutMenuAdapter.this.context);
						break;
					case "保存文档":// 保存文档
						// The map state is saved only when at least one layer item exists;
						// otherwise a short notice is shown.
						if (LayerManagerFragment.buildLayerItems().size() != 0) {
							MapDocumentManager.getInstance(ShortcutMenuAdapter.this.context)
									.saveMapState(MapzoneApplication.getInstance().getMapControl());
							Toast.makeText(ShortcutMenuAdapter.this.context, "地图状态已经保存到地图文档", Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(ShortcutMenuAdapter.this.context, "没有加载地图", Toast.LENGTH_SHORT).show();
						}
						break;
					default:
						// 调用外部借口
						ExtraOptions shortcutLayerExtraOptions = APPConfiguration.ShortCutLayer.shortcutLayerExtraOptions;
						// Names not matched above go to the user extras, and nothing happens when
						// none are configured.
						if (shortcutLayerExtraOptions != null) {
							shortcutLayerExtraOptions.doOption(taskContext, option, view);
						}
						break;
					}
				}
			};
		}
	};
	private int itemHeight;
	private int itemTextSize;
	/**
	 * Every button shares this listener; the tapped view must be a TextView whose current text is
	 * the command name.
	 */
	private SafeClickListener clickListener = new SafeClickListener() {
		@Override
		public void onClick_try(View v) throws Exception {
			String name = ((TextView) v).getText().toString();
			extraOptions.doOption(context, name, v);
		}
	};

	public ShortcutMenuAdapter(Context con, ShortcutLayerMenu menu) {
		context = con;
		inflater = LayoutInflater.from(context);
		int pressColor = context.getResources().getColor(R.color.text_color_gray);
		menuCallback = menu;

		// The text size is read in pixels and later applied with COMPLEX_UNIT_PX, so it is not
		// scaled a second time.
		itemTextSize = context.getResources().getDimensionPixelSize(R.dimen.text_size_small);
		menuItems = extraOptions.getExtraOptions();
		if (context instanceof Activity) {
			// Rows are 1.2 unit heights tall; e.g. a unit height of 100 px gives 120 px. Outside
			// an Activity they fill the parent instead.
			this.itemHeight = (int) (ScreenUtils.getUnitHeight((Activity) context) * 1.2);
		} else {
			itemHeight = ViewGroup.LayoutParams.MATCH_PARENT;
		}
	}

	/**
	 * The two lists are parallel: the icon at index i belongs to the name at index i, so both must
	 * change together.
	 */
	private void loadMenuNames() {
		shortcutNames = new ArrayList<>();
		shortcutNames.add("一键透明");
		shortcutNames.add("GNSS修正");
		shortcutNames.add("影像下载");
		shortcutNames.add("地图配准");

		iconIds = new ArrayList<>();
		iconIds.add(R.drawable.ic_shortcut_transparent_pressed);
		iconIds.add(R.drawable.ic_shortcut_autofix_pressed);
		iconIds.add(R.drawable.ic_shortcut_downloadmap_pressed);
		iconIds.add(R.drawable.ic_parameter_pressed);
	}

	/** 设置按钮的图标、文字及选中状态 */
	private void draw1_4(TextIconFilterColorButton toolBarButton, ToolbarItem item) {
		// Items that are not ShortcutToolBoxBean are drawn with mode 0.
		toolBarButton.setData(true, item instanceof ShortcutToolBoxBean ? ((ShortcutToolBoxBean) item).getMode() : 0,
				item.getImg(), item.getName());

		if (item.getName().equals("一键透明")) {
			boolean isShowMapTransparent = com.calvira.dradavo.common.AppSettings.getInstance().isMapTransparent();
			toolBarButton.setSelectState(isShowMapTransparent);
		}
		// The GNSS label is recomputed from the current correction state on every bind, so
		// recycled rows show the right action.
		if (item.getName().equals("GNSS修正") || item.getName().equals("清除修正")) {
			String gnssName = "GNSS修正";
			gnssName = MediaUtils.isGnssCorrected() ? "清除修正" : gnssName;
			toolBarButton.setText(gnssName);
		}

	}

	@Override
	public int getCount() {
		return menuItems == null ? 0 : menuItems.size();
	}

	@Override
	public ToolbarItem getItem(int position) {
		return menuItems == null ? null : menuItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0, so positions are the only way to tell items apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup container) {
		TextIconFilterColorButton menuItem;
		if (convertView == null) {
			// The view is inflated without a parent, so list layout params are set on it by hand
			// below.
			menuItem = (TextIconFilterColorButton) inflater.inflate(R.layout.shorcut_secondaryfunction_item, null);
			menuItem.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemTextSize);
			// Size and text size are set only when the view is
			// first inflated.
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
			menuItem.setLayoutParams(params);
		} else {
			menuItem = (TextIconFilterColorButton) convertView;
		}
		ToolbarItem item = getItem(position);
		draw1_4(menuItem, item);
		// The listener is set on each bind, including recycled views; it acts on the label and not
		// on the position.
		menuItem.setOnClickListener(this.clickListener);
		return menuItem;
	}

}
