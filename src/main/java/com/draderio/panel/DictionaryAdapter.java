/*
 * Feeds a list of dictionary items into an AdapterView, showing each one as
 * FieldInfo.getDisplayText for the current mode in an item_dictionary row. When multi-choice is
 * on, rows for items in selectedItems get a blue-grey background and the other rows get
 * white-grey.
 */
package com.draderio.panel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.draderio.R;
import com.draderio.core.data.table.FieldInfo;
import com.draderio.core.data.dictionary.DictionaryItem;

import java.util.ArrayList;
import java.util.List;

public class DictionaryAdapter extends BaseAdapter {

	private Context context;
	private List<DictionaryItem> items = new ArrayList<DictionaryItem>();
	private int mode;
	private boolean multiChoice;
	// 当前选择的项数据
	private ArrayList<DictionaryItem> selectedItems = new ArrayList<DictionaryItem>();

	public DictionaryAdapter(Context context, List<DictionaryItem> items) {
		this.context = context;
		this.items = items;
	}

	public void setItems(List<DictionaryItem> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public DictionaryItem getItem(int position) {

		return items.get(position);
	}

	@Override
	public long getItemId(int position) {

		// The row id is just the position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		// Recycled rows reuse the TextView kept in their ViewHolder tag instead of calling
		// findViewById again.
		if (convertView == null) {

			convertView = LayoutInflater.from(context).inflate(R.layout.item_dictionary, parent, false);
			holder = new ViewHolder();
			holder.textView = (TextView) convertView.findViewById(R.id.dic_item);

			convertView.setTag(holder);

		} else {

			holder = (ViewHolder) convertView.getTag();

		}

		DictionaryItem item = items.get(position);
		// setMode does not notify, so a new mode shows only when rows are next drawn.
		holder.textView.setText(FieldInfo.getDisplayText(mode, item));

		// 判断多选状态下是否需要设置选中的背景 
		if (multiChoice) {
			// contains depends on DictionaryItem equality to match selected entries.
			if (selectedItems.contains(item)) {
				convertView.setBackgroundResource(R.drawable.selector_blue_grey);
			} else {
				convertView.setBackgroundResource(R.drawable.selector_white_grey);
			}
		} else {
			// Outside multi-choice every row gets the same background, whatever is selected.
			convertView.setBackgroundResource(R.drawable.selector_white_grey);
		}

		return convertView;
	}

	class ViewHolder {

		private TextView textView;
	}

	public void setSelectedItems(ArrayList<DictionaryItem> items) {

		if (items == null) {
			this.selectedItems = new ArrayList<DictionaryItem>();
		} else {
			// The list is kept by reference, so the caller's later changes show up on the next
			// redraw.
			this.selectedItems = items;
		}
		notifyDataSetChanged();
	}

	public void setChoiceMode(int choiceMode) {
		// Only choice mode 1 turns on selection highlighting.
		this.multiChoice = (1 == choiceMode);
		notifyDataSetChanged();
	}

}
