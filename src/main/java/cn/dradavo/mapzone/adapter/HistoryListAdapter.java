/*
 * Shows query history entries as single text rows, using each item's toString. Tapping a row asks
 * the query fragment to open that entry. Long-pressing a row shows a popup with one delete action;
 * after the user confirms, the fragment deletes the entry by its position.
 */
package cn.dradavo.mapzone.adapter;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.common2.AppConfig;
import cn.dradavo.mapzone.fragment.query.QueryFragment;
import cn.dradavo.mapzone.query.bean.QueryItem;
import cn.dradavo.mapzone.view.ActionPopupMenu;
import com.calvira.dradavo.task2.ItemClickListener;
import com.calvira.dradavo.view.DialogHelper;

import java.util.ArrayList;
import java.util.List;

public class HistoryListAdapter extends BaseBeanAdapter<QueryItem> {
	private QueryFragment historyListener;

	public HistoryListAdapter(Context context, List<QueryItem> items, QueryFragment fragment) {
		super(context, items);

		this.setLongClickEnabled(true);
		this.historyListener = fragment;
	}

	@Override
	protected void onClickItem(View view, final int position) {
		historyListener.openHistory(this.dataList.get(position));
	}

	@Override
	public void setItems(List<QueryItem> list) {
		// The list is only replaced, and nothing is notified here, so the caller must refresh the
		// list view.
		this.dataList = list;
	}

	@Override
	protected View createItemView(int i, View convertView, ViewGroup viewGroup) {
		TextView textView = null;
		View localView = convertView;
		// A recycled view is reused as it is, because the row layout's root is itself the
		// TextView. This cast depends on that.
		if (localView == null) {
			textView = ((TextView)this.inflater.inflate(R.layout.item_history_listview, viewGroup, false));
			localView = textView;
		}

		else {
			textView = ((TextView)convertView);
		}

		textView.setText(this.getItem(i).toString());

		return localView;
	}

	@Override
	protected void onItemLongClick(View view, final int position) {
		ArrayList<Integer> resIds = new ArrayList<Integer>();
		resIds.add(R.drawable.ic_mlist_popup_delete);
		ArrayList<String> labels_fore = new ArrayList<String>();
		labels_fore.add("删除");
		new ActionPopupMenu(context, view, resIds, labels_fore, true,
				new ItemClickListener() {

					@Override
					public void onItemClick_try(AdapterView<?> parent, View view, int which, long id) {
						// The menu has only one entry, delete, at index 0.
						if (which == 0) {
							confirmDelete(context, position);
						}
					}
				});
	}

	private void confirmDelete(Context context, int position) {
		// The position is captured at the long press, so the deleted entry is whichever one holds
		// that index when the user confirms.
		DialogHelper.getInstance().showCancelableMessage(context, AppConfig.appName, "确定删除本条历史数据?", false, new DialogHelper.SafeClickListener() {
			@Override
			public void onClickListener_try(View v, Dialog dialog) {
				dialog.dismiss();
				// The same callback handles both dialog buttons. Cancel returns early, and any
				// other button goes on to delete.
				if (v.getId() == R.id.dialog_cancel) {
					return;
				}
				historyListener.deleteHistory(position);
			}
		});
	}
}
