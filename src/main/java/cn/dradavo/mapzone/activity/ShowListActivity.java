/*
 * Lists twenty generated project entries and offers a popup menu. Its delete entry switches the
 * adapter into select mode and shows a bar with select-all, invert, delete and cancel. The bar is
 * looked up and configured once, then only shown or hidden. While the bar is visible, back just
 * leaves select mode; otherwise back resets the application's page mode to 0 and finishes.
 */
package cn.dradavo.mapzone.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.ProjectListAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.MapProjectBean;
import cn.dradavo.mapzone.view.ActionPopupMenu;
import cn.dradavo.mapzone.wiget.ButtonBar;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.task2.ItemClickListener;
import com.calvira.dradavo.task2.SafeClickListener;

import java.util.ArrayList;

/**
 * 显示数据列表，进行列表批量删除等操作
 */

public class ShowListActivity extends MzTitleBarActivity {

	private ListView listView;
	private ArrayList<MapProjectBean> projects;
	private ProjectListAdapter adapter;

	private ButtonBar buttonBar;

	/**
	 * With the bar showing, back only clears select mode, hides the bar and returns true to stop
	 * further handling. Otherwise page mode is reset, finish is called here, and false is
	 * returned.
	 */
	@Override
	protected boolean isBackIntercepted() {
		if (buttonBar != null && buttonBar.isShown()) {
			adapter.setSelectMode(0);
			buttonBar.setVisibility(View.GONE);
			return true;
		}
		MapzoneApplication.getInstance().setPageMode(0);
		finish();
		return false;
	}

	@Override
	protected void onInitialize(Bundle savedInstanceState) {
		super.onInitialize(savedInstanceState);
		setContentView(R.layout.activity_showlist_main);

		setToolbarVisible(true);
		setTitle("\u5217\u8868\u64cd\u4f5c");
		reportMessage("\u5217\u8868\u64cd\u4f5c");
		initList();

		addIconMenuItem(R.drawable.ic_menu_black, new SafeClickListener() {

			@Override
			public void onClick_try(View v) throws Exception {
				// The icon list and the label list are parallel, and their positions match the
				// switch below.
				ArrayList<Integer> iconRes = new ArrayList<>();
				iconRes.add(R.drawable.ic_compass);
				iconRes.add(R.drawable.ic_compass);

				ArrayList<String> labelText = new ArrayList<>();
				labelText.add("\u65b0 \u5efa");
				labelText.add("\u5220 \u9664");

				ActionPopupMenu popupMenu = new ActionPopupMenu(ShowListActivity.this, v, iconRes, labelText, false,
						new ItemClickListener() {

							@Override
							public void onItemClick_try(AdapterView<?> parent, View view, int position, long id) {
								// Position 0 only shows a toast. Position 1 sets select mode 1 on
								// the adapter before showing the bar.
								switch (position) {
								case 0:
									Toast.makeText(context, "\u53bb\u65b0\u5efa", Toast.LENGTH_SHORT).show();
									break;
								case 1:
									setActionInfo("\u5220\u9664");

									adapter.setSelectMode(1);
									showDeleteBar();

									break;
								default:
									break;
								}
							}

						});
				popupMenu.show();
			}
		});

		RunLogger.log("ShowListActivity\uff0c\u5217\u8868\u64cd\u4f5c");

	}

	/**
	 * The first call finds the bar and sets its four items and listener. Later calls reuse it and
	 * only make it visible, so any change to the items or the listener belongs inside the null
	 * check.
	 */
	private void showDeleteBar() {
		if (buttonBar == null) {
			buttonBar = (ButtonBar) findViewById(R.id.list_delete_bar);
			ArrayList<ButtonBar.BarItem> barItem = new ArrayList<>();
			barItem.add(new ButtonBar.BarItem(1, "\u5168\u9009", getString(R.string.qingchuxuanze)));
			barItem.add(new ButtonBar.BarItem(1, "\u53cd\u9009", getString(R.string.mz_fanxuan)));
			barItem.add(new ButtonBar.BarItem(1, "\u5220\u9664", getString(R.string.mz_shanchu)));
			barItem.add(new ButtonBar.BarItem(1, "\u53d6\u6d88", getString(R.string.mz_cancel)));

			buttonBar.setWeightSum(5);
			buttonBar.setContent(barItem);

			buttonBar.setOnBarClickListener(new ButtonBar.OnBarClickListener() {

				@Override
				public void onBarClick(View v, int position) {
					// Positions follow the order in which the items were added: 0 selects all, 1
					// inverts the selection, 2 deletes the selected entries, and 3 leaves select
					// mode and hides the bar.
					switch (position) {
					case 0:
						// 全选
						adapter.selectAll();
						break;
					case 1:
						// 反选
						adapter.invertSelection();
						break;
					case 2:
						// 删除
						adapter.deleteSelected();

						break;
					case 3:
						// 取消
						adapter.setSelectMode(0);
						buttonBar.setVisibility(View.GONE);
					default:
						break;
					}
				}

				@Override
				public void onBarClose() {

				}
			});
		}

		buttonBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Fills the list with twenty beans whose names embed the loop index 0 to 19, then binds them
	 * through ProjectListAdapter.
	 */
	private void initList() {

		listView = (ListView) findViewById(R.id.aty_showlistd_main_lv);
		projects = new ArrayList<>();
		for (int i = 0; i < 20; i++) {
			MapProjectBean bean = new MapProjectBean();
			bean.setProjectName("\u7b2c" + i + "\u9879");
			projects.add(bean);
		}
		adapter = new ProjectListAdapter(this, projects);
		listView.setAdapter(adapter);
	}

}
