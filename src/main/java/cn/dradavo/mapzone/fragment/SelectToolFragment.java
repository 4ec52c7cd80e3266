/*
 * Builds the bottom editing toolbar shown while map features are selected, enables or disables its
 * buttons according to the selection, and routes button and pop-up menu taps to map commands and
 * the host activity. buildToolEntries turns configuration flags into entries. setupToolbar turns
 * each entry into a ToolButton registered by its text in toolViews. updateSelection then
 * recomputes the toolEnabledStates array and pushes it onto those buttons. A ToolHandler from
 * ToolHandlerManager, when present, gets the first say both in computing enabled states and in
 * handling taps, while the "更多" button opens a PopupWindow whose grid of extra commands is rebuilt
 * from configuration and the current selection on each opening.
 */
package cn.dradavo.mapzone.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.adapter.DetailsMenusAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.DetailsMenusBean;
import cn.dradavo.mapzone.config.APPConfiguration.MainBottomEditingToolbar;
import cn.dradavo.mapzone.fragment.toolhandler.ToolHandler;
import cn.dradavo.mapzone.fragment.toolhandler.ToolHandlerManager;
import cn.dradavo.mapzone.project.MapCommandHelper;
import cn.dradavo.mapzone.project.MediaUtils;
import cn.dradavo.mapzone.wiget.ToolButton;
import com.draderio.core.data.table.CheckErrorRecord;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.task2.ItemClickListener;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.view.DialogHelper;
import app.geometry.GeoPoint;
import geo.mobile.map.sdk.core.data.geometry.GeometryType;
import app.map.layer.FeatureLayer;
import app.map.data.FeatureRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class SelectToolFragment extends BaseFragment {

	/**
	 * Text of the photo button and also the key under which that button is stored in toolViews and
	 * compared on click, so lookups only match while it equals the text the button was built with.
	 */
	public static String photoLabel = "拍照";
	/**
	 * Size of the list passed to the last updateSelection call, or 0 when that list was null.
	 */
	private int selectedCount = 0;
	/**
	 * Last selection handed to updateSelection, kept so setupToolbar can replay it once the
	 * buttons exist.
	 */
	private List<FeatureRecord> selectedLayers;
	private LinearLayout toolbarLayout;
	/**
	 * Count badge inside the "属性" button; it stays null when that button is not configured, and
	 * then no count is shown.
	 */
	private TextView selectedCountView;
	/**
	 * Popup from the most recent showMoreMenu call; a tap on any non-empty grid item dismisses it.
	 */
	private PopupWindow morePopupWindow;
	/**
	 * Buttons keyed by their text; while this map is empty, updateSelection and applyEnabledStates
	 * return before touching any button.
	 */
	private HashMap<String, ToolButton> toolViews = new HashMap();

	/**
	 * 启用状态：0分割、1修边、2合并、3拍照、4导航、5更多。
	 */
	private boolean[] toolEnabledStates;

	/**
	 * 待更新的启用状态：0修边、1分割、2拍照、3导航、4合并、5更多
	 */
	public boolean[] pendingEnabledStates = null;

	/**
	 * Called only from setupToolbar, after updateSelection, so states set from outside before the
	 * buttons existed override the computed ones.
	 */
	private void applyPendingStates() {
		if (pendingEnabledStates != null) {
			applyEnabledStates(pendingEnabledStates);
		}
	}

	/**
	 * Rebuilds toolEnabledStates from selectedLayers, starting from an all-false array on each
	 * call. Example: three selected records on read-only layers give editableCount 0, so only
	 * photo, navigation and more are enabled.
	 */
	private void updateEnabledStates() {
		toolEnabledStates = new boolean[6];

		// 获取工具处理器
		ToolHandler toolHandler = ToolHandlerManager.getInstance().getHandler();

		// 如果工具处理器已计算出启用状态，则直接用
		if (toolHandler != null && toolHandler.computeEnabledStates(selectedLayers, toolEnabledStates)) {
			// The handler has filled the array itself, so the built-in rules below are skipped.
			return;
		}

		if (selectedLayers == null || selectedLayers.size() < 1) {
			toolEnabledStates[0] = false;
			toolEnabledStates[1] = false;
			toolEnabledStates[2] = false;
			toolEnabledStates[3] = false;
			toolEnabledStates[4] = false;
			toolEnabledStates[5] = false;
			return;
		}

		// Only records whose layer reports itself editable are counted, and the branch below
		// depends on how many there are.
		int editableCount = 0;
		for (int i = 0; i < selectedLayers.size(); i++) {
			FeatureRecord r = selectedLayers.get(i);
			if (r.getLayer().isEditable()) {
				editableCount++;
			}
		}
		if (editableCount == 0) {

			toolEnabledStates[0] = false;
			toolEnabledStates[1] = false;
			toolEnabledStates[2] = false;
			toolEnabledStates[3] = true;
			toolEnabledStates[4] = true;
			toolEnabledStates[5] = true;

		} else if (editableCount == 1) {

			// Uses the first record in the list, which with a mix of layers need not be the
			// editable one.
			updateStatesForLayer(selectedLayers.get(0));
		} else {
			updateMergeState(selectedLayers);
		}
	}

	/**
	 * Opens the extra-tools popup below the anchor, centred on it horizontally; a tap while it is
	 * already showing does nothing. Sizes are 240 by 160 dp scaled by density: at density 2 the
	 * popup is 480 px wide, and with a 100 px anchor offsetX is -(480 - 100) / 2 = -190, shifting
	 * it left so both centres line up.
	 */
	private void showMoreMenu(View anchorView) {

		if (morePopupWindow != null && morePopupWindow.isShowing()) {
			return;
		}

		Context context = anchorView.getContext();

		float scale = context.getResources().getDisplayMetrics().density;
		// The menu view is rebuilt on every opening, so its items reflect the configuration and
		// selection at that moment.
		View contentView = createMenuView(context);
		int popupWidth = (int) (240 * scale);
		int popupHeight = (int) (160 * scale);
		int anchorWidth = anchorView.getWidth();
		int offsetX = -(popupWidth - anchorWidth) / 2; // 左偏移，居中对齐
		int offsetY = 0;

		// 创建 PopupWindow
		morePopupWindow = new PopupWindow(contentView, popupWidth, popupHeight, true);

		// 设置点击外部可关闭
		morePopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// With the transparent background set above, touches outside close the popup; the true
		// passed to the constructor also makes it focusable.
		morePopupWindow.setOutsideTouchable(true);
		morePopupWindow.setTouchable(true);

		// 显示弹出菜单
		morePopupWindow.showAsDropDown(anchorView, offsetX, offsetY);
	}

	// 删除当前选中要素
	private void deleteFeatures() {
		// Deletion is carried out by the host activity, which must be a BaseMainActivity.
		BaseMainActivity act = (BaseMainActivity) getActivity();
		act.deleteSelectedFeatures();
	}

	/**
	 * Shared by all built-in toolbar buttons, which it tells apart only by their text, so renaming
	 * a label needs the matching branch changed too.
	 */
	private SafeClickListener toolClickListener = new SafeClickListener() {
		@Override
		public void onClick_try(View v) throws Exception {
			String name = ((ToolButton) v).getText();
			final BaseMainActivity act = (BaseMainActivity) SelectToolFragment.this.getActivity();

			// 先让工具处理器决定是否自己处理
			ToolHandler toolHandler = ToolHandlerManager.getInstance().getHandler();
			// A handler returning true has consumed the tap, and none of the built-in branches
			// below run.
			if (toolHandler != null && toolHandler.handleToolClick(v, name)) {
				return;
			}

			// 属性
			if (name.equals("属性")) {
				setActionInfo("点击属性");

				MapCommandHelper.selectAndOpen(SelectToolFragment.this.getActivity());
			}
			// 修边
			else if (name.equals("修边")) {
				setActionInfo("点击修边");

				// Trim, split and merge each start a map mode and then remove the side panels.
				MapCommandHelper.startTrimMode();

				// 隐藏子界面
				act.removeSidebarFragments();
			}
			// 分割
			else if (name.equals("分割")) {
				setActionInfo("点击分割");
				MapCommandHelper.startSplitMode();

				act.removeSidebarFragments();
			}
			// 合并
			else if (name.equals("合并")) {
				setActionInfo("点击合并");
				MapCommandHelper.startMergeMode();

				act.removeSidebarFragments();
			} else if (name.equals(photoLabel)) {
				setActionInfo("点击" + photoLabel);
				String featureGuid = null;
				String layerName = null;
				// Takes the first record of the map's full record list from getRecords, not from
				// getSelectedRecords.
				FeatureRecord record = (FeatureRecord) MapzoneApplication.getInstance().getMapControl().getGeoMap().getRecords().get(0);
				CheckErrorRecord errorRecord = record == null ? null : record.getRecord();
				if(errorRecord != null){
					// The photo is linked by the "mzguid" field, falling back to the record id
					// when that field is empty; with no record, the guid, layer name and record
					// passed on all stay null.
					featureGuid = errorRecord.getValue("mzguid");
				}
				if(errorRecord != null && TextUtils.isEmpty(featureGuid)){
					featureGuid = errorRecord.getId();
				}
				if(record != null){
					FeatureLayer featureLayer = (FeatureLayer)record.getLayer();
					layerName = featureLayer.getSource().getName();
				}
				MediaUtils.takePhoto(SelectToolFragment.this.getActivity(), featureGuid, layerName, errorRecord);
			}
			// 导航
			else if (name.equals("导航")) {
				setActionInfo("点击导航");

				// Tracking starts only when a point is found for the selection; otherwise nothing
				// happens, and the side panels stay open.
				GeoPoint point = MapCommandHelper.locateSelected((Context) SelectToolFragment.this.getActivity());
				if (point != null) {
					MapCommandHelper.startTracking(point);

					act.removeSidebarFragments();
				}
			}
			// 更多
			else if (name.equals("更多")) {
				setActionInfo("主界面点击更多");
				showMoreMenu(v);
			}
		}
	};

	/**
	 * Builds the grid shown in the popup; each item is added only when its configuration flag is
	 * on, so the grid can end up empty. The first bean argument numbers items 1 to 9, but clicks
	 * are dispatched by menu name instead.
	 */
	private View createMenuView(Context context) {
		View contentView = LayoutInflater.from(context).inflate(R.layout.select_tool_view_layout, null, false);

		GridView menus = (GridView) contentView.findViewById(R.id.select_tools_view_gridview);

		List<DetailsMenusBean> data = new ArrayList<>();

		if (MainBottomEditingToolbar.isShowDelete) {
			// 删除
			data.add(new DetailsMenusBean(9, "删除", R.drawable.ic_my_clear_normal));
		}
		// 拷贝属性
		if (MainBottomEditingToolbar.isShowCopyValue) {
			data.add(new DetailsMenusBean(1, "属性复制", R.drawable.ic_tool_copy_value_normal));
		}

		// 粘贴属性
		if (MainBottomEditingToolbar.isShowPasteValue) {
			data.add(new DetailsMenusBean(2, "属性粘贴", R.drawable.ic_tool_paste_value_normal));
		}

		// 复制到
		if (MainBottomEditingToolbar.isShowCopyGeometry) {
			data.add(new DetailsMenusBean(3, "复制到", R.drawable.ic_tool_copy_geometry_normal));
		}

		// 选择要素分割
		if (MainBottomEditingToolbar.isShowSelectSplit) {
			// Reads the first selected record, so it needs at least one selection; point and
			// multipoint layers get no split item.
			List<FeatureRecord> featureRecords = MapzoneApplication.getInstance().getGeoMap().getSelectedRecords();
			FeatureRecord selectFeatureRecord = featureRecords.get(0);
			GeometryType geometryType = ((FeatureLayer) selectFeatureRecord.getLayer()).getGeometryType();
			if (!GeometryType.GeometryTypePoint.equals(geometryType) && !GeometryType.GeometryTypeMultiPoint.equals(geometryType)) {
				data.add(new DetailsMenusBean(4, "选择要素分割", R.drawable.ic_tool_select_split_normal));
			}
		}

		// 节点列表
		if (MainBottomEditingToolbar.isShowNodeList) {
			data.add(new DetailsMenusBean(5, "节点列表", R.drawable.ic_tool_node_list_normal));
		}
		// 叠加分析
		if (MainBottomEditingToolbar.isShowOverlayAnalysis) {
			data.add(new DetailsMenusBean(6, "叠加分析", R.drawable.ic_tool_overlay_analysis));
		}

		// 选择要素创建
		if (MainBottomEditingToolbar.isShowCreateBySelect) {
			data.add(new DetailsMenusBean(7, "选择要素创建", R.drawable.ic_tool_copy_geometry_normal));
		}
		if (MainBottomEditingToolbar.isShowBufferArea) {
			List<FeatureRecord> featureRecords = MapzoneApplication.getInstance().getMapControl().getGeoMap().getSelectedRecords();
			// The buffer item is offered only when exactly one record is selected.
			if (featureRecords != null && featureRecords.size() == 1) {
				data.add(new DetailsMenusBean(8, "生成缓冲区", R.drawable.ic_tool_copy_geometry_normal));
			}
		}

		DetailsMenusAdapter adapter = new DetailsMenusAdapter(context, data);
		menus.setAdapter(adapter);
		menus.setOnItemClickListener(new ItemClickListener() {
			@Override
			public void onItemClick_try(AdapterView<?> adapterView, View view, int position, long id) {

				DetailsMenusBean bean = (DetailsMenusBean) adapterView.getAdapter().getItem(position);

				// Empty cells return before the popup is dismissed, leaving it open.
				if (bean.isEmpty()) {
					return;
				}

				// The context is the anchor view's context from showMoreMenu, cast to the host
				// activity.
				BaseMainActivity act = (BaseMainActivity) context;
				switch (bean.getMenuName()) {
				case "删除":
					deleteFeatures();
					break;

				case "属性复制":
					setActionInfo("属性复制");

					act.copyAttributes();
					act.clearEditState();
					break;
				case "属性粘贴":
					setActionInfo("属性粘贴");

					act.pasteAttributes();
					break;
				case "复制到":
					setActionInfo("复制到");

					// Copy needs a selection; without one, a message titled with the current
					// project name is shown and no mode starts.
					if (hasSelection(act.getMapControl())) {
						MapCommandHelper.startCopyMode();
						act.clearEditState();
						act.removeSidebarForm();

					} else {
						String title = AppSettings.getInstance().getCurrentProject();
						DialogHelper.getInstance();
						DialogHelper.showSimpleMessage(context, title, "请先选一个要素。");
					}

					break;
				case "选择要素分割":
					setActionInfo("选择要素分割");

					MapCommandHelper.startSegmentMode();
					act.removeSidebarForm();

					break;

				case "节点列表":
					setActionInfo("节点列表");

					act.showSidebarAttributeForm();
					break;
				case "叠加分析":
					setActionInfo("叠加分析");
					act.showOverlayAnalysis();
					break;
				case "选择要素创建":
					setActionInfo("选择要素创建");

					// Same selection check as for copying, with the same message when nothing is
					// selected.
					if (hasSelection(act.getMapControl())) {
						MapCommandHelper.startCreationMode();
						act.clearEditState();
						act.removeSidebarForm();
					} else {
						String title = AppSettings.getInstance().getCurrentProject();
						DialogHelper.getInstance();
						DialogHelper.showSimpleMessage(context, title, "请先选一个要素。");
					}

					break;
				case "生成缓冲区":
					setActionInfo("生成缓冲区");
					MapCommandHelper.startBufferMode();
					act.clearEditState();
					act.removeSidebarForm();
					break;
				default:
					break;
				}
				// Every non-empty item, including names matching no case, closes the popup.
				morePopupWindow.dismiss();
			}
		});
		return contentView;
	}

	/**
	 * True only for a non-null list holding at least one record.
	 */
	private boolean hasSelection(MapControl mapControl) {
		List<FeatureRecord> records = mapControl.getGeoMap().getSelectedRecords();
		return records != null && records.size() > 0;
	}

	/**
	 * One toolbar button's description: text, icon, click listener, view id and, for extra
	 * entries, insertion position and enabled flag.
	 */
	public static class SelectToolEntry {
		private int order;

		public int getIconRes() {
			return iconRes;
		}

		public View.OnClickListener getClickListener() {
			return clickListener;
		}

		public int getOrder() {
			return order;
		}

		private String name;
		private int id;
		private int iconRes;
		private View.OnClickListener clickListener;

		/**
		 * Read when extra buttons are enabled or disabled; it starts as false.
		 */
		private boolean enabled;

		public String getName2() {
			return name;
		}

		/**
		 * Entries made this way get view id -1.
		 */
		public SelectToolEntry(String name, int iconRes, View.OnClickListener clickListener) {
			this(-1, name, iconRes, clickListener);
		}

		public SelectToolEntry(int id, String name, int iconRes, View.OnClickListener clickListener) {
			this.name = name;
			this.id = id;
			this.iconRes = iconRes;
			this.clickListener = clickListener;
		}

		public int getId() {
			return id;
		}
	}

	/**
	 * Extra buttons merged into the toolbar by buildToolEntries and updated after the built-in
	 * ones in updateSelection and applyEnabledStates.
	 */
	private List<SelectToolEntry> extraEntries = new ArrayList<>();

	/**
	 * Inflates the toolbar and, in landscape, sizes its root to fit the buttons at 60 by 50 dp
	 * each. At density 1.5 a button is dpToPx(60) = 90 px wide, so seven entries give a 630 by 75
	 * px root.
	 */
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_select_tools, container, false);

		// 横屏时：动态重置根 View 宽度
		List<SelectToolEntry> entries = buildToolEntries();
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// 计算每个按钮宽度 60dp * 数量
			int buttonWidthDp = 60;
			int buttonHeightDp = 50;
			int parentWidthPx = dpToPx(buttonWidthDp) * entries.size();
			int parentHeightPx = dpToPx(buttonHeightDp);

			// 创建合适的 LayoutParams（FrameLayout 为常见父布局）
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(parentWidthPx, parentHeightPx);
			view.setLayoutParams(lp);
		}

		setupToolbar(view, entries);
		RunLogger.log("SelectToolFragment，底部属性工具栏");
		return view;
	}

	public ToolButton getToolView(String name) {
		return toolViews.get(name);
	}

	/**
	 * Emptying toolViews makes getToolView return null and both state updaters return early until
	 * setupToolbar fills the map again.
	 */
	@Override
	public void onStartBody() throws Exception {
		super.onStartBody();
		toolViews.clear();
	}

	/**
	 * Builds entries in a fixed order from configuration flags, then inserts each extra entry at
	 * its order index. The index must be below the current size: with five built-in entries, order
	 * 2 lands third and pushes the rest right, while order 5 or more drops the entry.
	 */
	public List<SelectToolEntry> buildToolEntries() {
		List<SelectToolEntry> entries = new ArrayList<>();

		if (MainBottomEditingToolbar.isShowProperty) {
			entries.add(new SelectToolEntry("属性", R.drawable.ic_select_detail, toolClickListener));
		}

		if (MainBottomEditingToolbar.isShowDeburring) {
			entries.add(new SelectToolEntry("修边", R.drawable.ic_sketch_reshape, toolClickListener));
		}

		if (MainBottomEditingToolbar.isShowSegmentation) {
			entries.add(new SelectToolEntry("分割", R.drawable.ic_sketch_split, toolClickListener));
		}

		if (MainBottomEditingToolbar.isShowMerge) {
			entries.add(new SelectToolEntry("合并", R.drawable.ic_sketch_merge, toolClickListener));
		}

		if (MainBottomEditingToolbar.isShowPhoto) {
			entries.add(new SelectToolEntry(photoLabel, R.drawable.ic_picture_pressed, toolClickListener));
		}

		if (MainBottomEditingToolbar.isShowNavigation) {
			entries.add(new SelectToolEntry("导航", R.drawable.ic_nav_pressed, toolClickListener));
		}

		if (MainBottomEditingToolbar.isShowMoreTools) {
			entries.add(new SelectToolEntry("更多", R.drawable.ic_tool_more_pressed, toolClickListener));
		}

		// 接口的方式插入
		for (SelectToolEntry extraTool : extraEntries) {
			if (entries.size() > extraTool.getOrder()) {
				entries.add(extraTool.getOrder(), extraTool);
			}
		}

		return entries;
	}

	/**
	 * 设置 Toolbar：
	 * <p>
	 * 属性按钮的 tv_select_count_select_toolbar 显示选中要素的数量
	 */
	private void setupToolbar(View view, List<SelectToolEntry> entries) {
		// Clearing first keeps toolViews limited to the buttons added in this pass.
		toolViews.clear();
		toolbarLayout = view.findViewById(R.id.ll_select_tools_bar);

		// One params object is shared by all buttons: zero width with weight 1 splits the bar
		// equally, and the top margin of 5 is in pixels.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
		params.topMargin = 5;
		params.weight = 1;

		for (SelectToolEntry entry : entries) {
			View toolView = createToolView(entry);
			toolbarLayout.addView(toolView, params);
		}

		// Replays any selection stored before the buttons existed, then lets pending states
		// override it.
		updateSelection(selectedLayers);
		applyPendingStates();
	}

	/**
	 * Creates one ToolButton per entry; only the "属性" button uses the layout with the count badge.
	 * The entry is kept as the view's tag, and the button is registered by its text, so a
	 * duplicate name replaces the earlier button in toolViews.
	 */
	private View createToolView(SelectToolEntry entry) {
		View view;
		String name = entry.getName2();

		if (name.equals("属性")) {
			view = new cn.dradavo.mapzone.wiget.ToolButton(getActivity(), R.layout.view_image_text_layout_attr);
			selectedCountView = view.findViewById(R.id.tv_select_count_select_toolbar);
		} else {
			view = new cn.dradavo.mapzone.wiget.ToolButton(getActivity(), null);
		}

		((cn.dradavo.mapzone.wiget.ToolButton) view).setContent(name, entry.getIconRes());
		view.setOnClickListener(entry.getClickListener());
		view.setId(entry.getId());
		view.setTag(entry);
		toolViews.put(name, (cn.dradavo.mapzone.wiget.ToolButton) view);
		return view;
	}

	/**
	 * Stores the selection even before any buttons exist, so setupToolbar can apply it later. With
	 * a null or empty selection, the states are recomputed but the buttons and the count badge
	 * keep their previous values.
	 */
	public void updateSelection(List<FeatureRecord> records) {
		selectedCount = records == null ? 0 : records.size();
		this.selectedLayers = records;

		if (toolViews == null || toolViews.isEmpty()) {
			return;
		}

		updateEnabledStates();

		if (selectedCount == 0) {
			return;
		}

		if (selectedCountView != null) {
			selectedCountView.setText(String.valueOf(selectedCount));
		}

		// Each button is looked up only when its flag is on, because a hidden button is absent
		// from toolViews and getToolView would return null.
		if (MainBottomEditingToolbar.isShowDeburring) {
			getToolView("修边").setEnabled(toolEnabledStates[1]);
		}
		if (MainBottomEditingToolbar.isShowSegmentation) {
			getToolView("分割").setEnabled(toolEnabledStates[0]);
		}
		if (MainBottomEditingToolbar.isShowPhoto) {
			getToolView(photoLabel).setEnabled(toolEnabledStates[3]);
		}
		if (MainBottomEditingToolbar.isShowNavigation) {
			getToolView("导航").setEnabled(toolEnabledStates[4]);
		}
		if (MainBottomEditingToolbar.isShowMerge) {
			getToolView("合并").setEnabled(toolEnabledStates[2]);
		}

		if (MainBottomEditingToolbar.isShowMoreTools) {
			getToolView("更多").setEnabled(toolEnabledStates[5]);
		}

		// 最后处理扩展按钮
		ToolHandler toolHandler = ToolHandlerManager.getInstance().getHandler();

		// With a handler, each extra entry is first passed to it along with the new records;
		// without one, the entry's stored flag is applied as it is.
		if (toolHandler != null) {
			for (SelectToolEntry entry : extraEntries) {
				toolHandler.updateToolState(records, entry.getName2(), entry);
				getToolView(entry.getName2()).setEnabled(entry.enabled);
			}
		} else {
			for (SelectToolEntry entry : extraEntries) {
				getToolView(entry.getName2()).setEnabled(entry.enabled);
			}
		}
	}

	/**
	 * Applies an externally computed array in the index order documented on pendingEnabledStates,
	 * not in the order of toolEnabledStates. It needs six elements and does nothing for null or
	 * before the buttons exist.
	 */
	public void applyEnabledStates(boolean[] states) {
		if (toolViews == null || toolViews.isEmpty()) {
			return;
		}
		if (states == null) {
			return;
		}

		if (MainBottomEditingToolbar.isShowDeburring) {
			getToolView("修边").setEnabled(states[0]);
		}
		if (MainBottomEditingToolbar.isShowSegmentation) {
			getToolView("分割").setEnabled(states[1]);
		}
		if (MainBottomEditingToolbar.isShowPhoto) {
			getToolView(photoLabel).setEnabled(states[2]);
		}
		if (MainBottomEditingToolbar.isShowNavigation) {
			getToolView("导航").setEnabled(states[3]);
		}
		if (MainBottomEditingToolbar.isShowMerge) {
			getToolView("合并").setEnabled(states[4]);
		}

		if (MainBottomEditingToolbar.isShowMoreTools) {
			getToolView("更多").setEnabled(states[5]);

		}
		// Extra buttons take their entry's own enabled flag, not a value from states.
		for (SelectToolEntry entry : extraEntries) {
			getToolView(entry.getName2()).setEnabled(entry.enabled);
		}

	}

	/**
	 * Rules for one editable selection: photo, navigation and more on, merge off. A polygon or
	 * other type enables split and trim, a line enables only split, and a point enables neither.
	 * When the layer is not a FeatureLayer, split and trim keep the false the array was created
	 * with.
	 */
	private void updateStatesForLayer(FeatureRecord record) {
		toolEnabledStates[3] = true;
		toolEnabledStates[4] = true;
		toolEnabledStates[5] = true;
		toolEnabledStates[2] = false;// 默认合并按钮不能使用

		if (record.getLayer() instanceof FeatureLayer) {
			FeatureLayer layer = (FeatureLayer) record.getLayer();
			GeometryType type = layer.getGeometryType();

			// 对于面、线和点类型，分别设定不同的启用状态
			switch (type) {
			case GeometryTypeMultiPoint:
			case GeometryTypePoint:
				toolEnabledStates[0] = false;
				toolEnabledStates[1] = false;
				break;
			case GeometryTypeMultiPolyline:
			case GeometryTypePolyline:
				toolEnabledStates[0] = true;
				toolEnabledStates[1] = false;
				break;
			default:
				toolEnabledStates[1] = true;
				toolEnabledStates[0] = true;
				break;
			}
		}
	}

	/**
	 * Rules for several editable selections: every built-in tool except merge is off. Merge needs
	 * at least two records on non-point FeatureLayers, counted over the whole list. Two polygons
	 * and a point give count 2, so merge is on, while one line and two points give 1, so it stays
	 * off.
	 */
	private void updateMergeState(List<FeatureRecord> records) {

		toolEnabledStates[0] = false;
		toolEnabledStates[1] = false;
		toolEnabledStates[3] = false;
		toolEnabledStates[4] = false;
		toolEnabledStates[5] = false;

		int count = 0;
		for (int i = 0; i < records.size(); i++) {
			FeatureRecord r = records.get(i);
			if (r.getLayer() instanceof FeatureLayer) {
				FeatureLayer layer = (FeatureLayer) r.getLayer();
				GeometryType type = layer.getGeometryType();
				if (type != GeometryType.GeometryTypePoint && type != GeometryType.GeometryTypeMultiPoint) {
					count++;
				}
			}
		}
		toolEnabledStates[2] = count > 1;
	}

	// dp 转 px 工具方法
	private int dpToPx(float dp) {
		// Rounds half away from zero before truncating: 60 dp at density 1.5 is 90 + 0.5, giving
		// 90 px, and -3 dp is -4.5 - 0.5, giving -5.
		return (int) (dp * getContext().getResources().getDisplayMetrics().density + (dp >= 0 ? 0.5f : -0.5f));
	}

}
