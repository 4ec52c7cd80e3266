/*
 * Shows a list of ItemBean rows as an indented tree with single selection. Each row's arrow box is
 * indented by the item's level. Its text colour comes from whether the item is an end level,
 * expanded or checked. Tapping a row writes checked flags into the shared items list and moves
 * selectedPosition. The listener, which may be null, gets the tapped position through
 * onPointRemoved and the check-button position through onPointAdded.
 */
package com.zallabex.zmnmodule.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.bean.ItemBean;
import com.lorvetec.common.util.DensityUtils;
import com.zallabex.zmnmodule.drawcontrol.PositionListener;

import java.util.List;

/**
 * 多级适配器显示
 */
public class MultiLevelAdapter extends RecyclerView.Adapter<MultiLevelAdapter.ItemViewHolder> {

    private Context context;
    /**
     * The caller's list is used directly, so setChecked calls from row taps change the caller's
     * beans.
     */
    private List<ItemBean> items;
    private PositionListener listener;

    //当前选择的index
    private int selectedPosition = 0;

    public MultiLevelAdapter(Context context, List<ItemBean> items, PositionListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    public void resetSelection() {
        // Only the index goes back to 0; every bean's checked flag stays as it was until a later
        // tap changes it.
        selectedPosition = 0;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list is shown as zero rows instead of throwing.
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, final int position) {
        ItemBean itemBean = items.get(position);

        holder.nameText.setText(itemBean.getDepartment_name());
        LinearLayout.LayoutParams params = buildItemParams(itemBean);
        holder.arrowIcon.setLayoutParams(params);
        // End-level items get no arrow image. Other items show a down arrow when expanded and a
        // right arrow when collapsed.
        if (itemBean.isIs_end_level()) {
            //最后一层index
            holder.arrowIcon.setImageDrawable(null);
            if (itemBean.isChecked()) {
                holder.nameText.setTextColor(context.getResources().getColor(R.color.text_color_6));
            } else {
                holder.nameText.setTextColor(context.getResources().getColor(R.color.text_color_3));
            }
        } else {
            if (itemBean.isExpand()) {
                holder.arrowIcon.setImageResource(R.drawable.ic_arrow_down);
                holder.nameText.setTextColor(context.getResources().getColor(R.color.text_color_6));
            } else {
                holder.arrowIcon.setImageResource(R.drawable.ic_arrow_right);
                holder.nameText.setTextColor(context.getResources().getColor(R.color.text_color_3));
                if (itemBean.isChecked()) {
                    holder.nameText.setTextColor(context.getResources().getColor(R.color.text_color_6));
                } else {
                    holder.nameText.setTextColor(context.getResources().getColor(R.color.text_color_3));
                }
            }
        }

        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // The tapped row is checked first and the old one is cleared only if it
                    // differs, so tapping the selected row again keeps it checked.
                    items.get(position).setChecked(true);
                    notifyItemChanged(position);

                    if(selectedPosition != position){
                        // selectedPosition starts at 0, so the first tap on row 3 also clears row
                        // 0's checked flag, even if row 0 was never tapped.
                        items.get(selectedPosition).setChecked(false);
                        notifyItemChanged(selectedPosition);
                    }
                    selectedPosition = position;
                    if (listener != null) {
                        listener.onPointRemoved(position);
                    }
                }catch (Exception e){

                }
            }
        });
        holder.checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPointAdded(position);
                }
            }
        });
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_multi_level, parent, false);
        return new ItemViewHolder(itemView);
    }

    /**
     * Builds fresh params for each bind because the margin depends on the item's level.
     */
    private LinearLayout.LayoutParams buildItemParams(ItemBean treeSelectItem) {
        // 按层级缩进
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DensityUtils.dpToPx(context, 30),
                DensityUtils.dpToPx(context, 30));
        // The indent is 10 dp per level, and the sign is dropped: level 2 and level -2 both give
        // 20 dp inside a 30 x 30 dp box.
        params.leftMargin = DensityUtils.dpToPx(context, Math.abs(treeSelectItem.getLevel()) * 10);
        params.gravity = Gravity.CENTER;
        return params;
    }

    /**
     * Looks up the four views once per inflated row, so rebinding only changes their content and
     * listeners.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private ImageView arrowIcon;
        private LinearLayout checkButton;
        private LinearLayout itemLayout;

        public ItemViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.item_spinner_text);
            arrowIcon = itemView.findViewById(R.id.item_spinner_indicator);
            checkButton = itemView.findViewById(R.id.btn_location_tree_list_item_political);
            itemLayout = itemView.findViewById(R.id.item_multi_root);
        }
    }
}
