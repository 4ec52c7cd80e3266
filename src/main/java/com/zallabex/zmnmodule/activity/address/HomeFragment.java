/*
 * A home screen fragment that turns taps on four fixed tiles into SOS calls, notice, track and
 * attendance screens, and fills a grid from the registered business tables. Tapping the notice
 * tile stores the current time as the last-read mark. It then downloads new notices when a network
 * is up, saves them to the local database and opens the notice list from that database. The unread
 * badge counts stored notices whose send time is later than that mark. createView fills
 * businessStructs, which onClick later searches, and registers the location listener that
 * onStartBody removes.
 */
package com.zallabex.zmnmodule.activity.address;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.callback.LocationCallback;

import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.NetworkUtils;
import com.calvira.dradavo.task.LoadingTask;
import com.calvira.dradavo.task.TaskCallback;
import com.calvira.dradavo.view.DialogHelper;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.adapter.AppGridAdapter;
import com.zallabex.zmnmodule.adapter.AppListAdapter;
import com.zallabex.zmnmodule.activity.NoticeListActivity;
import com.zallabex.zmnmodule.activity.TimeLineActivity;
import com.zallabex.zmnmodule.activity.XHAdminEventListActivity;
import com.zallabex.zmnmodule.activity.XhListTrackActivity;
import com.zallabex.zmnmodule.bean.BusinessContentBean;
import com.zallabex.zmnmodule.bean.BusinessStruct;
import com.zallabex.zmnmodule.bean.BusinessStructEdit;
import com.zallabex.zmnmodule.bean.LoopEntity;
import com.zallabex.zmnmodule.bean.XhNotice;
import com.zallabex.zmnmodule.bean.XhUser;
import com.zallabex.zmnmodule.business.BusinessCheckManager;
import com.zallabex.zmnmodule.login2.UserSession;
import com.zallabex.zmnmodule.sos.SosCallHelper;
import com.zallabex.zmnmodule.db.DatabaseManager;
import com.zallabex.zmnmodule.track.ServiceLocator;
import com.zallabex.zmnmodule.ui.ActivityTransition;
import com.zallabex.zmnmodule.util.EncodeUtil;
import com.zallabex.zmnmodule.utils.weight.LoadingDialog;

import app.track.TrackDataBase;
import app.track.TrackManager;
import app.track.TrackPoint;
import app.track.TrackRecord;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves as the click listener for all four tiles and dispatches on the view id in onClick.
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener {
    private ImageView rescuePhoneIcon;
    private LinearLayout trailLayout;
    private LinearLayout noticeLayout;
    private LinearLayout workLayout;
    private AppListAdapter locationLayer;
    private TextView noticeCountView;
    /**
     * Parses notice send times in year-month-day hour:minute:second form; a time in any other form
     * makes parse throw ParseException out of updateNoticeBadge.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Null until createView runs; after that it holds the two fixed tiles plus every business
     * table except ZNRZ, in the map's key order.
     */
    private List<BusinessStruct> businessStructs;
    /**
     * Non-null only while a loading dialog is showing, so null means there is nothing to dismiss.
     */
    private LoadingDialog loadingDialog;

    /**
     * 更新公告模块未读红点提示信息
     */
    private void updateNoticeBadge() throws ParseException {

        List<XhNotice> listNotice = DatabaseManager.getInstance().getConfigDao().queryAll();
        // Last-read mark in milliseconds, written when the notice tile is tapped; the default 0
        // makes every stored notice count as unread.
        long updateTime = AppSettings.getInstance().getLong("NOTICE_UPDATE_TIME", 0);//上次打开列表的时间
        int count = 0;
        int size = listNotice.size();
        for (int i = 0; i < size; i++) {
            XhNotice notice = listNotice.get(i);
            String time = notice.getMsg_time();//消息发送时间
            // Converts the send time to epoch milliseconds so it can be compared with the stored
            // mark.
            long t = dateFormat.parse(time).getTime();
            if (t > updateTime) {//红点角标最晚时间>更新时间之后的消息
                count++;
            }
        }
        // For example, three notices sent after the mark show "3"; with none, INVISIBLE hides the
        // badge but keeps its layout space.
        if (count > 0) {
            noticeCountView.setVisibility(View.VISIBLE);
            noticeCountView.setText(count + "");
        } else {
            noticeCountView.setVisibility(View.INVISIBLE);
            noticeCountView.setText("");
        }
    }

    /**
     * Creates a dialog only when none is showing, so repeated calls never stack dialogs;
     * dismissLoadingDialog resets the field so the next call builds a fresh one.
     */
    private void showLoadingDialog() {
        if (null == loadingDialog) {
            loadingDialog = new LoadingDialog(getActivity(),
                    "等待...",
                    R.anim.frame);
            loadingDialog.show();
        }
    }

    /**
     * 打开公告列表页面
     */
    private void openNoticeList() {
        Intent intent = new Intent(getActivity(), NoticeListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        List<XhNotice> listNotice = DatabaseManager.getInstance().getConfigDao().queryAll();
        // Checks the database before the transition and startActivity, so an empty store shows a
        // message instead of an empty list screen.
        if (listNotice == null || listNotice.isEmpty()) {
            DialogHelper.showDefaultTitleMessage(getContext(), "没有收到通知公告！");
            return;
        }
        ActivityTransition.slideInFromRight(getContext());
        startActivity(intent);
    }

    private void dismissLoadingDialog() {
        if (null != loadingDialog) {
            loadingDialog.dismiss();
            // Clearing the field lets showLoadingDialog create a new dialog next time.
            loadingDialog = null;
        }
    }

    /**
     * 获取消息通知接口，先从接口里面获取最新的item，缓存入DB后再从DB里面获取
     */
    private void fetchNotices() {
        // Without a network it skips the request and shows whatever notices are already cached.
        if (NetworkUtils.NetworkState.NETWORK_NO == NetworkUtils.getNetworkState()
                || !NetworkUtils.isAvailable()) {
            openNoticeList();
            return;
        }
        // This fragment's own dialog is the visible spinner, because the task's dialog is switched
        // off below.
        showLoadingDialog();
        LoadingTask task = new LoadingTask(getActivity(), "数据请求中...", new TaskCallback() {

            @Override
            public Object compute() throws Exception {
                String resultJSON = ServiceLocator.getInstance().getStorage().fetchNoticeInfo();
                // An empty body or "0" counts as no data; compute returns false and nothing is
                // saved.
                if (TextUtils.isEmpty(resultJSON) || resultJSON.length() == 0 || resultJSON.equals("0")) {
                    return false;
                }
                // A body that does not start with "{" is treated as Base64 and decoded first; a
                // decoded "101" also means no data.
                if (!resultJSON.startsWith("{")) {
                    resultJSON = EncodeUtil.base64Decode(resultJSON);
                    if (resultJSON.equals("101"))
                        return false;
                }
                com.google.gson.Gson gson = new com.google.gson.Gson();
                LoopEntity result = gson.fromJson(resultJSON,
                        LoopEntity.class);
                if (null == result) {
                    return false;
                }
                // Messages are saved only when status is "0"; any other status still returns true
                // without saving.
                if (null != result.getStatus() && result.getStatus().equals("0")) {
                    LoopEntity.Data data = result.getData();
                    if (null != data) {
                        List<LoopEntity.Massage> listMessages = data.getMassage();
                        if (null != listMessages) {
                            for (LoopEntity.Massage message : listMessages) {
                                XhNotice notice = new XhNotice();
                                notice.setMsg_content(message.getContent());
                                notice.setMsg_time(message.getTime());
                                notice.setSender(message.getSender());
                                // Urgency must be a numeric string, because parseInt throws
                                // NumberFormatException otherwise and that exception leaves
                                // compute.
                                notice.setMsg_priority(Integer.parseInt(message.getUrgency()));
                                DatabaseManager.getInstance().getConfigDao().save(-1, notice);
                            }
                        }
                    }
                }
                return true;
            }

            @Override
            public boolean onResult(Context context, Object result) throws Exception {
                // Runs whether compute returned true or false, so the list opens from the cache
                // even when the download brought nothing new.
                openNoticeList();
                dismissLoadingDialog();
                return false;
            }

            @Override
            public void onDismissed(Context context) throws Exception {
            }
        });
        // Stops the task from showing its own "数据请求中..." dialog, leaving only the one from
        // showLoadingDialog.
        task.setShowDialog(false);
        task.execute(new Void[0]);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_home_rescue_phone) {
            SosCallHelper.startSos(getActivity());
        } else if (v.getId() == R.id.ll_notice) {
            //消息列表点击后，应该将红点提示功能默认设置为已读信息
            long time = System.currentTimeMillis();
            // The mark is written before the fetch, so notices saved by this fetch count as read
            // if their send time is earlier than now.
            AppSettings.getInstance().setLong("NOTICE_UPDATE_TIME", time);
            //如果是有网络的情况下，调用获取消息接口，然后从DB里面获取缓存数据

            fetchNotices();
            // Returning here keeps the second id check below from running for the notice tile.
            return;

        }
        if (v.getId() == R.id.ll_trail) {

            List<TrackRecord> items = null;
            try {
                // Any exception here counts as "patrol not enabled", including one from a missing
                // database or a null user.
                TrackDataBase trackDataBase = TrackManager.getInstance().trackDataBase;

                Log.e("onClick", "open: " + trackDataBase.getDatabase().isOpen());
                Log.e("onClick", "user_phone_num: " + UserSession.getInstance().getUser().getUser_phone_num());
                items = trackDataBase.queryTracks(UserSession.getInstance().getUser().getUser_phone_num());


            } catch (Exception e) {
                DialogHelper.showDefaultTitleMessage(getContext(), "您的账号未开启巡护，查询轨迹失败！");
                return;
            }
            // The query result only decides whether the track list may open; the records
            // themselves are not passed to it.
            if (items == null || items.size() == 0) {
                DialogHelper.showDefaultTitleMessage(getContext(), "您的账号未开启巡护，查询轨迹失败 ！");
                return;
            }

            Intent listIntent = new Intent(getContext(), XhListTrackActivity.class);
            listIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ActivityTransition.slideInFromRight(getContext());
            startActivity(listIntent);

        } else if (v.getId() == R.id.ll_work) {
            // Opens the first entry named "考勤" and stops; if no such table exists the tap does
            // nothing.
            for (int i = 0; i < businessStructs.size(); i++) {
                BusinessStruct struct = businessStructs.get(i);
                if (struct.getName().equals("考勤")) {
                    openBusinessStruct(struct);
                    break;
                }
            }

        }

    }

    /**
     * On each location update it refreshes the list adapter, but only when locationLayer has been
     * set.
     */
    LocationCallback locationListener = new LocationCallback() {

        @Override
        public void onLocationChanged(Location location, TrackPoint p) {
            if (null != locationLayer) {
                locationLayer.notifyDataSetChanged();
            }
        }
    };

    /**
     * 移除定位监听
     */
    @Override
    public void onStartBody() throws Exception {
        super.onStartBody();
        // Removes the listener that createView registered, so location updates stop reaching this
        // fragment once this runs.
        MapzoneApplication.getInstance().removeListener(locationListener);
    }

    /**
     * 刷新列表并更新公告未读角标
     */
    @Override
    public void onDestroyViewBody() throws Exception {
        super.onDestroyViewBody();
        if (locationLayer != null) {
            locationLayer.notifyDataSetChanged();
        }
        //更新公告列表模块未读角标提示。
        updateNoticeBadge();
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cd_fragment_home, null);
        //应急求助
        rescuePhoneIcon = view.findViewById(R.id.iv_home_rescue_phone);
        //消息模块
        noticeLayout = view.findViewById(R.id.ll_notice);
        //我的轨迹
        trailLayout = view.findViewById(R.id.ll_trail);
        //考勤等
        workLayout = view.findViewById(R.id.ll_work);
        //消息数量
        noticeCountView = view.findViewById(R.id.iv_icon_nocice_num);
        GridView gridView = view.findViewById(R.id.gv_homefrg);

        rescuePhoneIcon.setOnClickListener(this);
        noticeLayout.setOnClickListener(this);
        trailLayout.setOnClickListener(this);
        workLayout.setOnClickListener(this);
        Map<String, BusinessStruct> businessTables = BusinessCheckManager.getInstance().getBusinessStructs();
        UserSession.getInstance().getUser().getUser_phone_num();
        businessStructs = new ArrayList<>();
        // The notice and track entries always come first, ahead of the entries taken from the
        // table map.
        BusinessStruct noticeStruct = new BusinessStructEdit();
        noticeStruct.setName("通知公告");
        noticeStruct.setKey("通知公告");
        businessStructs.add(noticeStruct);
        BusinessStruct trackStruct = new BusinessStructEdit();
        trackStruct.setName("我的轨迹");
        trackStruct.setKey("我的轨迹");
        businessStructs.add(trackStruct);
        Set<String> keys = businessTables.keySet();
        //跳过 ZNRZ
        for (String key : keys) {
            // ZNRZ is kept out of businessStructs, but the grid loop below still includes it.
            if (key.equalsIgnoreCase("ZNRZ")) continue;
            BusinessStruct temp = businessTables.get(key);
            Log.e("BusinessStruct name", temp.getName());
            businessStructs.add(businessTables.get(key));

        }
        // 添加监听
        MapzoneApplication.getInstance().addListener(locationListener);


        // The grid gets every table except ATTENDANCE. For example, tables ATTENDANCE, ZNRZ and X
        // give a grid of ZNRZ and X, while businessStructs holds 通知公告, 我的轨迹, ATTENDANCE and X.
        Map<String, BusinessStruct> tables = BusinessCheckManager.getInstance().getBusinessStructs();
        //动态生成事件采集表快捷按钮
        List<BusinessStruct> businessstructs = new ArrayList<>();
        for (String key : tables.keySet()) {
            BusinessStruct temp = tables.get(key);
            if (key.equalsIgnoreCase("ATTENDANCE")) continue;
            businessstructs.add(temp);
        }
        AppGridAdapter adapter = new AppGridAdapter(getActivity(), businessstructs);
        gridView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        return view;
    }


    private void openBusinessStruct(BusinessStruct businessStructs) {
        XhUser user = UserSession.getInstance().getUser();
        // A null user gives an empty role, which always leads to the non-admin path.
        String userRole = user == null ? "" : user.getUser_role();
        //管理员且不是考勤按钮时，打开管理员事件列表
        if (!TextUtils.isEmpty(userRole) && userRole.equalsIgnoreCase("2") && !"ATTENDANCE".equalsIgnoreCase(businessStructs.getKey())) {
            //通过Item打开采集流程
            Intent intent = new Intent(getContext(), XHAdminEventListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("key", businessStructs.getKey());
            ActivityTransition.slideInFromRight(getContext());
            startActivity(intent);
            return;
        }
        // Only emptiness matters here; the row limit of "10" keeps the existence check small.
        List<BusinessContentBean> listPicture = DatabaseManager.getInstance().getBusinessContentDao().queryList(
                "bnusinessKey=?", new String[]{businessStructs.getKey()}, null, "10");
        // With no stored records for this key it shows "未采集 <name>!" and does not open the
        // timeline.
        if (listPicture == null || listPicture.isEmpty()) {
            // 当对应的定义表有数据时才进逗,否者弹窗提示用户
            DialogHelper.showDefaultTitleMessage(getContext(),
                    "未采集 " + businessStructs.getName() + "!");
            return;
        }
        //通过Item打开采集流程
        Intent intent = new Intent(getContext(), TimeLineActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The timeline screen receives only the table key; it gets no records from here.
        intent.putExtra("key", businessStructs.getKey());
        ActivityTransition.slideInFromRight(getContext());
        startActivity(intent);
    }
}
