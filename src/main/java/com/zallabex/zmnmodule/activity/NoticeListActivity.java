/*
 * Shows the notices screen as an expandable list whose adapter is picked by
 * ServerUrls.configVersion: 1 uses the timeline adapter, 2 hides the group_tiao view and uses the
 * notice adapter, and any other value leaves the list with no adapter set. Groups are expanded at
 * start, and group clicks are consumed so they cannot be collapsed. Child clicks show a toast with
 * their positions.
 */
package com.zallabex.zmnmodule.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.adapter.NoticeExpandableAdapter;
import com.zallabex.zmnmodule.adapter.TimelineExpandableAdapter;
import com.zallabex.zmnmodule.track.ServerUrls;

public class NoticeListActivity extends BaseExpandableListActivity {
    private ExpandableListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText("通知公告");
        setBackClickListener(null);
        initList();
    }

    private void initList() {

        listView = getExpandableListView();

        listView = getExpandableListView();

        int configVersion = ServerUrls.configVersion;
        if (configVersion == 1) {
            listView.setAdapter(new TimelineExpandableAdapter(this));
        } else if (configVersion == 2) {
            findViewById(R.id.group_tiao).setVisibility(View.GONE);
            listView.setAdapter(new NoticeExpandableAdapter(this));
        }

        listView.setGroupIndicator(null);// 去掉默认带的箭头
        listView.setSelection(0);// 设置默认选中项

        // 遍历所有group,将所有项设置成默认展开
        int groupCount = listView.getCount();
        for (int i = 0; i < groupCount; i++) {
            listView.expandGroup(i);
        }

        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                // Returning true marks the click as handled, so the default expand/collapse toggle
                // never runs and the groups expanded above stay open.
                return true;
            }
        });
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition,
                                        long id) {
                // 点击子条目的时候
                Toast.makeText(NoticeListActivity.this, groupPosition + "_" + childPosition, Toast.LENGTH_LONG).show();

                // Returning false lets the list go on with its own child-click handling after the
                // toast. The toast shows the positions as "group_child", e.g. "0_2" for the third
                // child of the first group.
                return false;
            }
        });
    }
}
