/*
 * Home screen that lists business functions in a RecyclerView and sends taps to the track list,
 * notice list, admin event list or timeline screens. The constructor creates a location callback
 * and registers the fragment with NoticeLoop. createView adds that callback to MapzoneApplication
 * and builds the adapter from BusinessCheckManager's structs. The "通知公告" item fetches notices in a
 * LoadingTask, stores each one through the config DAO, and then opens NoticeListActivity only if
 * stored notices exist. Several lifecycle hooks and callbacks just call notifyDataSetChanged when
 * the adapter exists.
 */
package com.zallabex.zmnmodule.activity.fragment;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.callback.LocationCallback;

import com.google.gson.Gson;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.NetworkUtils;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.task.LoadingTask;
import com.calvira.dradavo.task.TaskCallback;
import com.calvira.dradavo.view.DialogHelper;
import com.zallabex.zmnmodule.track.ServiceLocator;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.adapter.AppListAdapter;
import com.zallabex.zmnmodule.adapter.ItemCallback;
import com.zallabex.zmnmodule.activity.NoticeListActivity;
import com.zallabex.zmnmodule.activity.TimeLineActivity;
import com.zallabex.zmnmodule.activity.XHAdminEventListActivity;
import com.zallabex.zmnmodule.activity.XHMainActivity;
import com.zallabex.zmnmodule.activity.XhListTrackActivity;
import com.zallabex.zmnmodule.bean.BusinessContentBean;
import com.zallabex.zmnmodule.bean.BusinessStruct;
import com.zallabex.zmnmodule.bean.LoopEntity;
import com.zallabex.zmnmodule.bean.XhNotice;
import com.zallabex.zmnmodule.bean.XhUser;
import com.zallabex.zmnmodule.db.DatabaseManager;
import com.zallabex.zmnmodule.ui.ActivityTransition;
import com.zallabex.zmnmodule.util.EncodeUtil;
import com.zallabex.zmnmodule.service.NoticeLoop;
import com.zallabex.zmnmodule.business.BusinessCheckManager;
import com.zallabex.zmnmodule.manager.session.TrackManager;
import com.zallabex.zmnmodule.login2.UserSession;
import com.zallabex.zmnmodule.utils.weight.LoadingDialog;
import app.track.TrackDataBase;
import app.track.TrackPoint;
import app.track.TrackRecord;

import java.util.List;

public class HomeFragment extends BaseFragment implements NoticeLoop.NoticeCallback {
    private AppListAdapter funcAdapter;
    private RecyclerView recyclerView;
    private LoadingDialog loadingDialog;

    /**
     * The callback is created in the constructor, added in createView and removed in onStartBody
     * once the adapter exists.
     */
    LocationCallback locationListener;

    public HomeFragment() {
        // The callback exists before any view does, so it checks funcAdapter for null in case a
        // location arrives before createView has run.
        locationListener = new LocationCallback() {
            @Override
            public void onLocationChanged(Location location, TrackPoint trackPoint) {
                if (funcAdapter != null) {
                    funcAdapter.notifyDataSetChanged();// 刷新
                }
            }
        };
        // This registration happens at construction, before any view exists, which is why
        // onNoticesReceived also checks the adapter for null.
        NoticeLoop.setCallback(this);
    }

    private void requestNotification() {
        // A state of NETWORK_NO, or a state other than that with isConnected false, opens the list
        // from notices already stored. Only a connected device fetches new notices first.
        if (NetworkUtils.getNetworkState() != NetworkUtils.NetworkState.NETWORK_NO) {
            if (!NetworkUtils.isConnected()) {
                openNoticeList();
            } else {
                {
                    showLoading();
                    // The task's own dialog is turned off below. The fragment's LoadingDialog from
                    // showLoading is used instead and is dismissed in onResult.
                    LoadingTask loadingTask = new LoadingTask(getActivity(), "数据请求中...", new TaskCallback() {


                        @Override
                        public Object compute() throws Exception {
                            // onResult ignores the value compute returns and opens the notice list
                            // either way. The return value only marks whether anything was parsed.
                            String result = ServiceLocator.getInstance().getStorage().fetchNoticeInfo();
                            RunLogger.log("HomeFragment requestNotificationData result->" + result);
                            // A null, empty or "0" response means there is no data.
                            if (TextUtils.isEmpty(result) || result.length() == 0 || result.equals("0")) {
                                return false;
                            } else {
                                // Any response that does not start with '{' is treated as Base64
                                // and decoded. A decoded value of "101" stops processing.
                                if (!result.startsWith("{")) {
                                    result = EncodeUtil.base64Decode(result);
                                    if (result.equals("101")) {
                                        RunLogger.log("HomeFragment requestNotificationData result.equals(XH_BASE64_PARSE_EXCEPTION)");
                                        return false;
                                    }
                                }
                                // 使用Gson解析JSON数据
                                Gson gson = new Gson();
                                LoopEntity loopEntity = gson.fromJson(result, LoopEntity.class);
                                if (loopEntity == null) {
                                    RunLogger.log("HomeFragment requestNotificationData loopEntity == null");
                                    return false;
                                }
                                RunLogger.log("HomeFragment requestNotificationData loopEntity.getStatus()->" + loopEntity.getStatus());
                                // Only status "0" saves messages. Any other status still falls
                                // through and returns true.
                                if (loopEntity.getStatus() != null && loopEntity.getStatus().equals("0")) {
                                    // 数据获取成功
                                    LoopEntity.Data data = loopEntity.getData();
                                    if (data != null) {
                                        List<LoopEntity.Massage> massages = data.getMassage();
                                        if (massages != null) {
                                            // 循环处理每一条信息的内容
                                            for (LoopEntity.Massage m : massages) {
                                                try {
                                                    XhNotice xhNotice = new XhNotice();
                                                    xhNotice.setMsg_content(m.getContent());
                                                    xhNotice.setMsg_time(m.getTime());
                                                    xhNotice.setSender(m.getSender());
                                                    // Urgency must parse as an int. The exception is
                                                    // caught per message, so one bad message is logged
                                                    // and the rest are still saved.
                                                    xhNotice.setMsg_priority(Integer.parseInt(m.getUrgency()));
                                                    // 将历史通知保存到数据库
                                                    DatabaseManager.getInstance().getConfigDao().save(-1, xhNotice);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    RunLogger.log("HomeFragment requestNotificationData   Exception->" + e.getMessage());
                                                }
                                            }
                                        } else {
                                            RunLogger.log("HomeFragment requestNotificationData  massages = null");
                                        }
                                    } else {
                                        RunLogger.log("HomeFragment requestNotificationData  data = null");
                                    }
                                }
                            }
                            return true;
                        }

                        @Override
                        public boolean onResult(Context context, Object response) throws Exception {
                            openNoticeList();

                            dismissLoading();
                            return false;
                        }

                        @Override
                        public void onDismissed(Context context) throws Exception {
                        }
                    });
                    loadingTask.setShowDialog(false);
                    loadingTask.execute();
                }
            }
        } else {
            openNoticeList();
        }
    }

    private void showLoading() {
        // A dialog is created only when none is current, so repeated calls do not stack dialogs.
        // dismissLoading nulls the field so the next call creates a new one.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(getActivity(), "等待...", R.anim.frame);
            loadingDialog.show();
        }
    }


    private void openNoticeList() {
        Intent intent = new Intent(getActivity(), NoticeListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The list is read from the database, so it opens whenever at least one notice is stored,
        // whether from this fetch or an earlier one. Otherwise an alert is shown.
        List<XhNotice> noticeList = DatabaseManager.getInstance().getConfigDao().queryAll();
        if (noticeList != null && !noticeList.isEmpty()) {
            ActivityTransition.slideInFromRight(getContext());
            startActivity(intent);
        } else {
            DialogHelper.showDefaultTitleMessage(getContext(), "没有收到通知公告！");
        }
    }

    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    public void onCreateBody(Bundle savedInstanceState) {
        super.onCreateBody(savedInstanceState);
        ((XHMainActivity) getActivity()).setHomeFragment(this);
    }

    @Override
    public void onStartBody() throws Exception {
        super.onStartBody();
        // Once createView has built the adapter, starting the fragment removes the location
        // callback. Location updates therefore refresh the list only until the first onStartBody
        // after the view is created.
        if (funcAdapter != null) {
            MapzoneApplication.getInstance().removeListener(locationListener);
        }
    }

    @Override
    public void onDestroyViewBody() throws Exception {
        super.onDestroyViewBody();
        if (funcAdapter != null) {
            funcAdapter.notifyDataSetChanged();
        }
    }
    public void refreshAdapter() {
        if (funcAdapter != null) {
            funcAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onNoticesReceived() {
        if (funcAdapter != null) {
            funcAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the root's XML layout params are not resolved against
        // a container.
        View view = inflater.inflate(R.layout.fragment_home, null);
        recyclerView = view.findViewById(R.id.recy_func_list);
        MapzoneApplication.getInstance().addListener(locationListener);
        // 线性布局管理器
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(
                getContext(), LinearLayoutManager.VERTICAL, false);
        // The business structs are read once, when the adapter is created. refreshAdapter and the
        // other hooks only notify the adapter, they do not reload the list.
        funcAdapter = new AppListAdapter(getActivity(), BusinessCheckManager.getInstance().getBusinessStructs());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(funcAdapter);
        funcAdapter.setItemClickListener(new ItemCallback<BusinessStruct>() {
            @Override
            public void onItem(BusinessStruct b, int feizhi) {
                String key = b.getKey();
                Log.e("onItemClick", "onItemClick: ");

                // Java's switch on a String throws NullPointerException when the key is null.
                switch (key) {
                    case "我的轨迹":
                        List<TrackRecord> trackList = null;
                        try {
                            // A null database is only logged. getTracksByUser then throws a
                            // NullPointerException, which the catch below turns into the "not
                            // started" alert. The same happens when getUser() returns null.
                            TrackDataBase trackDataBaseMain = TrackManager.getInstance().getDatabase();
                            if (trackDataBaseMain == null) {
                                Log.e("onItemClick", "trackDataBaseMain == null: ");
                            }
                            Log.e("onItemClick", "user_phone_num: " + UserSession.getInstance().getUser().getUser_phone_num());
                            trackList = trackDataBaseMain.getTracksByUser(UserSession.getInstance().getUser().getUser_phone_num());

                        } catch (Exception e) {
                            Log.e("onItemClick", "user_phone_num: Exception");
                            // 未开启巡护，没有查询到轨迹记录
                            DialogHelper.showDefaultTitleMessage(getContext(), "未开启巡护，没有查询到轨迹记录！");
                            return;
                        }
                        // An empty result gets the same alert as a failed query.
                        if (trackList == null || trackList.size() == 0) {
                            Log.e("onItemClick", "user_phone_num: 未开启巡护");
                            // 未开启巡护，没有查询到轨迹记录
                            DialogHelper.showDefaultTitleMessage(getContext(), "未开启巡护，没有查询到轨迹记录！");
                            return;
                        }
                        Intent intent = new Intent(getContext(), XhListTrackActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ActivityTransition.slideInFromRight(getContext());
                        startActivity(intent);
                        break;
                    case "通知公告":
                        // The time is saved under NOTICE_UPDATE_TIME before the request, whatever
                        // the outcome.
                        long currentTimeMillis = System.currentTimeMillis();
                        AppSettings.getInstance().setLong("NOTICE_UPDATE_TIME", currentTimeMillis);
                        requestNotification();
                        break;
                    default:
                        XhUser xhUser = UserSession.getInstance().getUser();
                        // A null user gives an empty role, which takes the non-admin path.
                        String user_role = xhUser == null ? "" : xhUser.getUser_role();
                        // Role "2" (compared ignoring case) combined with any key other than
                        // ATTENDANCE, in any case, opens the admin event list. Every other
                        // combination opens the timeline.
                        if (!TextUtils.isEmpty(user_role) && user_role.equalsIgnoreCase("2") && !"ATTENDANCE".equalsIgnoreCase(key)) {//管理员
                            Intent eventListIntent = new Intent(getContext(), XHAdminEventListActivity.class);
                            eventListIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            eventListIntent.putExtra("key", key);
                            ActivityTransition.slideInFromRight(getContext());
                            startActivity(eventListIntent);
                        } else {//普通身份或考勤直接进入事件的时间列表
                            // The timeline opens only if at least one row is stored for this key.
                            // The query has no ordering and is limited to 10 rows. Otherwise an
                            // alert naming the business is shown.
                            List<BusinessContentBean> beans = DatabaseManager.getInstance().getBusinessContentDao().queryList(
                                    "bnusinessKey=?", new String[]{key}, null, "10");
                            if (beans == null || beans.isEmpty()) {
                                DialogHelper.showDefaultTitleMessage(getContext(), "未采集 " + b.getName() + "!");
                            } else {
                                Intent timelineIntent = new Intent(getContext(), TimeLineActivity.class);
                                timelineIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                timelineIntent.putExtra("key", key);
                                ActivityTransition.slideInFromRight(getContext());
                                startActivity(timelineIntent);
                            }
                        }
                        break;
                }
            }
        });
        return view;
    }
}
