/*
 * Sets up a card list screen on top of the base list activity, with a work-record adapter, a
 * listener and four menu buttons. On initialization it picks content layout type 2, sets the
 * screen title, and hands the adapter to setItemAdapter. Taps on a card or on one of its menu
 * buttons are answered only with a long toast naming the row's 1-based number.
 */
package com.lorvetec.common.example;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.lorvetec.common.activity.BaseListActivity;
import com.lorvetec.common.dict.DictData;
import com.lorvetec.common.model.CardListAdapter;
import com.lorvetec.common.model.ItemButton;
import com.lorvetec.common.model.WorkflowRecord;
import com.lorvetec.common.view.ListItemDecorator;

import java.util.List;

public class CommonListActivity extends BaseListActivity {

    /**
     * Adds 1 to the adapter position, which starts at 0, before showing it. A button titled "删除"
     * gets its own message, and every other button puts its title in front. For example, "定位"
     * pressed on position 2 shows "定位第3条记录".
     */
    private CardListAdapter.ItemActionListener itemActionListener = new CardListAdapter.ItemActionListener() {
        @Override
        public void onItemAction(View view, ItemButton button, int position) {
            String title = button.getTitle();
            if (title.equals("删除")) {
                showToast("删除第" + (position + 1) + "条记录");
            } else {
                showToast(title + "第" + (position + 1) + "条记录");
            }
        }

        @Override
        public void onItemClick(View view, int position) {
            showToast("点击 position = " + (position + 1));
        }
    };

    /**
     * Uses the application context rather than the activity, and LENGTH_LONG for every message
     * this screen shows.
     */
    private void showToast(String content) {
        Toast.makeText(getApplicationContext(), content, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRecordClick(WorkflowRecord record, List<WorkflowRecord> allRecords) {

    }

    @Override
    public void bindRecordView(ListItemDecorator item, WorkflowRecord rawData) {

    }

    @Override
    public DictData buildDictData(List<WorkflowRecord> records, String flowName) {
        return null;
    }

    @Override
    public void filterRecords(List<WorkflowRecord> records, String flowName) {

    }

    @Override
    protected void onViewClick(View view) {

    }

    @Override
    protected void onInitialize(Bundle bundle) {
        super.onInitialize(bundle);
        setContentLayoutType(2);     // 设置内容布局样式
        setTitle("工作计划列表");                          // 设置标题
        CardListAdapter adapter = new WorkRecordAdapter(this);

        adapter.setItemActionListener(itemActionListener);
        // Each button gets Integer.MAX_VALUE as its first argument, a title and two opaque ARGB
        // colours. The title is also the key onItemAction compares against, so renaming "删除" here
        // changes which branch runs.
        adapter.addMenuItem(new ItemButton(Integer.MAX_VALUE, "仅自己可见"
                , 0xFF000000, 0xFFEFEFEF));
        adapter.addMenuItem(new ItemButton(Integer.MAX_VALUE, "移入关注"
                , 0xFFFFFFFF, 0xFFFDC400));
        adapter.addMenuItem(new ItemButton(Integer.MAX_VALUE, "定位"
                , 0xFFFFFFFF, 0xFFFE682A));
        adapter.addMenuItem(new ItemButton(Integer.MAX_VALUE, "删除"
                , 0xFFFFFFFF, 0xFFF60E01));
        setItemAdapter(adapter);
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public void onSearchCleared() {

    }
}
