/*
 * Shows a list of dictionary entries as tappable text cells and tracks at most one selected entry
 * by its code. setItems replaces the list and picks one or two text lines for every cell, and the
 * create and bind steps apply that line count, the matching height, the text and the selected or
 * normal style. Taps go through one shared click listener that reads the row position from the
 * view tag. It lets the ItemSelectListener take over, or else updates the selection, redraws the
 * list and reports the result.
 */
package com.lorvetec.common.adapter2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.R;
import com.lorvetec.common.dialog.ItemSelectListener;
import com.lorvetec.common.dict.DictEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * @apiNote 多选的适配器
 */
public class MultiChoiceAdapter extends RecyclerView.Adapter<MultiChoiceAdapter.ChoiceViewHolder> {
  /**
   * Held by reference, not copied; setItems swaps it without notifying the RecyclerView, so the
   * caller has to refresh the list afterwards.
   */
  private List<DictEntry> items = new ArrayList<>();
  /**
   * Code of the selected entry, or null when none; compared with DictEntry.getCode via equals, so
   * two entries sharing a code both show as selected.
   */
  private String selectedKey = null;
  @Nullable
  private ItemSelectListener selectListener;
  private boolean allowDeselect = true;//在多选情况下选再点是否取消
  // 颜色尺寸资源
  private final int normalColor;
  private final int selectedColor;
  private final Drawable normalBackground;
  private final Drawable selectedBackground;
  private final int collapsedHeight;
  private final int expandedHeight;
  /**
   * Either 1 or 2. setItems sets it, and it is read when view holders are created and bound.
   */
  private int lineCount;

  /**
   * 是否可以选择多个，实际上只允许单选
   *
   * @param context         容器
   * @param isMulSelectable 多选
   */
  public MultiChoiceAdapter(Context context, boolean isMulSelectable) {
    this.context = context;
    Resources res = context.getResources();
    float density = res.getDisplayMetrics().density;
    allowDeselect = isMulSelectable;
    // Heights are given in dp and converted to pixels, e.g. at density 2.0 a cell is 64 px for one
    // line and 96 px for two.
    collapsedHeight = (int) (32 * density);
    expandedHeight = (int) (48 * density);
    normalColor = 0xff666666;
    selectedColor = 0xff0081ff;
    normalBackground = res.getDrawable(R.drawable.shape_filter_view_normal);
    selectedBackground = res.getDrawable(R.drawable.shape_filter_view_select);
  }

  /**
   * 根据字典项是否被选择，更换背景
   *
   * @param position 序号
   * @return 已选
   */
  private boolean isSelected(int position) {
    DictEntry item = items.get(position);
    return selectedKey != null && selectedKey.equals(item.getCode());
  }

  /**
   * 清空选择
   */
  private void clearSelection() {
    selectedKey = null;
  }

  /**
   * 获取当前选择的字典项
   *
   * @return code
   */
  public String getSelectedKey() {
    return selectedKey;
  }

  /**
   * 重新设置列表，（同时清空原有选择）
   *
   * @param newItems 字典项列表
   */
  public void setItems(List<DictEntry> newItems) {
    items = newItems;
    // newItems must not be null, since the loop reads it; one entry whose toString is longer than
    // 10 characters, e.g. 11, switches every cell to two lines.
    int newLineCount = 1;
    //判定排列为1行还是2行
    for (DictEntry item : newItems) {
      if (item.toString().length() > 10) {
        newLineCount = 2;
      }
    }
    lineCount = newLineCount;
    // The old selection is dropped even when the new list holds the same code.
    clearSelection();
  }

  private Context context;

  /**
   * 创建当前单元的控件
   *
   * @param parent   容器
   * @param viewType 布局
   * @return vh
   */
  @NonNull
  @Override
  public ChoiceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    // Inflates with the constructor's context; passing parent with attach false gives the view
    // layout params from the parent, which the height line below relies on.
    View view = LayoutInflater.from(context)
        .inflate(R.layout.item_list_multiple_choice_layout, parent, false);
    ChoiceViewHolder vh = new ChoiceViewHolder(view);
    vh.titleView = view.findViewById(R.id.tv_title_multiple_choice_layout);
    // Line count and height are set when the holder is created and again on every bind.
    vh.titleView.setLines(lineCount);
    // 动态调整每列高度
    view.getLayoutParams().height = lineCount == 1 ? collapsedHeight : expandedHeight;
    // 点击事件设置在item
    view.setOnClickListener(itemClickListener);
    return vh;
  }

  /**
   * Sets the selection without redrawing; a code not in items marks no cell.
   */
  public void setSelectedKey(String key) {
    selectedKey = key;
  }

  /**
   * 基本的信息绑定
   *
   * @param holder   vh
   * @param position 序号
   */
  @Override
  public void onBindViewHolder(@NonNull ChoiceViewHolder holder, int position) {
    DictEntry item = items.get(position);
    TextView textView = holder.titleView;
    // Applied again on bind because a recycled holder may have been created under an earlier
    // lineCount.
    textView.setLines(lineCount);
    holder.itemView.getLayoutParams().height = lineCount == 1 ? collapsedHeight : expandedHeight;
    textView.setText(item.toString());
    if (isSelected(position)) {
      textView.setTextColor(selectedColor);
      textView.setBackgroundDrawable(selectedBackground);
    } else {
      textView.setTextColor(normalColor);
      textView.setBackgroundDrawable(normalBackground);
    }
    // 设置点击监听器的tag
    holder.itemView.setTag(position);
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  /**
   * 设置某个字典项的选择结果
   *
   * @param position 序号
   * @param selected 是否选中
   * @return 对应的字典项
   */
  public DictEntry selectItem(int position, boolean selected) {
    // With selected true the entry's code replaces any selection; with false it clears only when
    // deselect is allowed and this entry is the selected one, otherwise nothing changes; the entry
    // is returned in every case.
    DictEntry item = items.get(position);
    if (selected) {
      this.selectedKey = item.getCode();
    } else if (allowDeselect) {
      // 多选情况下，如已选择，则再点击后取消选择
      if (selectedKey != null && selectedKey.equals(item.getCode())) {
        selectedKey = null;
      }
    }
    return item;
  }

  /**
   * 选择监听
   *
   * @param listener il
   */
  public void setSelectionListener(ItemSelectListener listener) {
    this.selectListener = listener;
  }

  // 点击事件统一放在itemView上
  private View.OnClickListener itemClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // 获取序号
      int position = (int) v.getTag();
      // 切换选择状态
      boolean select = !isSelected(position);
      // 尝试给自定义处理机会
      if (null != selectListener
          && selectListener.onItemSelected(items.get(position), select)) {
        // 自定义处理了，则不继续
        return;
      }
      // Example: with allowDeselect false, tapping the selected cell gives select false,
      // selectItem keeps the code, and onItemConfirm still reports false.
      selectItem(position, select);
      // Redraws every row, since the previously selected cell must also go back to the normal
      // style.
      notifyDataSetChanged();
      // 回调通知
      if (null != selectListener) {
        // Called only after the change, with the same select value that onItemSelected received.
        selectListener.onItemConfirm(items.get(position), select);
      }
    }
  };

  @Override
  public long getItemId(int position) {
    return position;
  }

  /**
   * 复用的控件布局
   */
  class ChoiceViewHolder extends RecyclerView.ViewHolder {

    public TextView titleView;// 标题

    public ChoiceViewHolder(@NonNull View itemView) {
      super(itemView);
    }
  }
}
