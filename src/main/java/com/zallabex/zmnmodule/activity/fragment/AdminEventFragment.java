/*
 * Shows the records stored under one business key as an expandable timeline, read from the local
 * database ten rows at a time. createView inflates the layout, binds the views and resets upload
 * statuses. loadData queries the first page, switches between the empty and content views, picks
 * one of two adapters by ServerUrls.configVersion, expands every group and scrolls to the default
 * selection. A pull-up runs LoadMoreTask, which uses the current row count as the offset to append
 * the next page to the shared dataSet. A TrackUploadService finish listener added in onCreateBody
 * reloads the list, and onDestroyBody removes it.
 */
package com.zallabex.zmnmodule.activity.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.calvira.dradavo.base.BaseFragment;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.adapter.TimelineAdapter;
import com.zallabex.zmnmodule.adapter.TimelineAdapter2;
import com.zallabex.zmnmodule.bean.BusinessContentBean;
import com.zallabex.zmnmodule.bean.DataSet;
import com.zallabex.zmnmodule.db.DatabaseManager;
import com.zallabex.zmnmodule.track.ServerUrls;
import com.zallabex.zmnmodule.refresh.PullRefreshEvent;
import com.zallabex.zmnmodule.refresh.SKRPullRefreshLayout;
import com.zallabex.zmnmodule.utils.weight.TrackUploadService;

import java.util.ArrayList;
import java.util.List;

public class AdminEventFragment extends BaseFragment implements PullRefreshEvent.RefreshListener {
    private View emptyLayout;
    private RelativeLayout contentLayout;
    private SKRPullRefreshLayout refreshLayout;
    private TimelineAdapter eventLineAdapter;
    private TimelineAdapter2 eventListAdapter;
    private DataSet dataSet;
    private String businessKey;
    private ExpandableListView expandableListView;
    private Context context;
    private View rootView;
    private TrackUploadService.UploadFinishListener finishListener;

    // 仅执行数据库更新，绝不触碰 View 控件
    private void clearUploadStatus() {
        try {
            // In LIKE, '%' matches any run of characters and '_' matches exactly one, so '%_0_%'
            // matches any value with a 0 that has at least one character on each side. Every
            // matching row gets the same fixed status. Exceptions are printed and swallowed, so a
            // failed update does not stop view creation or a key change.
            DatabaseManager.getInstance().getBusinessContentDao().execSql("UPDATE TABLE_BUSINESS_CONTENT SET uploadLoadStatus='-1_-2_-2_1' WHERE uploadLoadStatus like '0%' or uploadLoadStatus like '%_0_%' or uploadLoadStatus like '%c%'");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both createView and setBusinessKey reach the database reset through this method.
     */
    private void resetUploadStatus() {
        clearUploadStatus();
    }

    private void loadData() {
        // businessKey is bound as a parameter to the bnusinessKey column, newest insertDate first,
        // limited to 10 rows. LoadMoreTask fetches the later pages.
        List<BusinessContentBean> beans = DatabaseManager.getInstance().getBusinessContentDao().queryList(
                "bnusinessKey=?", new String[]{businessKey}, "insertDate desc", "10");
        // A new DataSet is built on every call, so rows added by earlier load-more calls are
        // dropped and paging starts again from the first ten.
        dataSet = new DataSet();
        dataSet.setRows((ArrayList<BusinessContentBean>) beans);
        // An empty result returns before any adapter is set, so the list keeps whatever adapter it
        // had before.
        if (dataSet.size() == 0) {
            showEmpty();
            return;
        } else {
            showContent();
        }

        // Version 1 uses TimelineAdapter. Any other value hides group_tiao and uses
        // TimelineAdapter2. LoadMoreTask and scrollToGroupPosition only branch on the values 1 and
        // 2.
        if (ServerUrls.configVersion == 1) {
            eventLineAdapter = new TimelineAdapter(context, dataSet);
            expandableListView.setAdapter(eventLineAdapter);
        } else {
            rootView.findViewById(R.id.group_tiao).setVisibility(View.GONE);
            eventListAdapter = new TimelineAdapter2(context, dataSet);
            expandableListView.setAdapter(eventListAdapter);

        }
        //去掉默认指示器图标
        expandableListView.setGroupIndicator(null);
        // defaultSelection returns {0, 0}, so the first child of the first group is both selected
        // and used as the scroll target.
        int[] selPosition = defaultSelection();
        expandableListView.setSelectedChild(selPosition[0], selPosition[1], true);

        // 展开所有group
        for (int i = 0, count = dataSet.getDateList().size(); i < count; i++) {
            expandableListView.expandGroup(i);
        }

        scrollToGroupPosition(selPosition[0], selPosition[1]);

        //禁用分组点击事件
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
    }

    private void initViews() {
        contentLayout = rootView.findViewById(R.id.admin_event_line_rl);
        emptyLayout = rootView.findViewById(R.id.view_empty_list_layout);
        refreshLayout = rootView.findViewById(R.id.fg_refresh_Layout);
        // The fragment itself handles both gestures: a pull-down goes to onRefresh and a pull-up
        // goes to onLoadMore.
        refreshLayout.setOnStartListener(this);//设置刷新监听
        expandableListView = rootView.findViewById(R.id.admin_event_expandable_list_view);
    }


    /**
     * Both indicators are stopped, so this works whichever gesture started the animation.
     */
    private void finishRefresh() {
        refreshLayout.finishRefresh();
        refreshLayout.finishLoadMore();// 结束加载
    }

    public void showContent() {
        emptyLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreateBody(Bundle savedInstanceState) {
        super.onCreateBody(savedInstanceState);
        // The adapters and the LoadMoreTask toast use this context.
        context = getActivity();
        if (getArguments() != null) {
            // Without arguments businessKey stays null until setBusinessKey is called.
            businessKey = getArguments().getString("key");
        }
        // Reloads the list from the database whenever the uploader reports that it has finished.
        // loadData touches views, so the view must exist at that point. onDestroyBody removes it.
        TrackUploadService.getInstance().addFinishListener(finishListener = new TrackUploadService.UploadFinishListener() {
            @Override
            public void onFinished() {
                Log.e("AdminEventMineFragment", "uplodAndWriteFinish: ");
                loadData();
            }
        });
    }

    @Override
    public void onDestroyViewBody() throws Exception {
        super.onDestroyViewBody();
        loadData();
    }

    @Override
    public void onDestroyBody() throws Exception {
        super.onDestroyBody();
        // The same instance kept in finishListener is removed from the service's static listeners
        // list.
        TrackUploadService.listeners.remove(finishListener);
    }

    public void showEmpty() {
        emptyLayout.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
    }

    /**
     * The key is stored under "key", which onCreateBody reads back.
     */
    public static AdminEventFragment newInstance(String key) {
        AdminEventFragment fragment = new AdminEventFragment();
        Bundle bundle = new Bundle();
        bundle.putString("key", key);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onRefresh(PullRefreshEvent pullRefreshEvent) {
        finishRefresh();
    }

    @Override
    public void onLoadMore(PullRefreshEvent pullRefreshEvent) {
        new LoadMoreTask().execute();
    }

    /**
     * doInBackground only waits 200 ms. The database query and all view updates run in
     * onPostExecute on the main thread.
     */
    private class LoadMoreTask extends AsyncTask<Void, Void, String[]> {

        @Override
        protected String[] doInBackground(Void... voids) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(String[] strings) {
            // If nothing is loaded yet or the first page was empty, there is no offset to page
            // from, so the task just stops the indicator.
            if (dataSet == null || dataSet.getRows().isEmpty()) {
                finishRefresh();
                return;
            }

            // The loaded row count becomes the OFFSET. With 10 rows loaded the query ends in
            // "LIMIT 10,10", which returns rows 11 to 20 in insertDate descending order.
            int original = dataSet.getRows().size();
            // The key is placed inline in the SQL, with single quotes doubled to form a SQL string
            // literal. String.valueOf turns a null key into the text "null".
            String sql = "select * from TABLE_BUSINESS_CONTENT where bnusinessKey = '" + String.valueOf(businessKey).replace("'", "''") + "' order by insertDate desc LIMIT " + original + ",10";

            List<BusinessContentBean> beans = DatabaseManager.getInstance().getBusinessContentDao().queryRaw(sql);
            for (int i = 0; i < beans.size(); i++) {
                dataSet.addRow(beans.get(i));
            }

            int newSize = dataSet.getRows().size();
            // If no rows were added, the user gets a toast and no adapter is notified.
            if (original == newSize) {
                Toast.makeText(context, "已经为最新数据！", Toast.LENGTH_LONG).show();
                finishRefresh();
            } else {
                if (dataSet.size() == 0) {
                    showEmpty();
                    return;
                } else {
                    showContent();
                }
                // Only the adapter that loadData created for configVersion 1 or 2 is notified.
                if (ServerUrls.configVersion == 1) {
                    eventLineAdapter.notifyDataSetChanged();
                } else if (ServerUrls.configVersion == 2) {
                    eventListAdapter.notifyDataSetChanged();
                }
                finishRefresh();
                // The list goes back to the top. The group count is then read again from dataSet,
                // so any groups added by the new rows are expanded as well.
                expandableListView.setSelection(0);
                // 展开所有group
                for (int i = 0, count = dataSet.getDateList().size(); i < count; i++) {
                    expandableListView.expandGroup(i);
                }
                super.onPostExecute(strings);
            }
        }

    }

    /**
     * Changing the key resets the database statuses but does not reload the list. The next
     * loadData or load-more call uses the new key.
     */
    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
        // 每次切换 Key 时清空数据库暂存态
        resetUploadStatus();
    }

    public int[] defaultSelection() {
        return new int[]{0, 0};
    }

    /**
     * The flat position counts one header row for each earlier group, plus its child count if that
     * group is expanded. Example: target group 2 and child 0, with group 0 expanded holding 3
     * children and group 1 collapsed. The loop gives 1+3+1 = 5, then 5+1+0 = 6. For {0, 0} the
     * loop is skipped and the position is 1.
     */
    public void scrollToGroupPosition(int groupPosition, int childPosition) {
        int position = 0; // 要移动的位置
        // 计算要移动的位置
        for (int i = 0; i < groupPosition; i++) {
            position++;
            if (expandableListView.isGroupExpanded(i)) {
                if (ServerUrls.configVersion == 1) {
                    position += eventLineAdapter.getChildrenCount(i);
                } else if (ServerUrls.configVersion == 2) {
                    position += eventListAdapter.getChildrenCount(i);
                }

            }
        }
        position = position + 1 + childPosition;  // 1是第一组
        // 使用 smoothScrollToPosition 方法移动到指定位置
        expandableListView.smoothScrollToPosition(position);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the view. initViews must
        // run here because loadData and showEmpty use the fields it sets.
        rootView = inflater.inflate(R.layout.fragment_admin_event_line, container, false);
        initViews();
        resetUploadStatus();
        return rootView;
    }
}
