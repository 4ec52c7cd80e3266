/*
 * Shows a paged list of disposal events filtered by status, fetched with the host activity's
 * department and date range, with pull-to-refresh and pull-up paging. ServerUrls.configVersion
 * decides which adapter field holds the list (1 uses eventAdapter, 2 uses gridAdapter), and every
 * list operation branches the same way. loadEvents either consumes a JSON result handed in through
 * setPendingResult or requests a page from the server. Both paths convert each event with
 * toBusinessContent, clear the adapter on page 1 and append otherwise. Each resume, refresh,
 * filter change and load-more sets or advances page before calling loadEvents.
 */
package com.zallabex.zmnmodule.activity.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.view.DialogHelper;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.adapter.AdminDisposalEventAdapter;
import com.zallabex.zmnmodule.activity.XHAdminEventListActivity;
import com.zallabex.zmnmodule.bean.BusinessContentBean;
import com.zallabex.zmnmodule.refresh.PullRefreshEvent;
import com.zallabex.zmnmodule.refresh.SKRPullRefreshLayout;
import com.zallabex.zmnmodule.login2.UserSession;
import com.zallabex.zmnmodule.sos.TimeStamper;
import com.zallabex.zmnmodule.track.HttpCallback;
import com.zallabex.zmnmodule.track.ServerUrls;
import com.zallabex.zmnmodule.track.ServiceLocator;
import com.zallabex.zmnmodule.utils.weight.LoadingDialog;
import com.zallabex.zmnmodule.utils.weight.NetworkUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 管理处置事件列表界面
 */
public class AdminEventListFragment extends BaseFragment implements PullRefreshEvent.RefreshListener {


    /**
     * Filter key read from the "param_Index" argument; getStatusCode turns it into the status code
     * sent with each request.
     */
    private String filterType = "admin_disposal_event_all";


    private SKRPullRefreshLayout refreshLayout;
    /**
     * 列表控件。
     */
    private RecyclerView recyclerView;

    private View rootView;

    /**
     * 结果列表数据适配器。
     */
    private AdminDisposalEventAdapter eventAdapter;
    /**
     * Same adapter class as eventAdapter. Only the one matching configVersion is ever created, so
     * the other stays null.
     */
    private AdminDisposalEventAdapter gridAdapter;

    /**
     * One-based page index. Page 1 replaces the list, and empty or failed server replies step it
     * back so the next pull-up retries the same page.
     */
    private int page = 1;
    private int pageSize = 10;

    private LoadingDialog loadingDialog;

    /**
     * Supplies the department, start date and end date for each request. It is assigned only in
     * onActivityCreatedBody, so loadEvents relies on that having run.
     */
    private XHAdminEventListActivity hostActivity;

    /**
     * 空列表视图
     */
    private View emptyView;

    /**
     * Passed to fetchEventList and copied into every converted bean as its key. It is null when
     * the arguments lack "event_key".
     */
    private String eventKey;

    /**
     * A JSON reply with the same data.events shape as the server response. When it is non-empty,
     * the next loadEvents that passes the network check parses it instead of sending a request.
     */
    private String pendingResult;


    /**
     * 获取状态码
     */
    private String getStatusCode() {
        if (filterType.equalsIgnoreCase("admin_disposal_event_all"))
            return "10";

        if (filterType.equalsIgnoreCase("admin_disposal_event_not_disposal"))
            return "0";

        if (filterType.equalsIgnoreCase("admin_disposal_event_disposal"))
            return "2";

        return "10";
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_admin_disposal_event, container, false);

        initViews();
        setupAdapter();

        return rootView;
    }

    private void setupAdapter() {

        // Only values 1 and 2 install an adapter; with any other value neither field is set and
        // the recycler view has no adapter.
        if (ServerUrls.configVersion == 1) {
            eventAdapter = new AdminDisposalEventAdapter(this.getActivity());
            recyclerView.setAdapter(eventAdapter);
        } else if (ServerUrls.configVersion == 2) {
            gridAdapter = new AdminDisposalEventAdapter(this.getActivity());
            recyclerView.setAdapter(gridAdapter);
        }
    }

    private void initViews() {
        refreshLayout = rootView.findViewById(R.id.fg_refresh_Layout);
        refreshLayout.setOnStartListener(this);
        recyclerView = rootView.findViewById(R.id.recycler_view_admin_disposal_event);


        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        emptyView = rootView.findViewById(R.id.view_empty_list_layout);

    }


    /**
     * 加载事件列表
     */
    private void loadEvents() {

        // A true result is treated as no connection. Both the request and any pending result are
        // skipped, and rows already listed stay on screen.
        boolean checkNetworkWithPrompt = NetworkUtils.getInstance().checkNetworkWithPrompt(getActivity());
        if (checkNetworkWithPrompt) {

            if (ServerUrls.configVersion == 1) {
                if (eventAdapter.getItemCount() == 0) {
                    //如果没有网络且列表为空
                    showEmpty();
                }
            } else if (ServerUrls.configVersion == 2) {
                if (gridAdapter.getItemCount() == 0) {
                    //如果没有网络且列表为空
                    showEmpty();
                }
            }

            return;
        }


        // The pending result is read only after the network check, so it is not consumed while
        // offline.
        if (!TextUtils.isEmpty(pendingResult)) {

            JSONObject result = JSON.parseObject(pendingResult);

            JSONObject data_obj = (JSONObject) result.get("data");
            // 获取事件列表
            JSONArray eventArray = data_obj.getJSONArray("events");

            if (eventArray == null || eventArray.size() == 0) {

                if (ServerUrls.configVersion == 1) {
                    if (eventAdapter.getItemCount() == 0) {
                        showEmpty();
                    } else {
                        DialogHelper.showShortToast(getActivity(), "数据已全部加载完！");
                    }
                } else if (ServerUrls.configVersion == 2) {
                    if (gridAdapter.getItemCount() == 0) {
                        showEmpty();
                    } else {
                        DialogHelper.showShortToast(getActivity(), "数据已全部加载完！");
                    }
                }

                return;
            }


            // 解析事件数据
            List<BusinessContentBean> businessContentBeans = new ArrayList<>();

            for (int i = 0; i < eventArray.size(); i++) {
                JSONObject eventObj = (JSONObject) eventArray.get(i);
                businessContentBeans.add(toBusinessContent(eventObj));
            }

            showList();

            if (ServerUrls.configVersion == 1) {
                if (this.page == 1) {
                    eventAdapter.clearData();
                }
                eventAdapter.addData(businessContentBeans);
            } else if (ServerUrls.configVersion == 2) {
                if (this.page == 1) {
                    gridAdapter.clearData();
                }
                gridAdapter.addData(businessContentBeans);
            }

            // Emptying it makes the next loadEvents go to the server.
            pendingResult = "";

            return;
        }


        // From here the server path runs; both callbacks dismiss this dialog.
        showLoading("数据请求中...");

        String token = UserSession.getInstance().getToken();

        String statusCode = getStatusCode();

        // Request arguments are the department from hostActivity with type 2, the event key, page
        // and pageSize as strings, the status code and the host's date range.
        ServiceLocator.getInstance().getCache().fetchEventList(token, hostActivity.getDepartmentValue(2),
                eventKey, String.valueOf(this.page), String.valueOf(this.pageSize),
                statusCode, hostActivity.getStartDate(),
                hostActivity.getEndDate(),
                new HttpCallback() {

                    @Override
                    public void onResponse(String requestUrl, String result) {

                        Log.i(com.zallabex.zmnmodule.util.PhoneUtil.label, result);
                        dismissLoading();
                        finishRefresh();

                        // For an empty body, the page is stepped back so the next pull-up retries
                        // it, and the empty view is shown.
                        if (TextUtils.isEmpty(result)) {
                            if (page > 1) page--;
                            showEmpty();
                            return;
                        }

                        // The raw reply is saved under "searchhistory" before parsing, so a reply
                        // without events is stored too.
                        AppSettings.getInstance().setString("searchhistory", result);

                        JSONObject response = JSON.parseObject(result);
                        JSONObject data_obj = (JSONObject) response.get("data");

                        // 获取事件列表
                        JSONArray eventArray = data_obj.getJSONArray("events");

                        // No events means the end of the data, and page is stepped back. For
                        // example, a pull-up from page 3 asks for page 4 and gets nothing, so page
                        // returns to 3 and the next pull-up asks for 4 again.
                        if (eventArray == null || eventArray.size() == 0) {
                            if (page > 1) page--;

                            if (ServerUrls.configVersion == 1) {
                                if (eventAdapter.getItemCount() == 0) {
                                    showEmpty();
                                } else {
                                    DialogHelper.showShortToast(getActivity(), "数据已全部加载完！");
                                }
                            } else if (ServerUrls.configVersion == 2) {
                                if (gridAdapter.getItemCount() == 0) {
                                    showEmpty();
                                } else {
                                    DialogHelper.showShortToast(getActivity(), "数据已全部加载完！");
                                }
                            }

                            return;
                        }

                        // 解析事件数据
                        List<BusinessContentBean> businessContentBeans = new ArrayList<>();

                        for (int i = 0; i < eventArray.size(); i++) {
                            JSONObject eventObj = (JSONObject) eventArray.get(i);
                            businessContentBeans.add(toBusinessContent(eventObj));
                        }

                        showList();

                        // Page 1 replaces existing rows, which is how onRefresh rebuilds the list
                        // without clearing it first; later pages append.
                        if (ServerUrls.configVersion == 1) {
                            if (page == 1) {
                                eventAdapter.clearData();
                            }
                            eventAdapter.addData(businessContentBeans);
                        } else if (ServerUrls.configVersion == 2) {
                            if (page == 1) {
                                gridAdapter.clearData();
                            }
                            gridAdapter.addData(businessContentBeans);
                        }

                    }

                    @Override
                    public void onFailure(String error) {
                        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "事件请求失败，服务器返回错误：" + error);

                        dismissLoading();
                        finishRefresh();
                        // Stepping back keeps the next pull-up on the failed page; page never goes
                        // below 1.
                        if (page > 1) page--;

                        // The dialog is skipped if the fragment is detached or its activity is
                        // finishing.
                        Activity activity = getActivity();
                        if (activity != null && !activity.isFinishing())
                            DialogHelper.showDefaultTitleMessage(activity, "事件请求失败，服务器返回错误：" + error);

                        if (ServerUrls.configVersion == 1) {
                            if (eventAdapter.getItemCount() == 0)
                                showEmpty();
                        } else if (ServerUrls.configVersion == 2) {
                            if (gridAdapter.getItemCount() == 0)
                                showEmpty();
                        }
                    }

                    @Override
                    public void onActionResponse(String requestUrl) throws IOException {

                    }
                });
    }

    /**
     * 结束下拉，上拉动作
     */
    private void finishRefresh() {
        // Both gestures are ended because the callbacks do not know which one started the request.
        refreshLayout.finishRefresh();
        refreshLayout.finishLoadMore();
    }


    @Override
    public void onLoadMore(PullRefreshEvent event) {

        // page is advanced before the request; empty and failed server replies undo the step.
        this.page += 1;
        loadEvents();
    }


    /**
     * 显示列表
     */
    public void showList() {
        emptyView.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 重新加载列表
     */
    public void reloadEvents() {
        // Unlike onRefresh, this clears the adapter before the request, so an empty reply shows
        // the empty view rather than the end-of-data toast.
        this.page = 1;
        if (ServerUrls.configVersion == 1) {
            eventAdapter.clearData();
        } else if (ServerUrls.configVersion == 2) {
            gridAdapter.clearData();
        }

        loadEvents();
    }

    /**
     * Takes effect at the next loadEvents, such as the reload run on resume.
     */
    public void setPendingResult(String pendingResult) {
        this.pendingResult = pendingResult;
    }

    public void showLoading(String message) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(getActivity(), "等待...", R.anim.frame);
        }

        loadingDialog.show();
    }

    @Override
    public void onActivityCreatedBody(Bundle savedInstanceState) {
        super.onActivityCreatedBody(savedInstanceState);

        // The fragment must be hosted by XHAdminEventListActivity; any other host fails this cast.
        hostActivity = (XHAdminEventListActivity) getActivity();

        Bundle arguments = getArguments();
        if (arguments != null) {
            // A missing filter falls back to the all filter; the keys match those written by
            // newInstance.
            filterType = arguments.getString("param_Index", "admin_disposal_event_all");
            eventKey = arguments.getString("event_key");
        }
    }

    @Override
    public void onResumeBody() throws Exception {
        super.onResumeBody();

        // Each resume restarts from page 1 with a cleared list.
        reloadEvents();
    }

    /**
     * 显示空列表界面
     */
    public void showEmpty() {
        emptyView.setVisibility(View.VISIBLE);
        refreshLayout.setVisibility(View.GONE);
    }

    /**
     * 取消加载提示
     */
    public void dismissLoading() {
        if (loadingDialog != null) {
            if (loadingDialog.isShowing())
                loadingDialog.dismiss();
        }
    }

    /**
     * Stores both values under the argument keys read in onActivityCreatedBody.
     */
    public static AdminEventListFragment newInstance(String filterType, String eventKey) {
        AdminEventListFragment fragment = new AdminEventListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("param_Index", filterType);
        bundle.putString("event_key", eventKey);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * 更新筛选条件
     */
    public void updateFilter(String filterType, String eventKey) {
        // The new values are stored even when no reload happens here, so they apply at the next
        // loadEvents, such as the one run on resume.
        this.filterType = filterType;
        this.eventKey = eventKey;

        // 清空列表并重新加载数据
        if (ServerUrls.configVersion == 1) {
            // Reloading only once the view and the matching adapter exist keeps calls made before
            // createView away from null fields.
            if (recyclerView != null && this.eventAdapter != null) {
                this.eventAdapter.clearData();
                this.eventAdapter.reset();
                this.page = 1;
                loadEvents();
            }

        } else if (ServerUrls.configVersion == 2) {
            if (recyclerView != null && this.gridAdapter != null) {
                this.gridAdapter.clearData();
                this.gridAdapter.reset();
                this.page = 1;
                loadEvents();
            }
        }

    }


    @Override
    public void onRefresh(PullRefreshEvent event) {
        // The list is not cleared here; current rows stay until a successful page-1 reply replaces
        // them.
        this.page = 1;
        loadEvents();
    }

    /**
     * 将json对象转换为实体Bean对象
     */
    private BusinessContentBean toBusinessContent(JSONObject obj) {
        // Maps one server event. "id" goes to setId, the whole object re-serialized goes to
        // setBnusinessJson, the current eventKey to setBnusinessKey and "guid" to setBnusinessUid.
        // "lon" becomes gpsX and "lat" becomes gpsY, "upload_date" and "collection_time" fill the
        // upload and insert dates, and the upload status is always empty.
        BusinessContentBean businessContentBean = new BusinessContentBean();

        businessContentBean.setId(obj.getInteger("id"));
        businessContentBean.setBnusinessJson(obj.toJSONString());
        businessContentBean.setBnusinessKey(this.eventKey);
        businessContentBean.setBnusinessUid(obj.getString("guid"));
        businessContentBean.setUploadLoadStatus("");
        businessContentBean.setGpsX(obj.getDouble("lon"));
        businessContentBean.setGpsY(obj.getDouble("lat"));
        businessContentBean.setUploadDate(obj.getString("upload_date"));
        businessContentBean.setInsertDate(obj.getString("collection_time"));

        return businessContentBean;
    }
}
