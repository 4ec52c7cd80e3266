/*
 * Shows a drop-down of the feature layers that are visible and within scale, and highlights the
 * row for the current layer name when that layer lies in the map viewport. loadItems filters the
 * layers and records selectedIndex while it fills the parallel icon and name lists. The
 * constructor then sizes the popup from those counts and builds the list. show dims the activity
 * window to 0.6 and right-aligns the popup above the anchor, and dismissing restores alpha 1.0.
 * Item clicks go to the listener supplied by the caller.
 */
package cn.dradavo.mapzone.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.BaseListAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.project.PopupUtils;

import app.map.layer.FeatureLayer;
import app.map.layer.MapLayer;

import com.calvira.dradavo.common.RunLogger;

import java.util.ArrayList;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

/**
 * 图层下拉框控件
 */
public class LayerDropDownPopup extends ActionPopupMenu {

    /**
     * Set by loadItems to the row position of the matching layer. getView compares each row
     * against it to choose the highlight.
     */
    private int selectedIndex = -1;  // 选中项下标，-1表示未选中
    private int baseWidth = 200;          // 基础宽度
    private int itemHeight = 45;          // 单项高度
    private int maxVisibleItems = 5;     // 最大可见项数
    private String currentLayerName;  // 默认选择的图层

    /**
     * currentLayerName must be stored before loadItems runs, because the selection match reads it.
     */
    public LayerDropDownPopup(Context context, String currentLayerName, View anchorView, List<FeatureLayer> coll, AdapterView.OnItemClickListener itemClickListener) {
        super(context, anchorView, itemClickListener);
        this.currentLayerName = currentLayerName;
        loadItems(coll);

        // 计算实际像素尺寸
        this.popupWidth = (int) (baseWidth * density);
        // At density 2.0 the width is 400 px and the height is capped at 5 * 45 * 2 = 450 px. Two
        // layers give 180 px.
        this.maxHeight = (int) (maxVisibleItems * itemHeight * density);
        this.popupHeight = (int) Math.min(itemNames.size() * itemHeight * density, maxHeight);

        this.setWidth(popupWidth);
        this.setHeight(popupHeight);

        View contentView = createContentView();
        this.setContentView(contentView);

    }

    /**
     * 显示下拉框
     */
    @Override
    public void show() {
        // Dims the activity behind the popup; the dismiss listener in createContentView undoes
        // this.
        PopupUtils.setWindowAlpha(0.6f, (Activity) context);
        // The x offset lines up the popup's right edge with the anchor's right edge. A 300 px
        // anchor with a 400 px popup gives x = -100. The y offset of -popupHeight places the popup
        // directly above the anchor.
        showAsDropDown(anchorView, anchorView.getWidth() - popupWidth, -popupHeight);
    }

    /**
     * 展示并获取集合中的元素数量
     */
    public int showAndGetCount() {
        // The popup is shown only when there is at least one row; the method returns 0 without
        // showing anything when itemNames is null or empty.
        int count = itemNames == null ? 0 : itemNames.size();
        if (count > 0) {
            show();
        }
        return count;
    }

    /**
     * Skips null layers and any layer that is hidden or out of scale. Because of this filter, a
     * row's position can differ from the layer's index in the input list.
     */
    private void loadItems(List<FeatureLayer> layerList) {
        RunLogger.log("");
        if (layerList != null) {
            this.itemIcons = new ArrayList<>();
            this.itemNames = new ArrayList<>();
            // Counts only the layers that were added, so selectedIndex equals the row position and
            // not the index in layerList.
            int totalNum = 0;

            // Read once before the loop, and each layer's viewport test uses this viewport.
            MapViewport mapTransform = MapzoneApplication.getInstance().getMapControl().getMapTransform().getViewport();
            for (MapLayer layer : layerList) {
                if (layer != null && layer instanceof FeatureLayer && layer.isVisible() && layer.isInScale()) {
                    FeatureLayer item = (FeatureLayer) layer;
                    this.itemIcons.add(PopupUtils.getGeometryIcon(item.getGeometryType()));
                    // A layer that matches the name but lies outside the viewport is listed
                    // without being selected. If several layers match, the last one wins.
                    if (layer.isInViewport(mapTransform)) {
                        if (currentLayerName != null) {
                            if (currentLayerName.equals(item.getLayerName())) {
                                selectedIndex = totalNum;
                            }
                        }
                    }
                    // The icon and the name are added together inside the same branch, which keeps
                    // the two lists the same length.
                    this.itemNames.add(item.getLayerName());
                    totalNum++;
                }
            }
        }
    }

    @Override
    protected View createContentView() {
        // 设置下拉菜单布局
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.popup_lvadapter_layout, null);

        listView = contentView.findViewById(R.id.lv_listadapter_popup);
        LayerItemAdapter myAdapter = new LayerItemAdapter(context, itemIcons, itemNames);
        listView.setAdapter(myAdapter);
        listView.setOnItemClickListener(getItemClickListener());
        // Every dismissal restores full window alpha, balancing the 0.6 set in show.
        this.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                PopupUtils.setWindowAlpha(1.0f, (Activity) context);
            }
        });
        return contentView;
    }

    /**
     * Positions follow the filtered row order, not the index in the original layer list.
     */
    public String getItemText(int position) {
        return itemNames.get(position);
    }

    /**
     * 自定义ListView的Adapter类
     */
    private class LayerItemAdapter extends BaseListAdapter {
        private LayoutInflater inflater;

        public LayerItemAdapter(Context context, ArrayList<Integer> icons, ArrayList<String> names) {
            super(context, icons, names);
            // Turns on the base adapter's single-choice mode; the visual highlight itself comes
            // from selectedIndex in getView.
            this.setSingleChoice(true);  // 单选模式
            inflater = LayoutInflater.from(context);
            // 获取内边距的值
            int padding = context.getResources().getDimensionPixelOffset(R.dimen.sketch_create_menu_padding);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayerItemViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_list_layer_editable_adapter, parent, false);
                holder = new LayerItemViewHolder();
                holder.selectedIdentify = convertView.findViewById(R.id.pop_item_selectedidentify);
                holder.iconView = convertView.findViewById(R.id.pop_iv);
                holder.textView = convertView.findViewById(R.id.pop_text);

                convertView.setTag(holder);
            } else {
                holder = (LayerItemViewHolder) convertView.getTag();
            }

            // Every row has a stored icon id here, so it is set without a check, unlike the base
            // map popup's adapter.
            holder.iconView.setImageResource(icons.get(position));
            holder.textView.setText(LayerDropDownPopup.this.itemNames.get(position));

            // Called on every bind so that a recycled row that was highlighted is reset to white
            // when it shows another layer.
            holder.setSelectedBackground(position == selectedIndex);
            return convertView;
        }

        class LayerItemViewHolder {
            private View selectedIdentify;
            private ImageView iconView;
            private TextView textView;

            /**
             * A selected row gets the opaque blue color value on its marker view; all other rows
             * get white.
             */
            public void setSelectedBackground(boolean isSelected) {
                selectedIdentify.setBackgroundColor(isSelected ? 0xFF1088EB : Color.WHITE);
            }
        }
    }
}
