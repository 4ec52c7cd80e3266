/*
 * Builds a drop-down popup that lists feature layers, one row per layer, with an icon chosen from
 * the layer's geometry type and the layer name. The constructor fills the inherited itemIcons and
 * itemNames lists, sizes the window in pixels from dp values and screen density, and then builds a
 * ListView whose item clicks go to the listener passed in. loadItems has to run before the sizing,
 * because the height comes from itemNames.size(). Dismissing the popup sets the activity window
 * alpha back to 1.0.
 */
package cn.dradavo.mapzone.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.BaseListAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.project.PopupUtils;

import app.map.layer.FeatureLayer;
import app.map.symbol.MathUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 图层下拉框控件
 */
public class BaseMapDropDownPopup extends ActionPopupMenu {
    /**
     * Width in dp; the constructor multiplies it by density, so at density 2.0 the popup is 440 px
     * wide.
     */
    private int baseWidth = 220; // 基础宽度
    private int itemHeight = 45;          // 单项高度
    private int maxVisibleItems = 5;     // 最大可见项数
    private String layerName;  // 默认选择的图层

    public BaseMapDropDownPopup(Context context, View anchorView, List<FeatureLayer> coll, AdapterView.OnItemClickListener itemClickListener) {
        super(context, anchorView, itemClickListener);
        loadItems(coll);

        // 计算实际像素尺寸
        this.popupWidth = (int) (baseWidth * density);
        // Caps the height at five rows. At density 2.0, maxHeight is 5 * 45 * 2 = 450 px: 3 layers
        // give 270 px, while 8 layers would need 720 px and are capped at 450, so the list
        // scrolls.
        this.maxHeight = (int) (maxVisibleItems * itemHeight * density);
        this.popupHeight = (int) Math.min(itemNames.size() * itemHeight * density, maxHeight);

        this.setWidth(popupWidth);
        this.setHeight(popupHeight);

        View contentView = createContentView();
        this.setContentView(contentView);
    }


    /**
     * Adds one icon and one name per layer in the same order, so row position, icon index and name
     * index all match. A null list leaves both lists untouched.
     */
    private void loadItems(List<FeatureLayer> layerList) {
        if (layerList != null) {
            this.itemIcons = new ArrayList<>();
            this.itemNames = new ArrayList<>();

            for (FeatureLayer item : layerList) {
                this.itemIcons.add(PopupUtils.getGeometryIcon(item.getGeometryType()));
                if (item.isInViewport(MapzoneApplication.getInstance().getMapControl().getMapTransform().getViewport())) {
                    if (layerName != null) {
                        layerName.equals(item.getLayerName());
                    }
                }
                this.itemNames.add(item.getLayerName());
            }
        }
    }

    /**
     * Shows the popup above the anchor instead of below it, and leaves the activity window
     * undimmed.
     */
    @Override
    public void show() {
        PopupUtils.setWindowAlpha(1.0f, (Activity) this.context);

        int offsetPx = (int) (this.context.getResources().getDisplayMetrics().density * 48.0f);
        // A negative y offset lifts the popup by its own height plus 48 dp. At density 2.0 with 3
        // rows the offset is -(96 + 270) = -366 px.
        this.showAsDropDown(this.anchorView, 0, -(offsetPx + this.popupHeight));
    }

    /**
     * Called once from the constructor after the sizes are set. It wires the adapter to the
     * current itemIcons and itemNames.
     */
    @Override
    protected View createContentView() {
        // 设置下拉菜单布局
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.popup_lvadapter_layout, null);

        listView = contentView.findViewById(R.id.lv_listadapter_popup);
        BaseMapItemAdapter myAdapter = new BaseMapItemAdapter(context, itemIcons, itemNames);
        listView.setAdapter(myAdapter);
        listView.setOnItemClickListener(getItemClickListener());
        // Sets the window alpha back to 1.0 whenever the popup closes, by any route.
        this.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                PopupUtils.setWindowAlpha(1.0f, (Activity) context);
            }
        });
        return contentView;
    }

    /**
     * The position reported to the item click listener indexes the same list as the rows, so this
     * returns the clicked layer's name.
     */
    public String getItemText(int position) {
        return itemNames.get(position);
    }

    /**
     * 自定义ListView的Adapter类
     */
    private class BaseMapItemAdapter extends BaseListAdapter {
        /**
         * Reused across getView calls so the row layout is inflated only for new rows.
         */
        private final LayoutInflater inflater;

        public BaseMapItemAdapter(Context context, ArrayList<Integer> icons, ArrayList<String> names) {
            super(context, icons, names);
            inflater = LayoutInflater.from(context);
            MathUtil.toPixels(5, 2.0f);
        }

        /**
         * Applies the view-holder pattern: a new row is inflated once and its child views are
         * cached in the tag, and a recycled row reuses them.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BaseMapItemViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_show_layer_adapter, parent, false);
                holder = new BaseMapItemViewHolder();
                holder.checkBox = convertView.findViewById(R.id.pop_item_selectedidentify);
                holder.iconView = convertView.findViewById(R.id.pop_iv);
                holder.textView = convertView.findViewById(R.id.pop_text);

                convertView.setTag(holder);
            } else {
                holder = (BaseMapItemViewHolder) convertView.getTag();
            }


            // Only a positive resource id is applied; for a null or non-positive id the ImageView
            // is not touched.
            Integer resId = icons.get(position);
            if (resId != null && resId > 0) {
                holder.iconView.setImageResource(resId);
                // Clears any color filter on the drawable so the icon is drawn in its own colors.
                holder.iconView.getDrawable().clearColorFilter();
            }
            // The text comes from the popup's itemNames, which uses the same position order as the
            // icons.
            holder.textView.setText(BaseMapDropDownPopup.this.itemNames.get(position));
            return convertView;
        }

        class BaseMapItemViewHolder {
            private CheckBox checkBox;
            private ImageView iconView;
            private TextView textView;
        }
    }
}
