/*
 * Drives four shortcut icons that toggle the visible, selectable, editable and label setting for
 * every layer snapshot in a list and for the matching map layer. A click reads the combined state,
 * which is true if any snapshot has the flag, and applies the opposite to all snapshots through
 * setAllStatus. setAllStatus skips locked layers and the layer currently being collected, then
 * refreshes the icons, redraws the map, notifies the adapter, and warns with a toast when any
 * layer was skipped. The (view, hasEditSetting) constructor leaves the adapter null and the list
 * empty, so setShortcutLayerAdapter and setData must be called before any toggle.
 */
package cn.dradavo.mapzone.bean;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.mainpage.MainPageStateBiz;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.wiget.LayerSnapshot;

import com.calvira.dradavo.task2.SafeClickListener;

import app.map.layer.FeatureLayer;
import app.core.GeoMap;

import java.util.ArrayList;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * 快捷图层设置
 */
public class StatusLayerSetting {

    private Context mContext;

    /**
     * When false, the edit icon is hidden and gets no click listener.
     */
    private boolean hasEditSetting = true;

    /**
     * 刷新类型--可见
     */
    public final static int REFRESH_TYPE_VISIBLE = 1;

    /**
     * 刷新类型--可选
     */
    public final static int REFRESH_TYPE_SELECT = 2;

    /**
     * 刷新类型--可编辑
     */
    public static final int REFRESH_TYPE_EDITABLE = 3;

    /**
     * 刷新类型--标注
     */
    public final static int REFRESH_TYPE_LABEL = 4;


    private ImageView imLayerShowSet;
    private ImageView imLayerSelectSet;
    private ImageView imLayerEditSet;
    private ImageView imLayerLablelingSet;

    /**
     * 快捷图层数据
     */
    private ArrayList<LayerSnapshot> statusLayerBeans = new ArrayList<>();

    /**
     * 快捷图层适配器
     */
    private BaseAdapter shortcutLayerAdapter;


    /**
     * hasEditSetting keeps its default of true here, so the edit icon is wired.
     */
    public StatusLayerSetting(View view, ArrayList<LayerSnapshot> statusLayerBeans,
                              BaseAdapter shortcutLayerAdapter) {
        this.statusLayerBeans = statusLayerBeans;
        this.shortcutLayerAdapter = shortcutLayerAdapter;

        // Runs before mContext is set; this works because initShortcutLayerTitle and
        // initViewStatus do not read mContext.
        initShortcutLayerTitle(view);
        mContext = view.getContext();
    }


    public StatusLayerSetting(View view, ArrayList<LayerSnapshot> statusLayerBeans,
                              BaseAdapter shortcutLayerAdapter, boolean hasEditSetting) {
        // Must be assigned before initShortcutLayerTitle, which reads it when deciding whether to
        // wire the edit icon.
        this.hasEditSetting = hasEditSetting;
        this.statusLayerBeans = statusLayerBeans;
        this.shortcutLayerAdapter = shortcutLayerAdapter;

        initShortcutLayerTitle(view);
        mContext = view.getContext();
    }


    /**
     * No list or adapter is given: the list stays empty and the adapter null until setData and
     * setShortcutLayerAdapter are called.
     */
    public StatusLayerSetting(View view, boolean hasEditSetting) {
        this.hasEditSetting = hasEditSetting;
        initShortcutLayerTitle(view);
        mContext = view.getContext();
    }


    private void initShortcutLayerTitle(View v) {
        // One listener serves all four icons and chooses the action from the clicked view's id.
        SafeClickListener safeClickListener = new SafeClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                int id = v.getId();

                if (id == R.id.layer_show_shortcut_layer_setting) {
                    // Toggles from the combined state: with three layers of which one is visible,
                    // isVisible() is true, so all three are set hidden.
                    setVisible(!isVisible());

                } else if (id == R.id.layer_select_shortcut_layer_setting) {
                    setSelect(!isSelect());

                } else if (id == R.id.layer_edit_shortcut_layer_setting) {
                    setEditable(!isEditable());

                } else if (id == R.id.layer_labelling_shortcut_layer_setting) {
                    setLabelling(!isLabelVisible());
                }
            }
        };

        imLayerSelectSet = v.findViewById(R.id.layer_select_shortcut_layer_setting);
        imLayerSelectSet.setOnClickListener(safeClickListener);

        imLayerShowSet = v.findViewById(R.id.layer_show_shortcut_layer_setting);
        imLayerShowSet.setOnClickListener(safeClickListener);

        imLayerEditSet = v.findViewById(R.id.layer_edit_shortcut_layer_setting);
        if (hasEditSetting) {
            imLayerEditSet.setOnClickListener(safeClickListener);
        } else {
            imLayerEditSet.setVisibility(View.GONE);
        }
        imLayerLablelingSet = v.findViewById(R.id.layer_labelling_shortcut_layer_setting);
        imLayerLablelingSet.setOnClickListener(safeClickListener);

        // Icons show the current layer state as soon as the views are bound.
        initViewStatus();
    }

    /**
     * True if any snapshot is editing; an empty list gives false. The other three checks work the
     * same way.
     */
    private boolean isEditable() {
        for (LayerSnapshot layerBean : statusLayerBeans) {
            if (layerBean.isEditing()) {
                return true;
            }
        }
        return false;
    }

    private boolean isLabelVisible() {
        for (LayerSnapshot layerBean : statusLayerBeans) {
            // The label state is tracked through each snapshot's isInScale flag.
            if (layerBean.isInScale()) {
                return true;
            }
        }
        return false;
    }


    private boolean isVisible() {
        for (LayerSnapshot layerBean : statusLayerBeans) {
            if (layerBean.isVisible()) {
                return true;
            }
        }
        return false;
    }

    private boolean isSelect() {
        for (LayerSnapshot layerBean : statusLayerBeans) {
            if (layerBean.isSelectable()) {
                return true;
            }
        }
        return false;
    }


    /**
     * These codes record why a layer was skipped; LAYER_NORMAL (-1) means none was, and the toast
     * check tests that value.
     */
    private final int LAYER_LOCKED = 0;
    private final int LAYER_EDITTING = 1;
    private final int LAYER_NORMAL = -1;

    /**
     * 设置快照的"可见"、"可选"、"可编辑"、"标注"
     *
     * @param type      刷新类型
     * @param isVisible 布尔值
     */
    private void setAllStatus(int type, boolean isVisible) {
        MapControl mapControl = MapzoneApplication.getInstance().getMapControl();
        GeoMap geoMap = mapControl.getGeoMap();

        // 判断当前是否有图层正在编辑
        boolean isGathering = MainPageStateBiz.getInstance().isCollecting();
        // With no collecting layer name, collecting is treated as off, so name is never
        // dereferenced while null.
        String name = MainPageStateBiz.getInstance().getLayerName();
        if (name != null) {
            name = name.toUpperCase();
        } else {
            isGathering = false;
        }
        // Holds the reason for the last layer skipped. If a locked layer follows one being
        // collected, the toast says locked.
        int layerType = LAYER_NORMAL;

        for (LayerSnapshot layerBean : statusLayerBeans) {
            if (layerBean.isLocked()) {
                layerType = LAYER_LOCKED;
            } else {
                // The map layer is found by the snapshot's name and dereferenced right away, so
                // every unlocked snapshot needs a matching layer.
                FeatureLayer layer = geoMap.getLayer(layerBean.getLayerName());

                // Names are compared in upper case on both sides. The layer being collected is
                // skipped for all four setting types, not only editing.
                if (isGathering && name.equals(layer.getLayerName().toUpperCase())) {
                    layerType = LAYER_EDITTING;
                    continue;
                }

                switch (type) {
                    case REFRESH_TYPE_LABEL:
                        // The snapshot is updated first and the map layer copies its value, so the
                        // two stay in step; the other cases follow the same pattern.
                        layerBean.setInScale(isVisible);
                        layer.setShowLabel(layerBean.isInScale());
                        break;
                    case REFRESH_TYPE_VISIBLE:
                        layerBean.setVisible(isVisible);
                        layer.setVisible(layerBean.isVisible());
                        break;
                    case REFRESH_TYPE_EDITABLE:
                        layerBean.setEditing(isVisible);
                        layer.setEditing(layerBean.isEditing());
                        break;
                    case REFRESH_TYPE_SELECT:
                        layerBean.setSelectable(isVisible);
                        layer.setSelectable(layerBean.isSelectable());
                        break;
                    default:
                        break;
                }
            }

        }

        // 刷新所有控件的状态
        this.initViewStatus();
        // The map is redrawn once, after every layer has changed.
        mapControl.getGeoMap().refreshMap();

        // Needs a non-null adapter; see the two-argument constructor.
        shortcutLayerAdapter.notifyDataSetChanged();

        // The toast appears only when at least one layer was locked or being collected.
        if (layerType != -1) {
            Toast.makeText(mContext, "有部分图层" + (layerType == LAYER_EDITTING ? "正在采编中" : "被锁定") + "，无法进行编辑",
                    Toast.LENGTH_LONG).show();
        }
    }

    // 刷新界面
    public void initViewStatus() {

        // Each config flag hides its icon. The edit icon uses GONE and frees its space; the others
        // use INVISIBLE and keep it. A hidden icon is not given a new image.
        if (!APPConfiguration.ShortCutLayer.layerIsVisible) {
            imLayerShowSet.setVisibility(View.INVISIBLE);
        } else {

            // The highlighted image shows when at least one layer has the flag.
            if (isVisible()) {
                imLayerShowSet.setImageResource(R.drawable.ic_layer_visible_select);
            } else {
                imLayerShowSet.setImageResource(R.drawable.ic_layer_visible);
            }
        }


        if (!APPConfiguration.ShortCutLayer.layerIsSelected) {
            imLayerSelectSet.setVisibility(View.INVISIBLE);
        } else {
            if (isSelect()) {
                imLayerSelectSet.setImageResource(R.drawable.ic_layer_selectables);
            } else {
                imLayerSelectSet.setImageResource(R.drawable.ic_layer_selectable);
            }
        }


        if (!APPConfiguration.ShortCutLayer.layerIsEdit) {
            imLayerEditSet.setVisibility(View.GONE);
        } else {
            if (isEditable()) {
                imLayerEditSet.setImageResource(R.drawable.ic_layer_editables);
            } else {
                imLayerEditSet.setImageResource(R.drawable.ic_layer_editable);
            }
        }


        if (!APPConfiguration.ShortCutLayer.layerIsDimension) {
            imLayerLablelingSet.setVisibility(View.INVISIBLE);
        } else {
            if (isLabelVisible()) {
                imLayerLablelingSet.setImageResource(R.drawable.ic_label_visibles);
            } else {
                imLayerLablelingSet.setImageResource(R.drawable.ic_label_visible);
            }
        }

    }


    /**
     * 设置"可见"、"可选"、"可编辑"、"标注"
     */
    public void setEditable(boolean b) {
        // Each public setter passes its refresh type and value to setAllStatus.
        setAllStatus(REFRESH_TYPE_EDITABLE, b);
    }

    public void setLabelling(boolean b) {
        setAllStatus(REFRESH_TYPE_LABEL, b);
    }

    public void setSelect(boolean b) {
        setAllStatus(REFRESH_TYPE_SELECT, b);
    }

    public void setVisible(boolean b) {
        setAllStatus(REFRESH_TYPE_VISIBLE, b);
    }


    /**
     * Replaces the list without refreshing the icons; call initViewStatus afterwards so the icons
     * match the new layers.
     */
    public void setData(ArrayList<LayerSnapshot> statusLayerBeans) {
        this.statusLayerBeans = statusLayerBeans;
    }

    public void setShortcutLayerAdapter(BaseAdapter shortcutLayerAdapter) {
        this.shortcutLayerAdapter = shortcutLayerAdapter;
    }

}
