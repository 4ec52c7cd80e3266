/*
 * Lets the user pick one or many strings from a list, depending on multiLine, and reports the
 * choice as one joined string. A tap toggles the tapped string in the selected list, and
 * joinSelected turns that list into text. The listener can consume the result to stop the redraw.
 * Selection is stored by string value, so equal strings in items share one selected state.
 * setItems also chooses a one- or two-line row height, applied when rows are created.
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
import com.lorvetec.common.dialog.HistoryStore;

import java.util.ArrayList;
import java.util.List;

/**
 * 字符串选择列表的适配器
 */
public class StringChoiceAdapter
    extends RecyclerView.Adapter<StringChoiceAdapter.StringChoiceHolder> {

    /**
     * 项目列表
     */
    private List<String> items;

    /**
     * 已选择的项目列表
     */
    private List<String> selected;

    /**
     * 是否可以多选
     */
    private boolean multiLine;

    /**
     * 选择侦听器
     */
    private OnChoiceSelectListener listener;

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
    public StringChoiceAdapter(Context context, boolean multiLine) {
        this.items = new ArrayList<>();
        this.context = context;
        // When multiLine is true several strings can be selected; when false the click handler
        // keeps at most one.
        this.multiLine = multiLine;
        Resources res = context.getResources();
        float density = res.getDisplayMetrics().density;
        this.singleHeight = (int) (32 * density);
        this.multiHeight = (int) (48 * density);
        this.textColorNormal = 0xFF666666;
        this.textColorSelected = 0xFF0081FF;
        this.backgroundNormal = res.getDrawable(R.drawable.shape_filter_view_normal);
        this.backgroundSelected = res.getDrawable(R.drawable.shape_filter_view_select);
        this.selected = new ArrayList<>();
    }

    /**
     * 联立字符组
     */
    public String joinSelected(List<String> selected) {
        String result;
        // A single selection is returned as it is, whatever the mode.
        if (selected.size() == 1) {
            // 如果只有一个对象则直接返回
            result = selected.get(0);
        } else {
            // The separator is read from the HistoryStore singleton on each call; in multi mode
            // ["a", "b"] with separator s gives "a" + s + "b".
            String separator = HistoryStore.getInstance().getSeparator();
            if (multiLine) {
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < selected.size(); i++) {
                    if (i != 0) {
                        // 从第二项开始每一项前添加分隔符
                        builder.append(separator);
                    }
                    builder.append(selected.get(i));
                }
                result = builder.toString();
            } else {
                // Single mode reaches this with zero entries from clicks, since a new pick clears
                // the old one; an empty list gives "" in either mode.
                result = selected.isEmpty() ? "" : selected.get(0);
            }
        }
        return result;
    }

    /**
     * 设置选择框项目
     */
    public void setItems(List<String> items) {
        this.items = items;
        int selectedLine = 1;
        for (String i : items) {
            // Any string over 10 characters makes every row two lines, e.g. "abcdefghijk" (11
            // characters) sets lineCount 2.
            if (i.length() > 10) {
                selectedLine = 2;
            }
        }
        this.lineCount = selectedLine;
        refreshLayout();
    }

    private void refreshLayout() {
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public StringChoiceHolder onCreateViewHolder(
            ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(
                R.layout.item_list_multiple_choice_layout, parent, false);
        StringChoiceHolder holder = new StringChoiceHolder(view);
        holder.title = view.findViewById(R.id.tv_title_multiple_choice_layout);
        // lineCount is read only here, so rows already created keep their old line count.
        holder.title.setLines(lineCount);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // 设置项目的高度
        params.height = lineCount == 1 ? singleHeight : multiHeight;
        view.setOnClickListener(clickListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(StringChoiceHolder holder, int position) {
        String string = items.get(position);
        TextView textView = holder.title;
        textView.setText(string);
        textView.setTextColor(textColorNormal);
        textView.setBackgroundDrawable(backgroundNormal);
        if (isSelected(string)) {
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
        // The tag holds the position that the click listener casts back to int.
        holder.itemView.setTag(position);
    }

    /**
     * 判断某项目是否已选择
     */
    private boolean isSelected(String item) {
        // contains compares with equals, so duplicate strings in items are highlighted together.
        return selected.contains(item);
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
            String item = items.get(position);
            // Tapping a selected string removes it, and tapping an unselected one adds it.
            if (isSelected(item)) {
                selected.remove(item);
            } else {
                if (!multiLine) {
                    // In single mode the previous choice is cleared first, so at most one string
                    // stays selected.
                    selected.clear();
                }
                selected.add(item);
            }
            // The joined text is built after the change, so it already reflects this tap.
            String result = joinSelected(selected);
            // 侦听器已处理时不再刷新
            if (listener != null && listener.onChoiceSelected(result)) {
                // A true return from onChoiceSelected skips the redraw and the second callback, so
                // rows keep showing the old selection until something refreshes them.
                return;
            }
            // Otherwise the list is redrawn and onChoiceDeselected gets the same joined text; its
            // return value is ignored.
            notifyDataSetChanged();
            if (listener != null) {
                listener.onChoiceDeselected(result);
            }
        }
    };

    /**
     * 项目的ViewHolder
     */
    class StringChoiceHolder extends RecyclerView.ViewHolder {

        public TextView title;

        public StringChoiceHolder(View view) {
            super(view);
        }

    }

    /**
     * 设置选择侦听器
     */
    public void setListener(OnChoiceSelectListener listener) {
        // May stay null; the click handler checks for that before each call.
        this.listener = listener;
    }

    /**
     * 项目选择侦听器
     */
    public interface OnChoiceSelectListener {

        /**
         * 选择项目
         */
        boolean onChoiceSelected(String items);

        /**
         * 刷新后的回调
         */
        boolean onChoiceDeselected(String items);

    }

}
