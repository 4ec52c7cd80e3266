/*
 * Shows a keypad from an array of key labels, one row per string. Each row's label and tag are the
 * key text, and taps go to one shared View.OnClickListener, which can read the pressed key from
 * the tag. Position 12 is a special key whose enabled state is reapplied through
 * refreshDeleteButton.
 */
package com.lorvetec.common.adapter2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.R;

/**
 * 数字键盘的RecyclerView的Adapter
 */
public class NumberPanelAdapter
        extends RecyclerView.Adapter<NumberPanelAdapter.NumberPanelHolder> {

    /**
     * 列表内容
     */
    private String[] numbers;

    /**
     * 条目侦听器
     */
    private View.OnClickListener clickListener;

    /**
     * 当前上下文内容
     */
    private Context context;

    /**
     * 构造数字键盘适配器
     */
    public NumberPanelAdapter(Context context) {
        this.context = context;
        // Starts empty, so the panel shows no keys until setNumbers is called.
        this.numbers = new String[0];
    }

    /**
     * 设置键盘事件侦听器
     */
    public void setOnItemClickListener(View.OnClickListener listener) {
        // The listener is attached in onCreateViewHolder, so it must be set before rows are
        // created; rows that already exist keep the old one.
        this.clickListener = listener;
    }

    /**
     * 设置数字键盘内容
     */
    public void setNumbers(String[] numbers) {
        // Does not notify the adapter; the caller refreshes after replacing the keys.
        this.numbers = numbers;
    }

    /**
     * 刷新特殊按钮
     */
    public void refreshDeleteButton() {
        int deleteIndex = 12; // 删除按钮处于特殊位置
        // Redraws only key 12 so its enabled state is reapplied; this needs at least 13 entries in
        // the key array.
        notifyItemChanged(deleteIndex);
    }

    public void onItemSelected(int position) {
    }

    @Override
    public void onBindViewHolder(NumberPanelHolder holder, int position) {
        // 绑定控件
        holder.label.setText(numbers[position]);
        holder.itemView.setTag(numbers[position]);
        // 禁用特殊按钮
        if (isSpecialKey(position)) {
            // isDeleteEnabled returns false, so key 12 is set enabled on each bind.
            holder.itemView.setEnabled(!isDeleteEnabled());
        }
    }

    /**
     * 为true时禁用特殊按钮
     */
    private boolean isDeleteEnabled() {
        return false;
    }

    /**
     * 判断当前按钮是否是特殊按钮
     */
    private boolean isSpecialKey(int position) {
        return position == 12;
    }

    @Override
    public NumberPanelHolder onCreateViewHolder(
            ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(
                R.layout.item_number_panel_recycler_view_layout, parent, false);
        NumberPanelHolder holder = new NumberPanelHolder(view);
        holder.label = view.findViewById(R.id.tv_text_item_recycler_view_number_panel);
        view.setOnClickListener(clickListener);
        return holder;
    }

    @Override
    public int getItemCount() {
        return numbers.length;
    }

    /**
     * 数字键盘的ViewHolder
     */
    class NumberPanelHolder extends RecyclerView.ViewHolder {

        public TextView label;

        public NumberPanelHolder(View view) {
            super(view);
        }

    }

}
