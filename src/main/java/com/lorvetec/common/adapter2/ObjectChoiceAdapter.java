/*
 * Lets the user toggle dictionary entries on and off, keeping the chosen entries as a list of
 * their codes rather than positions. Each tap flips the entry at the row's tagged position through
 * setItemSelected and redraws the whole list. The redraw recolors text and background according to
 * isItemSelected. setItems also picks a one- or two-line row height, which onCreateViewHolder
 * applies to the rows it creates.
 */
package com.lorvetec.common.adapter2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.R;
import com.lorvetec.common.dict.DictEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * 字典项选择列表的适配器
 */
public class ObjectChoiceAdapter
        extends RecyclerView.Adapter<ObjectChoiceAdapter.ObjectChoiceHolder> {

    /**
     * 项目列表
     */
    private List<DictEntry> items;

    /**
     * 已选择的项目编号列表
     */
    private List<String> selectedItems = new ArrayList<>();

    /**
     * 当前上下文内容
     */
    private Context context;

    /**
     * 每个选项的文字行数
     */
    private int lineCount;

    /**
     * 正常按钮背景
     */
    private final Drawable backgroundNormal;

    /**
     * 选择按钮背景
     */
    private final Drawable backgroundSelected;

    /**
     * 单行高度
     */
    private final int singleHeight;

    /**
     * 多行高度
     */
    private final int multiHeight;

    /**
     * 未选择项目字体颜色
     */
    private final int textColorNormal;

    /**
     * 已选择项目字体颜色
     */
    private final int textColorSelected;

    /**
     * 构造一个选择结果记录器
     */
    public ObjectChoiceAdapter(Context context) {
        this.items = new ArrayList<>();
        this.context = context;
        Resources res = context.getResources();
        float density = res.getDisplayMetrics().density;
        // Rows are 32dp high for one line and 48dp for two, e.g. 64px and 96px at density 2.0.
        this.singleHeight = (int) (32 * density);
        this.multiHeight = (int) (48 * density);
        this.textColorNormal = 0xFF666666;
        this.textColorSelected = 0xFF0081FF;
        this.backgroundNormal = res.getDrawable(
                R.drawable.shape_filter_view_normal);
        this.backgroundSelected = res.getDrawable(
                R.drawable.shape_filter_view_select);
    }

    /**
     * 判断某项目是否已经被选择
     */
    private boolean isItemSelected(int position) {
        String code = items.get(position).getCode();
        // A linear scan comparing codes with equals, so the selection follows codes rather than
        // positions.
        for (String i : selectedItems) {
            if (i.equals(code)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取已经选择项目的编号列表
     */
    public List<String> getSelectedItems() {
        // Returns the live list, so a change made by the caller changes the adapter's selection
        // directly.
        return selectedItems;
    }

    /**
     * 设置选择框项目
     */
    public void setItems(List<DictEntry> items) {
        this.items = items;
        int selectedLine = 1;
        for (DictEntry i : items) {
            // Any entry longer than 10 characters switches every row to two lines, e.g. one
            // 11-character label among short ones gives lineCount 2. Holders already created keep
            // their old line count, and the caller must notify after this.
            if (i.toString().length() > 10) {
                selectedLine = 2;
            }
        }
        this.lineCount = selectedLine;
    }

    /**
     * 设置已选择的项目
     */
    public void setSelectedItems(List<String> selectedItems) {
        this.selectedItems = selectedItems;
        // Null becomes an empty list, so the selection methods can iterate without checks.
        if (selectedItems == null) {
            this.selectedItems = new ArrayList<>();
        }
    }

    @Override
    public ObjectChoiceHolder onCreateViewHolder(
            ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(
                R.layout.item_list_multiple_choice_layout, parent, false);
        ObjectChoiceHolder holder = new ObjectChoiceHolder(view);
        holder.title = view.findViewById(R.id.tv_title_multiple_choice_layout);
        // lineCount is read only here, when the row is created, not on bind.
        holder.title.setLines(lineCount);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // 设置项目的高度
        params.height = lineCount == 1 ? singleHeight : multiHeight;
        // clickListener is set by a field initializer, which runs before the constructor body, so
        // it exists before any holder is created.
        view.setOnClickListener(clickListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(ObjectChoiceHolder holder, int position) {
        DictEntry entry = items.get(position);
        TextView textView = holder.title;
        textView.setText(entry.toString());
        if (isItemSelected(position)) {
            // 文字背景与字体颜色都需要变色
            textView.setTextColor(textColorSelected);
            // 选择部分显示选择背景
            textView.setBackgroundDrawable(backgroundSelected);
        } else {
            // 未选择部分显示默认颜色
            textView.setTextColor(textColorNormal);
            // 未选择部分显示默认背景
            textView.setBackgroundDrawable(backgroundNormal);
        }
        // The tag holds the position, which the click listener casts back to int.
        holder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * 当前选择适配器的侦听器
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            // A tap flips the current state, and then the whole list is redrawn so both colors and
            // backgrounds update.
            boolean newSelect = !isItemSelected(position);
            setItemSelected(position, newSelect);
            // 刷新布局
            notifyDataSetChanged();
        }
    };

    /**
     * 设置选择项
     */
    public void setItemSelected(int position, boolean selected) {
        DictEntry entry = items.get(position);
        // Deselecting removes the first matching code; the return right after remove also stops
        // the loop from going on over the changed list.
        if (!selected) {
            // 取消选择时删除当前项目
            String code = entry.getCode();
            for (String i : selectedItems) {
                if (i.equals(code)) {
                    selectedItems.remove(i);
                    return;
                }
            }
        } else {
            // Selecting adds the code only when it is absent, so codes never repeat in the list.
            if (!isItemSelected(position)) {
                selectedItems.add(entry.getCode());
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // Item ids equal positions.
        return position;
    }

    /**
     * 项目的ViewHolder
     */
    class ObjectChoiceHolder extends RecyclerView.ViewHolder {

        public TextView title;

        public ObjectChoiceHolder(View view) {
            super(view);
        }

    }

}
