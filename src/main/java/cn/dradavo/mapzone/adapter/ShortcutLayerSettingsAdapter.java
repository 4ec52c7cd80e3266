/*
 * Backs a draggable list of vector layers in a shortcut panel. Each row shows a layer snapshot's
 * name, geometry icon and four toggle buttons. A shared click listener flips one snapshot flag,
 * copies it onto the map's feature layer of the same name and refreshes the map. Snapshots come in
 * through setLayerList and are shared by reference with the status panel, which is re-initialised
 * after each change. Toggles recorded in toggledLayers and reorders flagged by dataChanged
 * together drive hasPendingChanges. Dragging a row moves both the snapshot and the matching map
 * layer, then pushes every snapshot's flags back to the map.
 */
package cn.dradavo.mapzone.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.StatusLayerSetting;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.layer.LayerStatusManager;
import cn.dradavo.mapzone.project.PopupUtils;
import cn.dradavo.mapzone.wiget.DragSortListener;
import cn.dradavo.mapzone.wiget.LayerSnapshot;

import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.TableInfo;
import com.draderio.core.settings.CheckSettings;
import com.calvira.dradavo.error.StartupTask;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.view.DialogHelper;

import app.map.layer.FeatureLayer;
import app.map.layer.MapLayer;
import app.core.GeoMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * 快捷图层设置中矢量图层列表adapter
 */
public class ShortcutLayerSettingsAdapter extends BaseAdapter
    implements DragSortListener {
    private Context context;
    /**
     * Holder of the row being bound. getView sets it before initViews and bindItemView, which both
     * write through it, so those two must only run from inside getView.
     */
    private ViewHolder holder;
    //所有矢量图层列表
    private ArrayList<LayerSnapshot> layerList = new ArrayList<LayerSnapshot>();
    /**
     * Map layers as last read in getView; the click listener uses only its size, as a bounds
     * check.
     */
    private List<MapLayer> layerInfos;
    /**
     * 数据是否有变化
     */
    private boolean dataChanged;

    /**
     * Shared by all four buttons of every row: the button's view id picks which flag flips, and
     * its tag, set in bindItemView, gives the row position.
     */
    private SafeClickListener clickListener = new SafeClickListener() {
        // 记录已经点过了哪几个矢量图层
        private SparseBooleanArray clickedPositions = new SparseBooleanArray();

        @Override
        public void onClick_try(View v) throws Exception {
            int id = v.getId();
            // The tag is the Integer that bindItemView set; rows that stop early get no listener,
            // so this cast only sees buttons bound with a position.
            int position = (Integer) (v.getTag());

            // A position past the end of layerList means the list shrank after the row was bound;
            // a toast asks the user to reopen the panel instead of indexing out of range.
            if (position > layerList.size() - 1) {
                Toast.makeText(context, "获取图层信息出现问题,建议关闭侧栏重新打开!", Toast.LENGTH_LONG)
                    .show();
                return;
            }

            LayerSnapshot snapshot = layerList
                .get(position);
            // Rows whose snapshot reports isNearScale ignore every click.
            if (snapshot.isNearScale()) {
                return;
            }

            GeoMap geoMap = MapzoneApplication.getInstance().getMapControl().getGeoMap();

            // layerInfos is reloaded from the map in every getView, so its size is checked apart
            // from layerList. The map layer itself is looked up by the row's layer name.
            if (position > layerInfos.size() - 1) {
                Toast.makeText(context, "获取图层信息出现问题,建议关闭侧栏重新打开!", Toast.LENGTH_LONG)
                    .show();
                return;
            }

            FeatureLayer layerInfo = geoMap.getLayer(snapshot.getLayerName());

            // 图层状态被锁定时不切换，只刷新状态视图
            if (LayerStatusManager.getInstance().isStatusLocked(snapshot.getLayerName(), context)) {
                // Only the status view is refreshed here; nothing is recorded in toggledLayers and
                // the map is not refreshed.
                if (statusSetting != null) {
                    statusSetting.initViewStatus();
                }
                return;
            }

            // Codes the button: 1 selectable, 2 visible, 3 editing, 4 label scale. If the id
            // matches none, 0 stays and the key is still recorded.
            int layerMethod = 0;
            // The show button toggles the selectable flag and the select button below toggles
            // visibility. Each branch writes the snapshot first and then copies the new value to
            // the map layer, so the two agree.
            if (id == R.id.layer_show_shortcut_layer_setting) {
                layerMethod = 1;
                snapshot.setSelectable(
                    !snapshot.isSelectable());
                layerInfo.setSelectable(snapshot.isSelectable());
                //设置为不可选时清空当前的选择集
                if (!snapshot.isSelectable()) {
                    geoMap.clearSelection();
                }

            } else if (id == R.id.layer_select_shortcut_layer_setting) {
                layerMethod = 2;
                snapshot.setVisible(!snapshot.isVisible());
                layerInfo.setVisible(snapshot.isVisible());
                //图层变为不可见时清空当前的选择集
                if (!snapshot.isVisible()) {
                    geoMap.clearSelection();

                }
            } else if (id == R.id.layer_edit_shortcut_layer_setting) {
                // 安全级别为1或2（属性或图形被锁定）时不允许修改编辑状态
                String tag = snapshot.getTag();
                // Security level 1 or 2 blocks the edit toggle before layerMethod is set, so a
                // blocked click records nothing and leaves the map unchanged.
                TableInfo tbInfo = ConfigManager.getInstance().getTable(tag);
                String sLev = tbInfo.getSecurityConfig().getSecurityLevel();
                if (sLev.equals("1") || sLev.equals("2")) {
                    // Any dialog already showing is closed first, so only the message is on
                    // screen.
                    DialogHelper.dismissCurrent();
                    DialogHelper.showMessage(context, "属性或者图形被锁定,无法修改编辑状态,若需要修改请到高级配置中修改图层状态。");
                    return;
                }

                layerMethod = 3;
                snapshot.setEditing(
                    !snapshot.isEditing());
                layerInfo.setEditing(snapshot.isEditing());

            } else if (id == R.id.layer_labelling_shortcut_layer_setting) {
                layerMethod = 4;
                snapshot.setInScale(
                    !snapshot.isInScale());
                layerInfo.setInScale(snapshot.isInScale());
            }
            // Key joins row and button, e.g. row 2 with the visibility button gives "2-2".
            // toggleLayerSelected adds it after an odd number of clicks and removes it after an
            // even one, so a flag flipped back no longer counts as a pending change.
            String listPosition = position + "-" + layerMethod;
            toggleLayerSelected(listPosition);

            notifyDataSetChanged();
            // clickedPositions lives in this listener, so each row position gets at most one
            // forceRefresh. A position is only marked once a click leaves its layer visible; until
            // then, and on every later click, the plain refresh is used.
            if (!clickedPositions.get(position) && snapshot.isVisible()) {
                // 首次点击可见图层时立即刷新
                MapzoneApplication.getInstance().getMapControl().getGeoMap().forceRefresh();
                clickedPositions.put(position, true);
            } else {
                MapzoneApplication.getInstance().getMapControl().getGeoMap().refresh();
            }

            // The status panel holds the same snapshots, so it is re-initialised to show the new
            // flag.
            if (statusSetting != null) {
                statusSetting.initViewStatus();
            }
        }

    };
    /**
     * 状态图层设置
     */
    private StatusLayerSetting statusSetting;

    /**
     * 记录矢量图层中被改动状态的图层
     */
    private Map<String, Integer> toggledLayers;

    /**
     * Starts with an empty snapshot list and no status panel; setLayerList supplies the rows and
     * setStatusLayerSetting links the panel.
     */
    public ShortcutLayerSettingsAdapter(Context context) {
        this.context = context;
        toggledLayers = new HashMap<>();
        RunLogger.log("KjtcLayerSettingsAdapter，加载快捷图层中矢量图层");
    }

    @Override
    public int getCount() {
        return layerList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than a snapshot.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row inflates the layout and caches its child views in a ViewHolder stored as the
        // view's tag; a recycled row reads that holder back.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = LayoutInflater.from(context).inflate(
                    R.layout.title_item_shortcut_layer_setting, null);
            initViews(convertView);
            convertView.setTag(holder);

            convertView.setVisibility(View.VISIBLE);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Map layers are re-read on every bind, so the click listener's size check sees the map as
        // it was at the latest getView.
        layerInfos = MapzoneApplication.getInstance().getGeoMap().getLayers();
        MapLayer layerInfo = layerInfos
                .get(position);

        bindItemView(layerList.get(position), layerInfo, position);
        return convertView;
    }

    /**
     * 同步到地图图层
     */
    public void syncLayerStatusToMap() {
        // Copies all four flags of every snapshot onto the map layer found by that snapshot's
        // name, then refreshes the map once at the end rather than once per layer.
        MapControl mapControl = MapzoneApplication.getInstance().getMapControl();
        GeoMap geoMap = mapControl.getGeoMap();
        int size = layerList.size();
        for (int i = 0; i < size; i++) {
            LayerSnapshot layerInfo = layerList
                .get(i);
            FeatureLayer featureLayer = geoMap.getLayer(layerInfo.getLayerName());
            featureLayer.setSelectable(layerInfo.isSelectable());
            // 标注
            featureLayer.setInScale(layerInfo.isInScale());
            // 显隐
            featureLayer.setVisible(layerInfo.isVisible());
            // 编辑状态
            featureLayer.setEditing(layerInfo.isEditing());
        }
        mapControl.getGeoMap().refresh();

    }

    public boolean hasPendingChanges() {

        // True after any reorder, or while any toggle key is still recorded; clicking the same
        // button twice removes its key again.
        return dataChanged || toggledLayers.size() != 0;
    }

    /**
     * The list is stored by reference and passed on to the status panel, so both views work on the
     * same snapshots; the panel's switches then show the list's state.
     */
    public void setLayerList(ArrayList<LayerSnapshot> layerList) {
        this.layerList = layerList;
        if (statusSetting != null) {
            statusSetting.setData(layerList);
            statusSetting.initViewStatus();
        }
    }

    /**
     * 初始化
     *
     * @param view
     */
    private void initViews(View view) {
        holder.typeImage = view
                .<ImageView> findViewById(R.id.im_layer_type_layer_item);

        holder.contentText = view
                .<TextView> findViewById(R.id.layer_shortcut_content);

        holder.layerShowButton = view
                .<ImageButton> findViewById(R.id.layer_show_shortcut_layer_setting);

        holder.layerLabelButton = view
                .<ImageButton> findViewById(R.id.layer_labelling_shortcut_layer_setting);

        holder.layerEditButton = view
                .<ImageButton> findViewById(R.id.layer_edit_shortcut_layer_setting);
        holder.layerSelectButton = view
                .<ImageButton> findViewById(R.id.layer_select_shortcut_layer_setting);
        // Buttons switched off in the configuration are hidden. INVISIBLE keeps their space so the
        // columns stay aligned, while the edit button uses GONE and gives up its space.
        if (!cn.dradavo.mapzone.config.APPConfiguration.ShortCutLayer.layerIsVisible) {
            holder.layerShowButton.setVisibility(View.INVISIBLE);
        }
        if (!cn.dradavo.mapzone.config.APPConfiguration.ShortCutLayer.layerIsDimension) {
            holder.layerLabelButton.setVisibility(View.INVISIBLE);
        }
        if (!cn.dradavo.mapzone.config.APPConfiguration.ShortCutLayer.layerIsEdit) {
            holder.layerEditButton.setVisibility(View.GONE);
        }
        if (!APPConfiguration.ShortCutLayer.layerIsSelected) {
            holder.layerSelectButton.setVisibility(View.INVISIBLE);
        }
        // Row height is set only when the context is an Activity: 80% of the configured item
        // height, truncated, e.g. 100px gives 80px.
        if (context instanceof Activity) {
            view.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                (int) (CheckSettings.getItemHeight((Activity) context)
                        * 0.8)));
        }

    }

    /**
     * 控制item内容
     *
     * @param layerInfo
     * @param position
     */
    private void bindItemView(LayerSnapshot layerInfo, MapLayer layerInfoService, int position) {
        holder.contentText.setText(layerInfo.getLayerName());

        @SuppressWarnings("deprecation")
        BitmapDrawable bitmap = (BitmapDrawable) context.getResources().getDrawable(
                PopupUtils.getGeometryIcon(layerInfo.getGeometryType()));
        holder.typeImage.setBackgroundDrawable(bitmap);
        // 可否查看与选择状态
        setToggleImage(holder.layerShowButton, layerInfo.isSelectable());
        setToggleImage(holder.layerSelectButton, layerInfo.isVisible());

        // 编辑状态
        String tableName = layerInfo.getTag();
        // Rows with no table name, or with no table config, stop here. Their buttons are left
        // without click listeners and their edit and label images show off.
        holder.layerShowButton.setOnClickListener(null);
        holder.layerSelectButton.setOnClickListener(null);
        holder.layerEditButton.setOnClickListener(null);
        holder.layerLabelButton.setOnClickListener(null);
        // Rows are recycled, so listeners and images are reset on every bind; otherwise a reused
        // row would keep the previous layer's handlers and state.
        setToggleImage(holder.layerEditButton, false);
        setToggleImage(holder.layerLabelButton, false);
        if (TextUtils.isEmpty(tableName)) {
            return;
        }
        TableInfo tbInfo = ConfigManager.getInstance().getTable(tableName);
        if (tbInfo == null) {
            return;
      }
        String sLev = tbInfo.getSecurityConfig().getSecurityLevel();
        // Locked levels always show editing as off, whatever the snapshot holds.
        if (sLev.equals("1") || sLev.equals("2")) {
            setToggleImage(holder.layerEditButton, false);
        } else {
            setToggleImage(holder.layerEditButton, layerInfo.isEditing());
        }

        // 标注状态
        setToggleImage(holder.layerLabelButton, layerInfo.isInScale());
        // 可否查看与选择状态
        holder.layerShowButton.setTag(position);
        // Each button's tag carries the row position that the click listener reads.
        holder.layerShowButton.setOnClickListener(clickListener);

        holder.layerSelectButton.setTag(position);
        holder.layerSelectButton.setOnClickListener(clickListener);

        // 编辑状态
        holder.layerEditButton.setTag(position);
        holder.layerEditButton.setOnClickListener(clickListener);

        // 标注状态
        holder.layerLabelButton.setTag(position);
        holder.layerLabelButton.setOnClickListener(clickListener);

    }

    /**
     * 设置按钮样式
     *
     * @param button
     * @param show
     */
    private void setToggleImage(ImageView button, boolean show) {
        // Off maps to the normal drawable and on maps to the selected one.
        int imageValue = R.drawable.btn_shortcut_item_normal;
        if (show) {
            imageValue = R.drawable.btn_shortcut_item_selected;
        }
        button.setImageResource(imageValue);

    }

    /**
     * 切换某个图层按钮的改动记录
     *
     * @param position
     */
    private void toggleLayerSelected(String position) {
        // Add-or-remove keeps the map holding only keys toggled an odd number of times.
        if (toggledLayers.containsKey(position)) {
            toggledLayers.remove(position);
        } else {
            toggledLayers.put(position, 0);
        }
    }

    /**
     * Links the two both ways: the panel gets this adapter back, so either side can refresh the
     * other. Passing null detaches the panel without telling it.
     */
    public void setStatusLayerSetting(StatusLayerSetting statusSetting) {
        this.statusSetting = statusSetting;
        if( statusSetting != null ) {
            this.statusSetting.setShortcutLayerAdapter(this);
        }

    }

    /**
     * 视图
     */
    private static class ViewHolder {
        public ImageView typeImage;

        public TextView contentText;

        public ImageButton layerShowButton;
        public ImageButton layerLabelButton;
        public ImageButton layerEditButton;
        public ImageButton layerSelectButton;

    }

    @Override
    public void onItemMoved(ListView listView, View view, int fromPosition, int toPosition,
            long toId) {
        // The reorder runs in a StartupTask. Example: with list [A,B,C], dragging C to 0 gives
        // [C,A,B]; C is at index 0, so it goes to the map's front. Dragging A to 2 gives [B,C,A];
        // frontLayer becomes C and A is reinserted just after C in the map layers.
        new StartupTask(context) {
            @Override
            public void run_try(Context context) throws Exception {
                setActionInfo("");

                LayerSnapshot snapshot = layerList.remove(fromPosition);
                layerList.add(toPosition, snapshot);
                List<MapLayer> mapLayers = MapzoneApplication.getInstance().getGeoMap().getLayers();
                for (int i = 0; i < mapLayers.size(); i++) {
                    if (mapLayers.get(i).getName().equals(snapshot.getLayerName())) {
                        MapLayer layerInfo = mapLayers.remove(i);
                        // 是否已放在第一位
                        boolean isPreview = false;
                        String frontLayer = "";
                        for (int j = 0; j < layerList.size(); j++) {
                            if (layerList.get(j).getLayerName()
                                    .equals(snapshot.getLayerName())) {
                                if (j == 0) {
                                    isPreview = true;
                                    mapLayers.add(0, layerInfo);
                                    break;
                                }
                                // Name of the row directly above the moved one in the list; the
                                // map layer is placed right after the map layer with this name.
                                frontLayer = layerList.get(j - 1).getLayerName();
                            }
                        }
                        // 如果为true表示放在第一个，无需继续操作
                        if (isPreview) {
                            break;
                        }
                        // 找到上一个图层，将该图层放在前一个图层的下面
                        for (int j = 0; j < mapLayers.size(); j++) {
                            if (mapLayers.get(j).getName().equals(frontLayer)) {
                                mapLayers.add(j + 1, layerInfo);
                                break;
                            }
                        }
                    }
                }
                // Marks a pending change and writes every snapshot's flags back to the map, which
                // also refreshes it.
                dataChanged = true;
                syncLayerStatusToMap();

            }
        };

    }

    @Override
    public void onItemDragStarted(ListView listView, View view, int position, long id) {

    }

    @Override
    public int getDragViewId() {
        // Gives the drag-sort list the id of the view inside each row that starts a drag.
        return R.id.fl_drag_view_layer_item;
    }

}
