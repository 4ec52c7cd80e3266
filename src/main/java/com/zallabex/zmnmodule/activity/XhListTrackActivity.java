/*
 * Lists patrol tracks in an ExpandableListView whose groups stay expanded, choosing the adapter
 * from ServerUrls.configVersion: TrackTimelineAdapter for 1, or TrackTimelineAdapter2 for 2, which
 * also hides the group_tiao view. An optional EVENT_SELECT_POS intent extra of the form
 * "group_child" picks the child to select and scroll to. The activity registers itself with
 * TrackManager, and onAction reloads the active adapter's tracks and redraws the list.
 * showProgress and hideProgress show a progress panel that blocks touch input until it is hidden
 * or a 15 second timeout finds no progress.
 */
package com.zallabex.zmnmodule.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradavo.mapzone.view.ProjectFileUtils;

import com.calvira.dradavo.common.ToastUtils;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.adapter.TrackTimelineAdapter;
import com.zallabex.zmnmodule.adapter.TrackTimelineAdapter2;
import com.zallabex.zmnmodule.card.PatrolCardModel;
import com.zallabex.zmnmodule.card.RecordListener;
import com.draderio.core.action.ActionListener;
import com.zallabex.zmnmodule.manager.session.TrackManager;
import com.zallabex.zmnmodule.track.ServerUrls;

public class XhListTrackActivity extends BaseExpandableListActivity implements ActionListener {

    ExpandableListView expandableListView;
    TrackTimelineAdapter groupAdapter;
    TrackTimelineAdapter2 childAdapter;
    private LinearLayout processLayout;
    private TextView processHint;
    private ProgressBar processBar;
    private Handler handler = new Handler();
    private Runnable timeoutRunnable;

    /**
     * Only one adapter field is filled; for a configVersion other than 1 or 2 neither is created
     * and the list gets no adapter.
     */
    private void initAdapter() {
        if (ServerUrls.configVersion == 1) {
            groupAdapter = new TrackTimelineAdapter(this, processBar);
        }else if (ServerUrls.configVersion == 2) {
            findViewById(R.id.group_tiao).setVisibility(View.GONE);
            childAdapter = new TrackTimelineAdapter2(this, processBar);
        }
        expandableListView = getExpandableListView();
        setupList();
    }

    private void setupList() {
        if (ServerUrls.configVersion == 1) {
            expandableListView.setAdapter(groupAdapter);
            groupAdapter.notifyDataSetChanged();
        }else if (ServerUrls.configVersion == 2) {
            expandableListView.setAdapter(childAdapter);
            childAdapter.notifyDataSetChanged();
        }
        expandableListView.setGroupIndicator(null);
        // 选中并滚动到目标 child
        int[] index = getSelectedPositions();
        // The selection comes from getSelectedPositions, which falls back to group 0, child 0.
        expandableListView.setSelectedChild(index[0], index[1], true);

        // The group count is read from the adapter actually attached, so the loop runs zero times
        // when none was set.
        for (int i = 0, count = expandableListView.getExpandableListAdapter() == null ? 0 : expandableListView.getExpandableListAdapter().getGroupCount(); i < count; i++) {
            expandableListView.expandGroup(i);
        }

        // 滚动
        scrollToSelected(index[0], index[1]);

        // 禁用点击展开/折叠，始终保持展开状态
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // 返回 true 表示事件已处理，阻止默认的展开/折叠行为
                // 分组始终保持展开状态，不允许折叠
                return true;
            }
        });

        // 处理 child 点击事件
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                // The toast shows the clicked indices, e.g. "2_3"; returning false leaves the
                // click to default handling.
                Toast.makeText(XhListTrackActivity.this, groupPosition +"_"+ childPosition, Toast.LENGTH_LONG).show();
                return false;
            }
        });
    }


    private void bindViews() {
        processLayout = findViewById(R.id.process_layout);
        processHint = findViewById(R.id.process_hint);
        processBar = findViewById(R.id.process_bar);
    }


    /**
     * Computes the flat list index by counting one row per group header plus the children of each
     * expanded group before the target. Example: groupPos 2, childPos 1, with groups 0 and 1
     * expanded holding 3 and 4 children: (1+3)+(1+4)=9 is the target header, then +1+1 gives 11.
     */
    public void scrollToSelected(int groupPos, int childPos) {
        int flatPosition = 0;
        // 遍历所有分组，计算目标 child 在平铺列表中的位置
        for (int i = 0; i < groupPos; i++) {
            flatPosition++; // 每个分组标题占一个位置
            if (expandableListView.isGroupExpanded(i)) {
                // 获取该分组下children数量
                int childrenCount = 0;
                if (ServerUrls.configVersion == 1) {
                    childrenCount = groupAdapter.getChildrenCount(i);
                }else if (ServerUrls.configVersion == 2){
                    childrenCount = childAdapter.getChildrenCount(i);
                }
                flatPosition += childrenCount;
            }
        }
        // 加上目标 child 本身的位置偏移
        flatPosition += (1 + childPos);
        expandableListView.smoothScrollToPosition(flatPosition);
    }


    //显示进度提示，期间屏蔽触摸
    public void showProgress(String hint) {
        // FLAG_NOT_TOUCHABLE keeps touches from reaching the window until hideProgress clears it.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        );
        // The bar is reset to 0 so the timeout can tell whether any progress was set on it since.
        processBar.setProgress(0);
        processHint.setText(hint);
        processLayout.setVisibility(View.VISIBLE);
        //超时自动隐藏进度条 -----设置15秒
        handler.postDelayed(timeoutRunnable = () -> {
            if(processBar.getProgress() == 0){
                hideProgress();
                ToastUtils.showToast(this, "轨迹同步失败，请检查巡护卡是否连接");
            }
        },15000L); // 15秒
    }

    public void hideProgress() {
        // Cancelling the pending timeout stops it from hiding the panel or toasting after it was
        // already closed.
        if (timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
        }
        processHint.setText("");
        processLayout.setVisibility(View.GONE);
        getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        );
    }

    /**
     * Examples: "2_5" gives {2, 5}; a null intent, a missing or empty extra, or a value without
     * "_" gives {0, 0}. Each part goes to ProjectFileUtils.parseInt with 0 as its second argument.
     */
    public int[] getSelectedPositions() {
        int[] index = new int[2];
        Intent intent = getIntent();
        if (intent == null) {
            index[0] = 0;
            index[1] = 0;
            return index;
        }
        String eventSelectPos = intent.getStringExtra("EVENT_SELECT_POS");
        if (TextUtils.isEmpty(eventSelectPos)) {
            index[0] = 0;
            index[1] = 0;
            return index;
        }
        if (eventSelectPos.contains("_")) {
            String[] pos = eventSelectPos.split("_");
            index[0] = ProjectFileUtils.parseInt(pos[0], 0);
            index[1] = ProjectFileUtils.parseInt(pos[1], 0);
        }
        else {
            index[0] = 0;
            index[1] = 0;
        }
        return index;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText("巡护轨迹");
        setBackClickListener((View.OnClickListener) null);
        expandableListView = getExpandableListView();
        // bindViews must run before initAdapter, since both adapters are constructed with
        // processBar.
        bindViews();
        initAdapter();
        //注册监听
        TrackManager.getInstance().setTrackInfo(this);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the record listener on the PatrolCardModel singleton when the screen is
        // destroyed.
        PatrolCardModel.getInstance().setRecordListener((RecordListener) null);
    }



    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the active adapter each time the activity returns to the foreground.
        if (ServerUrls.configVersion == 1) {
            groupAdapter.notifyDataSetChanged();
        }else if(ServerUrls.configVersion == 2) {
            childAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onAction() {
        Log.e("uploadSeccess", "uploadSeccess: " );
        // Each branch checks its adapter for null, reloads the tracks, then notifies so the list
        // redraws with the new data.
        if (ServerUrls.configVersion == 1) {
            if (groupAdapter != null) {
                groupAdapter.loadTracks();
                //显示数据
                groupAdapter.notifyDataSetChanged();
            }
        }else if (ServerUrls.configVersion == 2){
            if (childAdapter != null) {
                childAdapter.loadTracks();
                //显示数据
                childAdapter.notifyDataSetChanged();
            }
        }
    }
}
