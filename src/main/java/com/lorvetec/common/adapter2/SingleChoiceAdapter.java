/*
 * Shows key/value pairs as rows and keeps at most one selected pair, matched by equals. Tapping a
 * row toggles it: another row becomes the selection, the selected row clears it, then all rows are
 * redrawn and OnChoiceListener gets the new selection or null. Each row shows the value and, when
 * that text is cut off on its second line, a button that opens a dialog with the full value.
 */
package com.lorvetec.common.adapter2;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.R;
import com.lorvetec.common.form.cell.FieldPair;

import java.util.ArrayList;
import java.util.List;

public class SingleChoiceAdapter extends RecyclerView.Adapter<SingleChoiceAdapter.ItemViewHolder> {

  private List<FieldPair> items = new ArrayList<>();
  /**
   * Matched by equals, and setItems does not clear it, so an equal pair in a new list stays
   * selected.
   */
  private FieldPair selectedItem;
  private OnChoiceListener choiceListener;
  private Context context;

  public SingleChoiceAdapter(Context context) {
    this.context = context;
  }

  public FieldPair getSelectedItem() {
    return selectedItem;
  }

  public void setItems(List<FieldPair> items) {
    // Stores the list by reference and does not notify the RecyclerView.
    this.items = items;
    onItemsChanged();
  }

  private void onItemsChanged() {

  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  @Override
  public void onBindViewHolder(ItemViewHolder holder, int position) {
    FieldPair data = items.get(position);
    holder.bind(data, position, isSelected(data));
  }

  @Override
  public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(context)
        .inflate(R.layout.item_text_template_layout, parent, false);
    // Row taps go to the adapter's shared listener, while the show-more button is handled by the
    // holder itself.
    return new ItemViewHolder(view, clickListener);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  private boolean isSelected(FieldPair item) {
    return selectedItem != null && selectedItem.equals(item);
  }

  private View.OnClickListener clickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // The position comes from the tag set in bind.
      final int position = (int) v.getTag();
      final FieldPair item = items.get(position);
      if (isSelected(item)) {
        selectedItem = null;
      } else {
        selectedItem = item;
      }
      // 刷新选中状态
      notifyDataSetChanged();
      if (null != choiceListener) {
        // Receives null when the tap cleared the selection; the returned boolean is not used here.
        choiceListener.onItemSelecting(selectedItem);
      }
    }
  };

  class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public TextView titleView;
    public TextView contentView;
    private final View showMoreButton;
    private String detailText;

    public ItemViewHolder(View itemView, View.OnClickListener clickListener) {
      super(itemView);
      showMoreButton = itemView.findViewById(R.id.tv_show_more);
      titleView = itemView.findViewById(R.id.tv_title);
      contentView = itemView.findViewById(R.id.tv_content);
      itemView.setOnClickListener(clickListener);
      showMoreButton.setOnClickListener(this);
    }

    public void bind(FieldPair data, int position, boolean selected) {
      titleView.setText(data.getKey());
      detailText = data.getValue();
      contentView.setText(data.getValue());
      // getLayout can be null before the view's first layout, in which case the button stays
      // hidden.
      boolean isOver = isEllipsized(contentView);
      showMoreButton.setVisibility(isOver ? View.VISIBLE : View.GONE);
      // The button background uses one color for a selected row and another otherwise.
      showMoreButton.setBackgroundColor(selected ? 0xffe6f4ff : 0xffffffff);

      itemView.setSelected(selected);
      // 设置tag，供点击时候判断
      itemView.setTag(position);
      showMoreButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
      // Shows the title and the full stored value; the button has no listener, so tapping it only
      // dismisses the dialog.
      new AlertDialog.Builder(v.getContext())
          .setTitle(titleView.getText().toString())
          .setMessage(detailText)
          .setPositiveButton("关闭", null)
          .show();
    }

    private boolean isEllipsized(TextView tv) {
      Layout layout = tv.getLayout();
      if (layout == null) {
        return false;
      }

      // 至少两行且第二行被省略时，视为有更多内容
      boolean lineCountOk = tv.getLayout().getLineCount() >= 2;
      // Index 1 is the second line, and a count above zero means characters there were replaced by
      // an ellipsis; one-line text always gives false.
      return lineCountOk && tv.getLayout().getEllipsisCount(1) > 0;
    }
  }

  public interface OnChoiceListener {
    /**
     * 选项发生变化
     *
     * @param selected 选中值
     */
    boolean onItemSelecting(FieldPair selected);
  }

  public void setChoiceListener(OnChoiceListener choiceListener) {
    this.choiceListener = choiceListener;
  }

}
