/*
 * Shows the signed-in user's assigned tasks in a paged list backed by the local TABLE_TASK_CONTENT
 * table and kept in step with a task server. Loading starts in loadTasks. Offline, it slices the
 * local table directly. Online, it first pushes rows marked dataType '3' to the server one by one,
 * then asks whether updates exist, and on a reported status fetches a page of tasks, saves them
 * locally and redraws from the table. Replies arrive on OkHttp and worker threads and reach the
 * list mostly through handler messages 1, 2, 5 and 6. The page number in pageIndex is shared, and
 * pull gestures, replies and a delayed thread all change it.
 */
package com.zallabex.zmnmodule.activity.fragment;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.view.DialogHelper;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.activity.TaskFormActivity;
import com.zallabex.zmnmodule.adapter.TaskListAdapter;
import com.zallabex.zmnmodule.bean.TaskSimpleBean;
import com.zallabex.zmnmodule.login2.UserSession;
import com.zallabex.zmnmodule.task.TaskSaver;
import com.zallabex.zmnmodule.refresh.PullRefreshEvent;
import com.zallabex.zmnmodule.refresh.SKRPullRefreshLayout;
import com.calvira.dradavo.common.DateUtils;
import com.zallabex.zmnmodule.sos.TimeStamper;
import com.zallabex.zmnmodule.db.DatabaseManager;
import com.zallabex.zmnmodule.track.ServerUrls;
import com.zallabex.zmnmodule.util.PhoneUtil;
import com.zallabex.zmnmodule.utils.weight.LoadingDialog;
import com.zallabex.zmnmodule.utils.weight.NetworkUtils;

import main.java.com.mz_map_adjunct.AdjunctItem;
import main.java.com.mz_map_adjunct.AdjunctManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 分配任务列表
 */
public class TaskListFragment extends Fragment implements PullRefreshEvent.RefreshListener, TaskListAdapter.OnItemClickListener, PullRefreshEvent.OnPullListener {
    private View rootView;

    private SKRPullRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private TaskListAdapter taskAdapter;
    private List<TaskSimpleBean> taskList;
    private LoadingDialog progressDialog;
    /**
     * Shown instead of the refresh layout when there is nothing to list; showEmptyView and
     * hideEmptyView swap the two.
     */
    private View emptyView;
    /**
     * 1-based page number used both as the server's pageIndex and to cut the local slice; it is
     * read and written on the UI thread, OkHttp callback threads and a short-lived sleeper thread,
     * and may drop to 0 after an empty first page.
     */
    private int pageIndex = 1;
    /**
     * Number of tasks per page, for both the server request and the local slice.
     */
    private int pageSize = 10;
    /**
     * Time of the last accepted item click; 0 means none yet, so the first click is never
     * debounced.
     */
    private long lastClickTime = 0;

    /**
     * Handles results posted by worker threads, on the looper of the thread that built the
     * fragment: 1 carries the update status text, 2 means a fetched page was saved, and 5 and 6
     * report a failed or finished upload of local tasks.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                String strMsg = (String) msg.obj;
                // A status other than "1" or "0" is ignored, leaving the list as it is.
                if (strMsg.equalsIgnoreCase("1")) {
                    // Status "1" wipes every stored task but those awaiting upload (dataType '3')
                    // before refetching; the refetch keeps their edits (TaskContentDao.save).
                    DatabaseManager.getInstance().getSettingDao().execSql("delete  FROM  TABLE_TASK_CONTENT where dataType is not '3'");
                    requestTaskList();
                } else if (strMsg.equalsIgnoreCase("0")) {
                    // Status "0" still fetches the list when the network is up; otherwise the
                    // local table is shown as it is.
                    if (NetworkUtils.getInstance().isNetworkUsable()) {
                        requestTaskList();
                    } else {
                        // Offline, the refresh animation is stopped before the local slice is
                        // drawn.
                        stopRefreshing();
                        loadLocalTasks();
                    }
                }
            } else if (msg.what == 2) {
                // Renders from the local table rather than from the reply, so the page shown
                // includes tasks saved earlier as well as those just stored by TaskSaver.
                List<TaskSimpleBean> tasksLast = DatabaseManager.getInstance().getSettingDao().queryAll();
                // Empty table: offline, the user is asked to connect; online, the branches below
                // retry through requestTaskStatus and use pageIndex to end the retries.
                if (tasksLast.size() == 0) {
                    if (!NetworkUtils.getInstance().isNetworkUsable()) {
                        Toast.makeText(getActivity(), "请连接网络获取任务！", Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        if (pageIndex > 1) {
                            requestTaskStatus();
                        } else if (pageIndex == 1) {
                            requestTaskStatus();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(500);
                                        pageIndex--;
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        } else if (pageIndex == 0) {
                            if (NetworkUtils.getInstance().isNetworkUsable()) {
                                Toast.makeText(getActivity(), "没有获取到任务！", Toast.LENGTH_LONG).show();
                            }
                        }
                        return;
                    }
                }
                List<TaskSimpleBean> tasks = tasksLast;
                // Only a table larger than one page is sliced; with pageSize 10 and 7 rows, all 7
                // are shown whatever pageIndex is.
                if (tasksLast.size() > pageSize) {
                    if (pageIndex != 1) {
                        // Example with pageSize 10 and 25 rows: page 2 gives endIndex 20 and rows
                        // 10 to 19; page 3 gives endIndex 30, not below 25, so rows 20 to 24 are
                        // shown.
                        int endIndex = pageIndex * pageSize;
                        // A pageIndex of 0 or less, possible after the delayed decrement, leaves
                        // the list unchanged.
                        if (endIndex < 1) return;
                        if (endIndex < tasksLast.size()) {
                            tasks = tasksLast.subList((pageIndex - 1) * pageSize, endIndex);
                        } else {
                            // A page past the end is pulled back: with 25 rows and page 5, 40
                            // exceeds 25, so pageIndex becomes 25 / 10 = 2 and rows 20 to 24 are
                            // shown.
                            if ((pageIndex - 1) * pageSize > tasksLast.size()) {
                                pageIndex = (tasksLast.size() / pageSize);
                                tasks = tasksLast.subList(pageIndex * pageSize, tasksLast.size());
                            } else {
                                tasks = tasksLast.subList((pageIndex - 1) * pageSize, tasksLast.size());
                            }
                        }
                    } else {
                        if (tasksLast.size() >= pageSize) {
                            tasks = tasksLast.subList(0, pageSize);
                        }
                    }
                }
                if (tasksLast.size() != 0) {
                    // The chosen slice is handed to the adapter and the whole list is redrawn.
                    taskAdapter.setTasks(tasks);
                    taskAdapter.notifyDataSetChanged();
                }
            } else if (msg.what == 5) {
                // A failed upload falls back to the local table; rows still marked '3' stay in it
                // and are sent again on the next loadTasks.
                Toast.makeText(getActivity(), "上传本地任务失败", Toast.LENGTH_LONG).show();
                loadLocalTasks();
            } else if (msg.what == 6) {
                Toast.makeText(getActivity(), "上传本地任务成功", Toast.LENGTH_LONG).show();
                // After a full upload, the normal update check runs, as loadTasks does when there
                // is nothing to upload.
                requestTaskStatus();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_task_list, container, false);
        // Views must exist before initAdapter, which sets the adapter on recyclerView and starts
        // loading.
        initViews();
        initAdapter();
        return rootView;
    }

    /**
     * Posts to the UI thread because OkHttp callbacks call it; ends both the pull-to-refresh and
     * load-more animations.
     */
    private void stopRefreshing() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (refreshLayout != null) {
                    refreshLayout.finishRefresh();
                    refreshLayout.finishLoadMore();
                }
            }
        });
    }

    /**
     * Asks the server whether the user's tasks changed since the last check and forwards the
     * reply's status to handler message 1. Offline, it returns at once without stopping a running
     * refresh animation.
     */
    private void requestTaskStatus() {
        if (!NetworkUtils.getInstance().isNetworkUsable()) {
            return;
        }
        showProgress("任务更新状态请求中...");
        final String userId = UserSession.getInstance().getUser().getUser_id();
        // An empty user id ends the request with a dialog instead of sending it.
        if (TextUtils.isEmpty(userId)) {
            dismissProgress();
            DialogHelper.showMessage(getActivity(), "用户userID为空，无法请求任务。");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only the connect timeout is set, to 3 seconds; read and write use OkHttp
                // defaults.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3000, TimeUnit.MILLISECONDS)
                        .build();
                String taskUpdateUrl = ServerUrls.baseUrl + ServerUrls.oneTaskPath + "hasUpdateRecord";
                JSONObject json = new JSONObject();
                json.put("systemCode", getString(R.string.mapzone_id));
                json.put("userId", userId);
                // The stored time of the previous check is sent, "0" on first use. The current
                // time is saved before the request goes out, so the next check starts from now
                // even if this one fails.
                String time = AppSettings.getInstance().getPreference("TASKUPDATETIME", "0");
                String endTime = DateUtils.format(new Date());
                AppSettings.getInstance().setString("TASKUPDATETIME", endTime);
                json.put("updateTime", time);
                RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "任务请求参数：" + json.toString() + "  " + taskUpdateUrl);
                RequestBody jsonBody = RequestBody.create(
                        MediaType.parse("application/json;charset=utf-8"),
                        json.toString());
                Request request = new Request.Builder()
                        .url(taskUpdateUrl)
                        .post(jsonBody)
                        .build();
                Call call = client.newCall(request);
                // enqueue returns at once and the callbacks run on an OkHttp thread, which is why
                // UI work below goes through stopRefreshing, showEmptyView or the handler.
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        dismissProgress();
                        stopRefreshing();
                        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "任务请求更新状态： 失败   " + e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        dismissProgress();
                        // response.message() is the HTTP reason phrase, not the body; the body is
                        // read once below.
                        String result = response.message();
                        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "任务请求更新状态：" + result);
                        // The chain continues only on a 200 reply whose JSON has code "1000" and a
                        // datas.status value. A different code shows the empty view, and a reply
                        // lacking datas or status does nothing further.
                        if (response.code() == 200) {
                            JSONObject object = JSON.parseObject(response.body().string());
                            if (object.containsKey("code")) {
                                if (((String) object.get("code")).equalsIgnoreCase("1000")) {
                                    if (object.containsKey("datas")) {
                                        JSONObject dataObject = (JSONObject) object.get("datas");
                                        if (dataObject.containsKey("status")) {
                                            // The status is turned into text, so a numeric 1 or 0
                                            // from the server matches the string checks in the
                                            // handler.
                                            String strMsg = dataObject.get("status") + "";
                                            Message msg = Message.obtain();
                                            msg.what = 1;
                                            msg.obj = strMsg;
                                            handler.sendMessage(msg);
                                            return;
                                        }
                                    }
                                } else {
                                    RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "任务请求更新状态：" + result);
                                    showEmptyView();
                                }
                            }
                        } else {
                            // A non-200 reply is only logged, and the refresh animation is
                            // stopped.
                            RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "任务请求更新状态：" + result + "    " + response.code());
                            stopRefreshing();
                            return;
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Keeps an existing adapter when the view is rebuilt, routes item clicks to this fragment,
     * resets to page 1 and starts the first load; recyclerView must already be set by initViews.
     */
    private void initAdapter() {
        if (taskAdapter == null) {
            taskAdapter = new TaskListAdapter(getActivity());
        }
        taskAdapter.setOnItemClickListener(this);
        recyclerView.setAdapter(taskAdapter);
        pageIndex = 1;
        loadTasks();
    }

    private void initViews() {
        refreshLayout = rootView.findViewById(R.id.fg_refresh_Layout);
        refreshLayout.setOnStartListener(this);
        recyclerView = rootView.findViewById(R.id.recycler_view_address);
        rootView.findViewById(R.id.no_task_msg);
        LinearLayoutManager ms = new LinearLayoutManager(getActivity());
        ms.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(ms);
        emptyView = rootView.findViewById(R.id.view_empty_list_layout);
    }

    /**
     * Shows a page cut from the whole local table without a network call, using the same slicing
     * rules as handler message 2. If the table is empty, it falls back to the server chain when
     * online; a missing user shows a dialog and loads nothing.
     */
    private void loadLocalTasks() {
        if (UserSession.getInstance().getUser() != null) {
            List<TaskSimpleBean> tasksLast = DatabaseManager.getInstance().getSettingDao().queryAll();
            if (tasksLast.size() > 0) {
                hideEmptyView();
                // Page 1 starts from an empty adapter list before the slice is set.
                if (pageIndex == 1) {
                    taskAdapter.clearTasks();
                }
                List<TaskSimpleBean> tasks = tasksLast;
                if (tasksLast.size() > pageSize) {
                    if (pageIndex == 1) {
                        if (tasksLast.size() < pageSize) {
                            tasks = tasksLast.subList(0, tasksLast.size());
                        } else {
                            tasks = tasksLast.subList(0, pageSize);
                        }
                    } else {
                        int endIndex = pageIndex * pageSize;
                        // A page that starts beyond the table steps back one page first. For
                        // example, with 25 rows on page 4, 30 > 25, so pageIndex becomes 3 while
                        // endIndex stays 40 from page 4; 40 is not below 25 and 20 is not above
                        // 25, so rows 20 to 24 are shown.
                        if (tasksLast.size() < ((pageIndex - 1) * pageSize) && pageIndex > 1) {
                            pageIndex = pageIndex - 1;
                        }
                        // Same guard as in the handler, for a pageIndex of 0 or below.
                        if (endIndex < 1) return;
                        if (endIndex < tasksLast.size()) {
                            tasks = tasksLast.subList((pageIndex - 1) * pageSize, endIndex);
                        } else {
                            if ((pageIndex - 1) * pageSize > tasksLast.size()) {
                                pageIndex = (tasksLast.size() / pageSize);
                                tasks = tasksLast.subList(pageIndex * pageSize, tasksLast.size());
                            } else {
                                tasks = tasksLast.subList((pageIndex - 1) * pageSize, tasksLast.size());
                            }
                        }
                    }
                }
                taskAdapter.setTasks(tasks);
                taskAdapter.notifyDataSetChanged();
            } else {
                if (!NetworkUtils.getInstance().isNetworkUsable()) {
                    Toast.makeText(getActivity(), "请连接网络获取任务！", Toast.LENGTH_LONG).show();
                } else {
                    // Same retry-and-stop rule as handler message 2: page 1 triggers one status
                    // request and a delayed drop to page 0.
                    if (pageIndex > 1) {
                        requestTaskStatus();
                    } else if (pageIndex == 1) {
                        requestTaskStatus();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(500);
                                    pageIndex--;
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    } else if (pageIndex == 0) {
                        if (NetworkUtils.getInstance().isNetworkUsable()) {
                            Toast.makeText(getActivity(), "没有获取到任务！", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        } else {
            DialogHelper.showMessage(getActivity(), "获取当前用户失败，无法加载任务列表。");
        }
    }

    /**
     * Fetches one page of the user's tasks for the whole time range up to now, stores each task
     * through TaskSaver, then sends handler message 2 so the list is redrawn from the table. The
     * page requested is whatever pageIndex holds when the worker thread runs.
     */
    private void requestTaskList() {
        showProgress("最新任务请求中...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = ServerUrls.baseUrl + ServerUrls.oneTaskPath + "getTaskListByUserId";
                // Reached only from handler message 1, after requestTaskStatus has checked the
                // user id.
                final String userId = UserSession.getInstance().getUser().getUser_id();
                String endTime = DateUtils.format(new Date());
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3000, TimeUnit.MILLISECONDS)
                        .build();
                JSONObject json = new JSONObject();
                json.put("systemCode", getString(R.string.mapzone_id));
                json.put("userId", userId);
                json.put("pageSize", pageSize);
                json.put("pageIndex", pageIndex);
                // The start time is a fixed early date, so the requested range covers all tasks up
                // to endTime.
                json.put("startTime", "1970-01-01 01:01:01");
                json.put("endTime", endTime);
                RequestBody jsonBody = RequestBody.create(
                        MediaType.parse("application/json;charset=utf-8"),
                        json.toString());
                Request request = new Request.Builder()
                        .url(url)
                        .post(jsonBody)
                        .build();
                Call call = client.newCall(request);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A network failure shows the error in a dialog on the UI thread, and
                        // shows the empty view when no task is listed yet.
                        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "任务请求失败，服务器返回错误：" + e.toString());
                        dismissProgress();
                        stopRefreshing();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper.showMessage(getActivity(), "任务请求失败，服务器返回错误：" + e.toString());
                            }
                        });
                        if (taskAdapter.getItemCount() == 0) {
                            showEmptyView();
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            String result = response.message();
                            Log.i(PhoneUtil.label, "result: " + result);
                            RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "任务请求成功,结果：" + result);
                            // Progress and refresh animation end before the body is parsed, so
                            // they stop whatever the body holds.
                            dismissProgress();
                            stopRefreshing();
                            JSONObject object = JSON.parseObject(response.body().string());
                            // getJsonString returns "" for a missing code, which simply fails the
                            // "1000" check.
                            String code = getJsonString(object, "code");
                            if (code.equalsIgnoreCase("1000")) {
                                if (object.containsKey("datas")) {
                                    // An empty datas value ends here without a redraw.
                                    if (TextUtils.isEmpty(object.getString("datas"))) return;
                                    JSONObject dataObject = (JSONObject) object.get("datas");
                                    if (dataObject.containsKey("tasks")) {
                                        JSONArray dataArray = dataObject.getJSONArray("tasks");
                                        // An empty page beyond the first steps pageIndex back, so
                                        // the next load-more asks for the same page number again.
                                        if (dataArray.size() == 0 && pageIndex > 1) {
                                            pageIndex = pageIndex - 1;
                                        }
                                        // Each task is stored before the redraw message, so
                                        // message 2 finds it in the table.
                                        for (int index = 0; index < dataArray.size(); index++) {
                                            JSONObject jsonObject = dataArray.getJSONObject(index);
                                            TaskSaver.getInstance().saveTask(jsonObject);
                                        }
                                        Message msg = Message.obtain();
                                        msg.what = 2;
                                        handler.sendMessage(msg);
                                    }
                                    dismissProgress();
                                    stopRefreshing();
                                } else {
                                    DialogHelper.showMessage(getActivity(), "任务请求成功，但是服务器返回数据错误（data没有数据）。");
                                }
                            } else {
                                RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "任务请求成功,结果： code " + code);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Opens the task form for the tapped row, ignoring clicks within one second of the last
     * accepted one, and remembers the row so onActivityResult can refresh it.
     */
    @Override
    public void onItemClick(View view, int position) {
        if (lastClickTime == 0) {
            lastClickTime = System.currentTimeMillis();
        } else {
            if ((System.currentTimeMillis() - lastClickTime) < 1000) {
                return;
            }
            lastClickTime = System.currentTimeMillis();
        }
        if (taskAdapter != null) {
            selectedPosition = position;
            TaskSimpleBean task = taskAdapter.getTasks().get(position);
            Intent intent = new Intent(getActivity(), TaskFormActivity.class);
            // The bean travels as an intent extra; request code 1 ties the result back to
            // onActivityResult.
            intent.putExtra("bean", task);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Row last opened in the form; -1 until a row is tapped.
     */
    private int selectedPosition = -1;

    /**
     * Swaps the list area for the empty view on the UI thread, since OkHttp callbacks call it.
     */
    public void showEmptyView() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                emptyView.setVisibility(View.VISIBLE);
                refreshLayout.setVisibility(View.GONE);
            }
        });
    }

    public void dismissProgress() {
        // Does nothing when the dialog was never created or is already closed.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Entry point for each full load. Offline or not signed in, only the local table is shown.
     * Otherwise, pending local edits (dataType '3') are uploaded first, and the update check runs
     * either right away or from handler message 6 after a successful upload.
     */
    public void loadTasks() {
        if (NetworkUtils.getInstance().isOfflineOrNotLogin(getActivity())) {
            loadLocalTasks();
        } else {
            // The pending rows are kept in the taskList field and handed to the upload worker.
            taskList = DatabaseManager.getInstance().getSettingDao().queryBySql("SELECT * FROM  TABLE_TASK_CONTENT where dataType = '3'");
            if (taskList.size() > 0) {
                showProgress("任务提交中....");
                uploadTasksAsync(taskList);
            } else {
                requestTaskStatus();
            }
        }
    }

    public void hideEmptyView() {
        // Brings the list back on the UI thread when the local table has rows.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                emptyView.setVisibility(View.GONE);
                refreshLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Advances one page, restarting from page 2 when pageIndex had dropped to 0 or below (0
     * becomes 1, then 2). Offline, the slice comes from the table; online, the update check runs
     * and the later list request uses the new page.
     */
    @Override
    public void onLoadMore(PullRefreshEvent event) {
        if (pageIndex <= 0) {
            pageIndex = 1;
        }
        pageIndex = pageIndex + 1;
        if (NetworkUtils.getInstance().isOfflineOrNotLogin(getActivity())) {
            stopRefreshing();
            loadLocalTasks();
        } else {
            requestTaskStatus();
        }
    }

    public void showProgress(String message) {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(getActivity(), "等待...", R.anim.frame);
        }
        progressDialog.show();
    }

    /**
     * Pull-to-refresh steps back one page rather than returning to the first (page 3 becomes 2)
     * and never goes below 1, then loads the same way onLoadMore does.
     */
    @Override
    public void onRefresh(PullRefreshEvent event) {
        if (pageIndex > 1) {
            pageIndex = pageIndex - 1;
        }
        if (pageIndex <= 0) {
            pageIndex = 1;
        }
        if (NetworkUtils.getInstance().isOfflineOrNotLogin(getActivity())) {
            stopRefreshing();
            loadLocalTasks();
        } else {
            requestTaskStatus();
        }
    }

    /**
     * No action when a pull starts or ends.
     */
    @Override
    public void onStart(View v) {

    }

    @Override
    public void onEnd(View v) {

    }

    /**
     * Every pull callback restarts the full load, including the upload of pending rows; the
     * distance is not used.
     */
    @Override
    public void onPull(View v, float pullDistance) {
        loadTasks();
    }

    /**
     * Runs on a background executor and uploads pending tasks in list order with blocking calls:
     * first the task's text fields, then its attachments if any. Each accepted task is marked
     * dataType '2' in the table, so loadTasks does not pick it up again. The first failure sends
     * message 5 and stops, leaving later tasks as '3', while message 6 is sent only after the last
     * task succeeds.
     */
    private void uploadTasks(List<TaskSimpleBean> taskList) {
        try {
            for (int index = 0; index < taskList.size(); index++) {
                TaskSimpleBean task = taskList.get(index);
                // Attachments are looked up here only to decide whether uploadAttachments is
                // needed; it queries them again itself.
                ArrayList<AdjunctItem> attachments = AdjunctManager.getInstance().query("MAIN_BODY_GUID = " + DatabaseUtils.sqlEscapeString(task.getTaskId()));
                String taskUpdateUrl = ServerUrls.baseUrl + ServerUrls.oneTaskPath + "uploadTask";
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3000, TimeUnit.MILLISECONDS)
                        .build();
                JSONObject json = new JSONObject();
                json.put("systemCode", getString(R.string.mapzone_id));
                json.put("taskId", task.getTaskId());
                json.put("allotedUserId", task.getAllotedUserId());
                json.put("allotedUserName", task.getAllotedUserName());
                json.put("allotedPosition", task.getAllotedPosition());
                json.put("allotedDescribe", task.getAllotedDescribe());
                json.put("allotedSystemCode", task.getAllotedSystemCode());
                json.put("allotedSystemName", task.getAllotedSystemName());
                json.put("doTaskTime", task.getDoTaskTime());
                RequestBody jsonBody = RequestBody.create(
                        MediaType.parse("application/json;charset=utf-8"),
                        json.toString());
                Request request = new Request.Builder()
                        .url(taskUpdateUrl)
                        .post(jsonBody)
                        .build();
                // execute blocks this executor thread until the server answers or the connection
                // fails.
                Response response = client.newCall(request).execute();
                if (response.code() == 200) {
                    JSONObject object = JSON.parseObject(response.body().string());
                    if (object.containsKey("code")) {
                        if (((String) object.get("code")).equalsIgnoreCase("1000")) {
                            RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "任务提交文本成功 tasmName->" + task.getBatchName());
                            if (attachments.size() > 0) {
                                boolean uploadOk = uploadAttachments(task);
                                if (uploadOk) {
                                    // The row update is posted to the UI thread, so it may run
                                    // after the next task's request has started.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            task.setDataType("2");
                                            ContentValues values = DatabaseManager.getInstance().getSettingDao().toValues(task);
                                            DatabaseManager.getInstance().getSettingDao().updateRow(values, "taskId  = ?", new String[]{task.getTaskId()});
                                        }
                                    });
                                    // Only the last task sends the completion message; earlier
                                    // ones continue the loop.
                                    if (index == taskList.size() - 1) {
                                        dismissProgress();
                                        handler.sendEmptyMessage(6);//上传已完成
                                    }
                                } else {
                                    dismissProgress();
                                    handler.sendEmptyMessage(5);//上传本地任务失败
                                    return;
                                }
                            } else {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        task.setDataType("2");
                                        ContentValues values = DatabaseManager.getInstance().getSettingDao().toValues(task);
                                        DatabaseManager.getInstance().getSettingDao().updateRow(values, "taskId  = ?", new String[]{task.getTaskId()});
                                    }
                                });
                                if (index == taskList.size() - 1) {
                                    dismissProgress();
                                    handler.sendEmptyMessage(6);//上传已完成
                                }
                            }
                        } else {
                            dismissProgress();
                            handler.sendEmptyMessage(5);//上传本地任务失败
                            return;
                        }
                    } else {
                        dismissProgress();
                        handler.sendEmptyMessage(5);//上传本地任务失败
                        return;
                    }
                } else {
                    dismissProgress();
                    handler.sendEmptyMessage(5);//上传本地任务失败
                    return;
                }
            }
        } catch (Exception e) {
            // Any exception, such as a network error or an unreadable body, ends the run with
            // message 5.
            e.printStackTrace();
            dismissProgress();
            handler.sendEmptyMessage(5);//上传本地任务失败
        }
    }

    /**
     * AsyncTask.SERIAL_EXECUTOR runs one job at a time in submission order, so uploads started by
     * repeated loads never overlap.
     */
    private void uploadTasksAsync(List<TaskSimpleBean> taskList) {
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                uploadTasks(taskList);
            }
        });
    }

    /**
     * Returns true only when the last attachment is accepted. Missing files are skipped, any
     * rejection or exception returns false, and if the last file is missing, the result is false.
     */
    private boolean uploadAttachments(TaskSimpleBean simpleBean) {
        // Attachments belong to the task through MAIN_BODY_GUID; the id is escaped as an SQL
        // string literal.
        String taskGuid = simpleBean.getTaskId();
        ArrayList<AdjunctItem> attachments = AdjunctManager.getInstance().query("MAIN_BODY_GUID = " + DatabaseUtils.sqlEscapeString(taskGuid));
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(3000, TimeUnit.MILLISECONDS)
                .build();
        for (int i = 0; i < attachments.size(); i++) {
            AdjunctItem attachment = attachments.get(i);
            String fileUploadServer;//附件上传地址
            // File type 1 goes to the image upload endpoint; every other type goes to the general
            // uploader.
            if (attachment.getFileType() == 1) {
                fileUploadServer = ServerUrls.fileServerUrl + "/fileserver/newImgfile/imgupload.do";
            } else {
                fileUploadServer = ServerUrls.fileServerUrl + "/fileserver/newUpload/uploader";
            }
            // The file is looked up under the task's attachment folder from getAttachmentDir.
            String fileName = getAttachmentDir(attachment) + File.separator + attachment.getFileName();
            File upFile = new File(fileName);
            // A missing file is skipped without a request.
            if (upFile.exists()) {
                try {
                    MultipartBody.Builder builder = new MultipartBody.Builder();
                    builder.setType(MultipartBody.FORM);
                    RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), upFile);
                    builder.addFormDataPart("file", upFile.getName(), requestBody);
                    // The server links the file through mzguid, which carries the allotment id
                    // rather than the task id, plus a fixed table name.
                    builder.addFormDataPart("mzguid", simpleBean.getAllotedId() + "");
                    builder.addFormDataPart("tableName", "PT_ONETASK_TASKRESULTS");
                    Request request = new Request.Builder().url(fileUploadServer).post(builder.build()).build();
                    RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "服务附件上传参数   " + upFile.getName() + "  " + simpleBean.getAllotedId() + "");
                    Response response = client.newCall(request).execute();
                    if (response.code() == 200) {
                        JSONObject object = JSON.parseObject(response.body().string());
                        if (object.containsKey("status")) {
                            // The reply's status is read as a boolean; a value of another type
                            // throws, and the catch below turns that into false.
                            boolean status = (boolean) object.get("status");
                            if (status) {
                                RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "附件上传成功:fileName" + upFile.getName());
                                if (i == attachments.size() - 1) {
                                    return true;
                                } else {
                                    continue;
                                }
                            } else {
                                RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "服务附件上传失败：" + upFile.getName());
                                return false;
                            }
                        } else {
                            return false;
                        }
                    } else {
                        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "服务附件上传失败：" + upFile.getName());
                        return false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Returns the value's text for a present key and "" for a missing one, so callers can compare
     * without a null check; a number 1000 becomes "1000".
     */
    public String getJsonString(JSONObject object, String key) {
        String value = "";
        if (object.containsKey(key)) {
            value = object.get(key).toString();
        }
        return value;
    }

    /**
     * Whatever the result code, a return from the form reloads the opened row from the table by
     * its mzguid and redraws only that row, so edits saved by the form show without a full reload.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("onActivityResult", resultCode + "    " + requestCode);
        if (requestCode == 1 && selectedPosition != -1) {
            TaskSimpleBean task = taskAdapter.getTasks().get(selectedPosition);
            TaskSimpleBean newBean = DatabaseManager.getInstance().getSettingDao().queryByMzguid(task.getMzguid());
            taskAdapter.getTasks().set(selectedPosition, newBean);
            taskAdapter.notifyItemChanged(selectedPosition);
        }
    }

    /**
     * Builds the folder from the app base dir, a fixed attachment folder, the table name, the
     * item's directory name and a photo subfolder. The same folder is used for every file type,
     * and it ends with a slash before the caller adds a separator and the file name.
     */
    public String getAttachmentDir(AdjunctItem adjunctItem) {
        return AppSettings.getInstance().getBaseDir() + File.separator + "附件" + File.separator + "TABLE_TASK_CONTENT" + File.separator + adjunctItem.getDirectoryName() + "/照片/";
    }
}
