/*
 * Builds and manages a full-height side panel, anchored to the top right of the activity, that
 * groups online tile layers, data base maps, local imagery, the vector layer list and a grid of
 * shortcut actions. show4 calls createContentView, which collects the tile layers and local data,
 * inflates the layout, creates the adapters and runs updateViews to set counts and section
 * visibility. It then wraps the view in a dimming PopupWindow. On dismiss, the window alpha is
 * restored, the layers are synced when the layer settings adapter reports pending changes, and an
 * optional external listener is called. dismiss, refreshAdapters and the dismiss handler depend on
 * objects that are created only in show4.
 */
package cn.dradavo.mapzone.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.activity.CreateLayerActivity;
import cn.dradavo.mapzone.activity.LayerManagerActivity;
import cn.dradavo.mapzone.activity.LayerSettingActivity;
import cn.dradavo.mapzone.activity.MapPropertyActivity;
import cn.dradavo.mapzone.adapter.BasemapGroupAdapter;
import cn.dradavo.mapzone.adapter.BasemapShortcutAdapter;
import cn.dradavo.mapzone.adapter.ShortcutLayerSettingsAdapter;
import cn.dradavo.mapzone.adapter.ShortcutMenuAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.StatusLayerSetting;
import cn.dradavo.mapzone.common2.AppConfig;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.fragment.LayerManagerFragment;
import cn.dradavo.mapzone.mainpage.MainPageStateBiz;
import cn.dradavo.mapzone.project.ProjectOpener;
import cn.dradavo.mapzone.wiget.DragDropListView;
import cn.dradavo.mapzone.wiget.LayerSnapshot;
import cn.dradavo.mapzone.wiget.localdata.LocalDataLoader;
import cn.dradavo.mapzone.wiget.basemap.LayerItem;
import cn.dradavo.mapzone.wiget.basemap.LayerGroup;

import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.settings.CheckSettings;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.error.StartupTask;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.task2.SafeItemClickListener;
import com.calvira.dradavo.view.DialogHelper;

import app.geometry.crs.CoordinateSystem;
import app.map.layer.MapLayer;
import gis.sdk.core.base.engine.data.project.ProjectLoader;
import map.tile.layers.TileLayer2;
import map.tile.layers.TileLayerManager;

import java.util.ArrayList;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class ShortcutLayerMenu {

    public BaseMainActivity activity;
    private MapControl mapControl;
    public BasemapShortcutAdapter layerAdapter;
    private BasemapShortcutAdapter baseMapAdapter;
    public BasemapGroupAdapter localImageAdapter;
    private ShortcutLayerSettingsAdapter layerSettingAdapter;
    /**
     * Filled in createContentView from the map's tile layers. The Tianditu satellite and label layers
     * are moved to the end of the list.
     */
    private List<TileLayer2> onLineLayerList = new ArrayList<TileLayer2>();
    /**
     * Read by updateViews; when it is empty, the data base map title, grid and split lines are
     * hidden.
     */
    private List<TileLayer2> baseMapLayerList = new ArrayList<TileLayer2>();
    /**
     * Created in show4, and dismiss() calls it directly.
     */
    private PopupWindow popUp;
    private PopupWindow.OnDismissListener onDismissListener;
    public View contentView;
    /**
     * Rebuilt on each updateViews. The layer list's click handler indexes this list, so it has to
     * stay the same list that is handed to layerSettingAdapter.
     */
    private ArrayList<LayerSnapshot> layerItems;
    public DragDropListView layerListView;
    private TextView localImageText;//本地影像标题
    private TextView baseMapText;
    private TextView onLineLayer;
    private TextView layerText;//矢量图层标题
    private LinearLayout createLayerBtn;//创建图层按钮

    /**
     * Filled by findLocalImage; updateViews reads its size together with localTileItems, so both
     * lists must be loaded first.
     */
    private ArrayList<LayerItem> localImageItems;
    private ArrayList<LayerGroup> localTileItems;
    private RecyclerView gvLocalImageShow;
    private RecyclerView gvBaseMapLayer;


    /**
     * Requires an open project. The create-layer screen receives the stored database path and the
     * name of the current map's spatial reference.
     */
    private void createLayer() {
        if (isLoadMap()) {
            Intent intent = new Intent(activity, CreateLayerActivity.class);
            String zdbpath = AppSettings.getInstance().getPreferenceString("ZDBPATH");
            intent.putExtra("zdbpath", zdbpath);
            String coorsric = MapzoneApplication.getInstance().getMapControl().getGeoMap().getSpatialReference().getName();
            intent.putExtra("coorsric", coorsric);
            activity.startActivity(intent);
        } else {
            Toast.makeText(activity, "没有加载地图", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Both local lists are loaded for the map's current coordinate system.
     */
    private void findLocalImage() {
        // 加载本地影像数据
        RunLogger.log("");
        CoordinateSystem system = MapzoneApplication.getInstance().getMapControl().getGeoMap().getCoordinateSystem();
        LocalDataLoader loader = new LocalDataLoader();
        localImageItems = activity.loadImageItems(loader, system);
        localTileItems = loader.loadTileItems(system, activity);
    }

    /**
     * Every "no map loaded" branch in this class is based on whether a project is open.
     */
    private boolean isLoadMap() {
        return ConfigManager.getInstance().hasOpenProject();
    }

    public void openLayerManager() {
        if (isLoadMap()) {
            // Nothing happens at all while a view with this id is present in the activity.
            if (activity.findViewById(R.id.tv_clip_view_offline_pager) == null) {
                // While collecting, a dismissable message is shown and the panel stays open.
                if (MainPageStateBiz.getInstance().isCollecting()) {
                    DialogHelper.showCancelableMessage(activity, "", "采编过程中不允许切换到图层管理界面", true, new DialogHelper.SafeClickListener() {
                        @Override
                        public void onClickListener_try(View view, Dialog dialog) throws Exception {
                            dialog.dismiss();
                        }
                    });
                } else {
                    activity.openActivity(LayerManagerActivity.class);
                    dismiss();
                }
            }
        } else {
            Toast.makeText(activity, "没有加载地图", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Blocked with a dialog while collecting; otherwise it opens map properties for the open
     * project and closes the panel.
     */
    public void openMapProperty() {
        if (isLoadMap()) {
            if (MainPageStateBiz.getInstance().isCollecting()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(AppConfig.appName);
                builder.setMessage("采编过程中不允许切换到地图属性界面");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });
                builder.create().show();
            } else {
                String xmlPath = AppSettings.getInstance().getXmlPath();
                // Takes the directory of the project XML, so "/data/proj/a.xml" gives
                // "/data/proj", and the database path is that directory plus the name returned by
                // findZdbName. xmlPath is expected to contain a '/'.
                String fileDir = xmlPath.substring(0, xmlPath.lastIndexOf("/"));
                String zdbPath = fileDir + "/" + ProjectOpener.findZdbName(fileDir);
                Intent intent = new Intent(activity, MapPropertyActivity.class);
                intent.putExtra("XMLPATH", xmlPath);
                intent.putExtra("ZDBPATH", zdbPath);
                activity.startActivity(intent);

                dismiss();
            }
        } else {
            Toast.makeText(activity, "没有加载地图", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 更新快捷菜单界面
     */
    public void refreshShortcutViews() {
        // Does nothing until show4 has built the content view.
        if (this.contentView != null) {
            updateViews(this.contentView);
        }
    }

    /**
     * 刷新快捷图层中的所有Adapter
     */
    public void refreshAdapters() {
        // The three adapters are created in createContentView, so this must be called only after
        // show4. The layer settings adapter is not refreshed here.
        layerAdapter.notifyDataSetChanged();
        baseMapAdapter.notifyDataSetChanged();
        localImageAdapter.notifyDataSetChanged();

    }

    /**
     * Rebuilds the content view on every call. Below Lollipop the height is computed as screen
     * height minus status bar height; newer versions use MATCH_PARENT.
     */
    public void show4() {
        contentView = createContentView();
        int width = this.activity.getResources().getDimensionPixelSize(R.dimen.shortcut_pop_width);
        int height = -1;
        int smdk = Build.VERSION.SDK_INT;
        if (smdk < Build.VERSION_CODES.LOLLIPOP) {
            height = this.activity.getWindowManager().getDefaultDisplay().getHeight() - this.activity.getStatusBarHeight();
            this.popUp = new PopupWindow(this.contentView, width, height);
        } else {
            this.popUp = new PopupWindow(this.contentView, width, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        this.popUp.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.popUp.setFocusable(true);
        // Android needs a non-null background drawable on a PopupWindow for outside touches and
        // the back key to dismiss it, together with the focusable and outside-touchable settings.
        this.popUp.setBackgroundDrawable(new BitmapDrawable());
        this.popUp.setOutsideTouchable(true);
        this.popUp.setAnimationStyle(R.style.PopupAnimation2);
        this.popUp.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // The dismiss work runs inside a StartupTask's run_try, with an action description
                // set, instead of directly in the listener.
                new StartupTask(ShortcutLayerMenu.this.activity) {
                    @Override
                    public void run_try(Context ctx) throws Exception {
                        this.setActionInfo("加载快捷图层界面");
                        ShortcutLayerMenu.this.setWindowAlpha(1.0F);
                        // Layers are synced back to the map control only when the layer settings
                        // adapter reports pending changes.
                        if (ShortcutLayerMenu.this.layerSettingAdapter.hasPendingChanges()) {
                            ProjectLoader.getInstance(ShortcutLayerMenu.this.activity).syncLayers(MapzoneApplication.getInstance().getMapControl());
                        }

                        // Runs after alpha restoration and syncing, so the external listener sees
                        // the updated layers.
                        if (ShortcutLayerMenu.this.onDismissListener != null) {
                            ShortcutLayerMenu.this.onDismissListener.onDismiss();
                        }

                    }
                };
            }
        });
        // Dims the activity before the popup appears; the dismiss handler sets the alpha back to
        // 1.0.
        this.setWindowAlpha(0.6F);
        View rootHost = this.activity.getWindow().getDecorView();
        // Pins the popup to the top right corner of the
        // decor view.
        this.popUp.showAtLocation(rootHost, Gravity.TOP | Gravity.RIGHT, 0, 0);
    }

    /**
     * Reapplies the section titles, counts and visibility from the current lists, then rebuilds
     * the vector layer list. Sections hidden here are not made visible again by this method.
     */
    private void updateViews(View view) {
        RunLogger.log("");

        View fenGeLine = view.findViewById(R.id.shortcut_layer_manage_split);
        View layerSetting = view.findViewById(R.id.title_item_shortcut_layer_setting);

        // With a project open, the layer settings title follows the configuration flag and the
        // split line is always shown.
        if (this.isLoadMap()) {
            if (APPConfiguration.ShortCutLayer.layerTitleIsVisible) {
                //若存在图层管理，则显示图层标题 和 图层的分列线(或占位线)
                layerSetting.setVisibility(View.VISIBLE);
            } else {
                layerSetting.setVisibility(View.GONE);
            }
            fenGeLine.setVisibility(View.VISIBLE);

            //如果存在图层管理 则 显示创建图层标题
            if (APPConfiguration.ShortCutLayer.isShowCreateButton) {
                createLayerBtn.setVisibility(View.VISIBLE);
            }
        } else {//如果没有加载地图 则图层管理隐藏
            fenGeLine.setVisibility(View.GONE);
            // The layer settings title is null-checked only in this branch.
            if (layerSetting != null) {
                layerSetting.setVisibility(View.GONE);
            }

            // When no map is loaded, INVISIBLE keeps the button's space. createContentView then
            // sets the button's visibility again after updateViews returns.
            createLayerBtn.setVisibility(View.INVISIBLE);
        }

        // The online title always shows a count, including zero.
        this.onLineLayer.setText("在线影像(" + onLineLayerList.size() + ")");

        //快捷菜单-在线影像-更新
        layerAdapter.setItems(onLineLayerList);
        layerAdapter.notifyDataSetChanged();

        //快捷菜单-数据底图-更新
        if (baseMapLayerList.size() != 0) {
            this.baseMapText.setText("数据底图(" + baseMapLayerList.size() + ")");
            baseMapAdapter.setItems(baseMapLayerList);
            baseMapAdapter.notifyDataSetChanged();
        } else {
            gvBaseMapLayer.setVisibility(View.GONE);
            baseMapText.setVisibility(View.GONE);
            view.findViewById(R.id.shortcut_ditu_xb_split_line).setVisibility(View.GONE);
            view.findViewById(R.id.shortcut_ditu_xb_split_line_end).setVisibility(View.GONE);
        }

        // The local section is hidden only when both lists are empty. Otherwise the title shows
        // the combined size, so 2 image items and 3 tile groups give "本地影像(5)".
        if (localImageItems.size() == 0 && localTileItems.size() == 0) {
            //如果没有本地影像数据则隐藏本地影像标题和列表
            localImageText.setVisibility(View.GONE);
            view.findViewById(R.id.shortcut_ditu_local_split_line).setVisibility(View.GONE);
            view.findViewById(R.id.shortcut_ditu_local_split_line_end).setVisibility(View.GONE);

            gvLocalImageShow.setVisibility(View.GONE);
        } else {
            localImageText.setText("本地影像(" + (localImageItems.size() + localTileItems.size()) + ")");
        }

        //快捷菜单-本地数据-更新
        this.localImageAdapter.notifyDataSetChanged();


        //快捷菜单-图层管理-更新
        layerItems = LayerManagerFragment.buildLayerItems();
        // Called after layerItems is rebuilt, so the title count matches the new list.
        refreshLayerText();

        // The adapter gets the same list that the item click handler indexes.
        layerSettingAdapter.setLayerList(layerItems);
        layerSettingAdapter.notifyDataSetChanged();

    }

    public int getLayoutId() {
        return R.layout.kuaijeituceng;
    }

    /**
     * 刷新矢量图层标题
     */
    public void refreshLayerText() {
        // With zero layers the title has no count; with 4 it reads "矢量图层(4)".
        layerText.setText("矢量图层");
        if (layerItems.size() > 0) {
            layerText.setText("矢量图层(" + layerItems.size() + ")");
        }
    }

    /**
     * Called at the end of the popup's dismiss handling, after any layer sync.
     */
    public void setDismissListener(PopupWindow.OnDismissListener listener) {
        this.onDismissListener = listener;
    }

    /**
     * 创建快捷菜单内容视图
     */
    protected View createContentView() {
        //找到所有TileLayer对象
        TileLayer2 sat_layer = null;//天地图影像图层
        TileLayer2 sat_label_layer = null;//天地图注记图层

        //类型排除
        onLineLayerList.clear();
        // Tile manager layers that are not TileLayer2 are skipped.
        for (MapLayer layer : mapControl.getTileLayerManager().getLayers()) {
            if (!(layer instanceof TileLayer2)) {
                continue;
            }
            TileLayer2 i = (TileLayer2) layer;
            //找出天地图影像图层和天地图影像注记图层 构造时预留天地图影像图层
            mapControl.getTileLayerManager();
            // The satellite and label layers are held back and appended after the loop.
            if (TileLayerManager.KEY_TIANDITU_SAT.equals(i.getKey())) {
                sat_layer = i;
                continue;
            }

            mapControl.getTileLayerManager();
            if (TileLayerManager.KEY_TIANDITU_LABEL.equals(i.getKey())) {
                sat_label_layer = i;
                continue;
            }

            onLineLayerList.add(i);
        }


        // Appending the satellite layer first and then the label layer turns [A, SAT, B, LABEL]
        // into [A, B, SAT, LABEL].
        if (sat_layer != null) {
            onLineLayerList.add(sat_layer);
        }
        if (sat_label_layer != null) {
            onLineLayerList.add(sat_label_layer);
        }

        // 加载本地影像数据
        findLocalImage();
        RunLogger.log("");
        //打开快捷菜单布局
        View awesomeContentView = View.inflate(this.activity, this.getLayoutId(), null);

        //找到快捷菜单的所有UI
        this.layerText = awesomeContentView.findViewById(R.id.shiliangtuceng);
        createLayerBtn = awesomeContentView.findViewById(R.id.shortcut_create_layer_ll);
        layerListView = awesomeContentView.findViewById(R.id.kjtc_layer_drag_listview);

        onLineLayer = awesomeContentView.findViewById(R.id.shortcut_ditu_net);
        RecyclerView gvOnLineLayer = awesomeContentView.findViewById(R.id.kuaijietuceg_gv_net);

        baseMapText = awesomeContentView.findViewById(R.id.shortcut_ditu_net_xb);
        gvBaseMapLayer = awesomeContentView.findViewById(R.id.kuaijietuceg_gv_net_xb);

        localImageText = awesomeContentView.findViewById(R.id.shortcut_ditu_local);
        gvLocalImageShow = awesomeContentView.findViewById(R.id.kuaijietuceg_gv);

        //点击创建图层按钮
        createLayerBtn.setOnClickListener(new SafeClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                createLayer();
            }
        });

        View layerSettingTitle = awesomeContentView.findViewById(R.id.title_item_shortcut_layer_setting);

        //初始化显示的key值
        StatusLayerSetting statusLS = new StatusLayerSetting(layerSettingTitle, true);
        this.layerSettingAdapter = new ShortcutLayerSettingsAdapter(this.activity);
        this.layerSettingAdapter.setStatusLayerSetting(statusLS);

        layerListView.setDragDropAdapter(layerSettingAdapter);

        // The position indexes layerItems, whose order matches the adapter's rows.
        layerListView.setOnItemClickListener(new SafeItemClickListener() {
            @Override
            public void onItemClick_try(AdapterView<?> adapterView, View view, int position, long id) {
                LayerSnapshot layerSetting = ShortcutLayerMenu.this.layerItems.get(position);
                ShortcutLayerMenu.this.openLayerSettings(layerSetting);
            }
        });

        // All three grids use three columns laid out vertically.
        LinearLayoutManager mLinearLayoutManager = new GridLayoutManager(this.activity, 3, GridLayoutManager.VERTICAL, false);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        //为recycleView添加适配器
        gvOnLineLayer.setLayoutManager(mLinearLayoutManager);
        // The adapter gets the field lists themselves, so updateViews can pass them again with
        // setItems and notify the adapter.
        this.layerAdapter = new BasemapShortcutAdapter(activity, onLineLayerList, this);
        gvOnLineLayer.setAdapter(layerAdapter);

        //数据底图
        mLinearLayoutManager = new GridLayoutManager(this.activity, 3, GridLayoutManager.VERTICAL, false);
        //为recycleView添加适配器
        gvBaseMapLayer.setLayoutManager(mLinearLayoutManager);
        this.baseMapAdapter = new BasemapShortcutAdapter(activity, baseMapLayerList, this);
        this.gvBaseMapLayer.setAdapter(baseMapAdapter);

        //本地影像
        mLinearLayoutManager = new GridLayoutManager(this.activity, 3, GridLayoutManager.VERTICAL, false);
        gvLocalImageShow.setLayoutManager(mLinearLayoutManager);
        // localImageItems and localTileItems were loaded by findLocalImage earlier in this method,
        // before the layout was inflated.
        this.localImageAdapter = new BasemapGroupAdapter(this.activity, this, localImageItems, localTileItems);
        this.gvLocalImageShow.setAdapter(localImageAdapter);

        final GridView shortcutGridView = awesomeContentView.findViewById(R.id.kuaijietuceg_gva);
        shortcutGridView.setAdapter(new ShortcutMenuAdapter(this.activity, this));//添加快捷功能菜单适配器
        // All view fields and adapters must be assigned before this call, because updateViews uses
        // them.
        updateViews(awesomeContentView);//更新快捷菜单布局

        // This runs after updateViews, so the button's final visibility depends only on the
        // configuration flag, whether or not a map is loaded.
        if (APPConfiguration.ShortCutLayer.isShowCreateButton) {
            createLayerBtn.setVisibility(View.VISIBLE);
        } else {
            createLayerBtn.setVisibility(View.GONE);
        }

        // Sizes the titles and the grid last, after their visibility is set.
        adjustItemHeights(awesomeContentView);
        return awesomeContentView;
    }

    /**
     * 隐藏快捷菜单
     */
    public void dismiss() {
        // popUp is null until show4 has run.
        this.popUp.dismiss();
    }

    /**
     * Titles get 90% of the list item height and the shortcut grid gets 1.5 times that. A 56dp
     * item gives about 50dp per title and 75dp for the grid.
     */
    private void adjustItemHeights(View contentView) {
        RunLogger.log("");
        int[] LayoutItemIds = new int[]{R.id.shiliangtuceng, R.id.title_item_shortcut_layer_setting};

        // The base height comes from the app's settings, and every size below is derived from it.
        int listItemHeight = CheckSettings.getItemHeight(this.activity);

        //矢量图层标题和图层设置标题的高度 = 列表项高度的90%
        int itemHeight = (int) ((double) listItemHeight * 0.9D);

        // Both views must exist in the layout, since their layout params are read without a null
        // check.
        for (int id : LayoutItemIds) {
            View item = contentView.findViewById(id);
            ViewGroup.LayoutParams params = item.getLayoutParams();
            params.height = itemHeight;
            item.setLayoutParams(params);
        }

        //快捷功能菜单高度为上述高度的1.5倍
        final GridView shortcutGridView = contentView.findViewById(R.id.kuaijietuceg_gva);
        ViewGroup.LayoutParams params = shortcutGridView.getLayoutParams();
        // The int casts truncate: a 55 px item gives 49 px titles (49.5 truncated) and a 73 px
        // grid (73.5 truncated).
        params.height = (int) (itemHeight * 1.5);
        shortcutGridView.setLayoutParams(params);
    }

    private void openLayerSettings(LayerSnapshot layerSetting) {
        // The settings screen opens only when checkLayerEditing returns false for this layer name.
        // The name is passed under the key "FeatureLayerName".
        if (!MainPageStateBiz.getInstance().checkLayerEditing(layerSetting.getLayerName(), this.activity)) {
            Intent intent = new Intent(this.activity, LayerSettingActivity.class);
            intent.putExtra("FeatureLayerName", layerSetting.getLayerName());
            this.activity.startActivity(intent);
        }
    }

    public void setWindowAlpha(float alpha) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.alpha = alpha;
        // The dim flag is cleared only for an alpha of exactly 1.0; any other value adds it. The
        // callers pass the literals 1.0F and 0.6F.
        if (alpha == 1.0F) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        window.setAttributes(params);
    }

    /**
     * Only stores references; the views, adapters and popup are created later by show4.
     */
    public ShortcutLayerMenu(BaseMainActivity activity, MapControl mapControl) {
        this.activity = activity;
        this.mapControl = mapControl;
    }

}
