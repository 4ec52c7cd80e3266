/*
 * Shows a paged contacts list for one organisation, fetched from the server with pull-to-refresh
 * and pull-up paging. The organisation comes from a stored "code_name" preference, or from the
 * logged-in user's own organisation when none is stored, and it can be changed through a popup
 * anchored to the selector text. onResume, onRefresh, onLoadMore and onOrgSelected each set or
 * advance pageNumber and then call loadData. The loadData callback clears the adapter on page 1
 * and appends on later pages. showEmpty and showList toggle emptyView and refreshLayout so that
 * one of them is visible and the other is gone.
 */
package com.zallabex.zmnmodule.activity.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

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
import com.zallabex.zmnmodule.adapter.AddressAdapter;
import com.zallabex.zmnmodule.bean.AddressBean;
import com.zallabex.zmnmodule.bean.ItemBean;
import com.zallabex.zmnmodule.bean.XhUser;
import com.zallabex.zmnmodule.drawcontrol.ItemSelectListener;
import com.zallabex.zmnmodule.refresh.PullRefreshEvent;
import com.zallabex.zmnmodule.refresh.SKRPullRefreshLayout;
import com.zallabex.zmnmodule.login2.UserSession;
import com.zallabex.zmnmodule.sos.TimeStamper;
import com.zallabex.zmnmodule.track.HttpCallback;
import com.zallabex.zmnmodule.track.ServiceLocator;
import com.zallabex.zmnmodule.utils.weight.DepartmentPopupWindow;
import com.zallabex.zmnmodule.utils.weight.LoadingDialog;
import com.zallabex.zmnmodule.utils.weight.NetworkUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 通讯录列表-碎片
 */
public class AddressListFragment extends Fragment implements PullRefreshEvent.RefreshListener {

    private SKRPullRefreshLayout refreshLayout;
    private TextView orgSelectorView;
    private RecyclerView recyclerView;
    private AddressAdapter adapter;
    private View rootView;
    /**
     * One-based page index sent to the server. Page 1 means the list is rebuilt, higher pages are
     * appended, and onFailure steps it back by one so the same page is asked for again.
     */
    private int pageNumber = 1;
    /**
     * Rows requested per page, sent as a string along with pageNumber.
     */
    private int pageSize = 12;
    private LoadingDialog loadingDialog;

    private View emptyView;

    /**
     * Horizontal offset for the organisation popup: anchor width plus 5dp minus screen width, so
     * it is negative whenever the anchor is narrower than the screen. For example, a 200px anchor
     * at density 3 on a 1080px screen gives 200 + 15 - 1080 = -865.
     */
    private int computePopupOffset(View anchorView) {
        Activity activity = getActivity();
        WindowManager windowManager = activity.getWindowManager();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        return anchorView.getMeasuredWidth() + dpToPx(5) - screenWidth;
    }

    private void showOrgPopup(View anchorView) {
        Activity activity = getActivity();
        DepartmentPopupWindow popupWindow = new DepartmentPopupWindow(activity);
        // The popup closes on every selection, but only a non-null item changes the organisation
        // and reloads the list.
        popupWindow.setSelectListener(new ItemSelectListener() {
            @Override
            public void onItemSelected(int position, ItemBean item) {
                popupWindow.dismiss();
                if (item != null) {
                    onOrgSelected(item);
                }
            }
        });

        int offsetX = computePopupOffset(anchorView);
        int offsetY = 0;

        popupWindow.showBelow(anchorView, offsetX, offsetY);
    }

    /**
     * 获取上次选择的组织
     */
    private String getOrgInfo(int type) {

        // The value is stored as "code_name", so "A12_Sales" gives code "A12" and name "Sales".
        // Only the first two parts are read, so a name that itself contains an underscore is cut
        // off at it.
        String preferenceString = AppSettings.getInstance().getPreferenceString("address_org_list_select_item");
        String org_bh = "";
        String org_name = "";

        if (!TextUtils.isEmpty(preferenceString) && preferenceString.contains("_")) {
            String[] split = preferenceString.split("_");
            if (split.length >= 1) {
                org_bh = split[0];
                if (split.length > 1) {
                    org_name = split[1];
                }
            }
        }

        // Without a stored code, the user's own organisation is used and saved, so later calls
        // read it from settings. With no user the saved value is "_", which splits into no parts,
        // so this fallback runs again on every call.
        if (TextUtils.isEmpty(org_bh)) {
            XhUser user = UserSession.getInstance().getUser();
            org_bh = (user == null) ? "" : user.getOrg_bh();
            org_name = (user != null) ? user.getOrg_name() : "";

            AppSettings.getInstance().setString("address_org_list_select_item", org_bh + "_" + org_name);
        }

        // Type 1 returns the name for the selector text. Any other type returns the code, which
        // loadData requests with type 2.
        if (type == 1) {
            return org_name;
        }

        return org_bh;
    }

    /**
     * Called from onResume. Data is fetched only when the adapter is empty, so returning to a
     * filled list keeps its rows and current page instead of reloading.
     */
    private void refreshAdapterData() {
        orgSelectorView.setText(getOrgInfo(1));

        // The adapter is created once and reused across resumes, which is what lets its item count
        // carry over between them.
        if (adapter == null) {
            adapter = new AddressAdapter(getActivity());
        }

        recyclerView.setAdapter(adapter);


        if (adapter.getItemCount() == 0) {
            this.pageNumber = 1;
            loadData();
        }
    }

    private void initViews() {

        orgSelectorView = rootView.findViewById(R.id.tv_org_list_selector);
        refreshLayout = rootView.findViewById(R.id.fg_refresh_Layout);
        refreshLayout.setOnStartListener(this);
        recyclerView = rootView.findViewById(R.id.recycler_view_address);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        // 点击组织切换事件
        orgSelectorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A true result is treated as no connection, and the popup is not opened.
                boolean checkNetwork = NetworkUtils.getInstance().checkNetworkWithPrompt(getActivity());
                if (checkNetwork) {
                    return;
                }

                showOrgPopup(v);

            }
        });

        emptyView = rootView.findViewById(R.id.view_empty_list_layout);
    }

    public static AddressListFragment newInstance() {
        return new AddressListFragment();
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
    public void onResume() {
        super.onResume();
        //重新加载通讯录列表
        refreshAdapterData();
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
     * 网络请求，获取用户列表
     */
    public void loadData() {
        // A true result stops the request before anything is sent, and rows already listed stay on
        // screen.
        boolean checkNetworkWithPrompt = NetworkUtils.getInstance().checkNetworkWithPrompt(getActivity());
        if (checkNetworkWithPrompt) {

            if (adapter.getItemCount() == 0) {
                //如果没有网络且列表为空
                showEmpty();
            }

            return;
        }


        // The dialog is shown before the token check, and an empty token dismisses it again.
        showLoading("数据请求中...");

        String token = UserSession.getInstance().getToken();
        if (TextUtils.isEmpty(token)) {
            dismissLoading();
            DialogHelper.showDefaultTitleMessage(getActivity(), "用户token为空，无法请求通讯录。");
            return;
        }

        ServiceLocator.getInstance().getRequestor().getAddressList(token, getOrgInfo(2),
                String.valueOf(pageNumber),
                String.valueOf(pageSize), new HttpCallback() {
                    @Override
                    public void onResponse(String requestUrl, String result) {

                        Log.i(com.zallabex.zmnmodule.util.PhoneUtil.label, "result: " + result);


                        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "通讯录请求成功,结果：" + result);

                        dismissLoading();
                        finishRefresh();

                        // An empty body shows the empty view even when rows are already listed,
                        // and pageNumber stays where it is.
                        if (TextUtils.isEmpty(result)) {
                            showEmpty();
                            return;
                        }

                        JSONObject jsonObject = JSON.parseObject(result);
                        // A reply without "data" only shows a dialog; the list and pageNumber are
                        // left unchanged.
                        if (!jsonObject.containsKey("data")) {
                            DialogHelper.showDefaultTitleMessage(getActivity(), "通讯录请求成功，但是服务器返回数据错误（data没有数据）。");
                            return;
                        }


                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        // A missing or empty array means the end of the data: a toast if rows are
                        // listed, otherwise the empty view.
                        if (jsonArray == null || jsonArray.size() == 0) {
                            if (adapter.getItemCount() == 0) {
                                showEmpty();
                            } else {
                                DialogHelper.showShortToast(getActivity(), "数据已全部加载完！");
                            }
                            return;
                        }

                        List<AddressBean> addressBeans = new ArrayList<>();

                        for (int i = 0; i < jsonArray.size(); i++) {
                            addressBeans.add(JSON.toJavaObject(jsonArray.getJSONObject(i), AddressBean.class));
                        }

                        showList();

                        // Page 1 replaces the existing rows, which is how a refresh or an
                        // organisation change rebuilds the list; later pages append.
                        if (pageNumber == 1) {
                            adapter.clearAddresses();
                        }

                        adapter.appendAddresses(addressBeans);

                    }

                    @Override
                    public void onFailure(String error) {
                        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "通讯录请求失败，服务器返回错误：" + error);

                        dismissLoading();
                        finishRefresh();
                        // Stepping back keeps the next pull-up on the page that failed; page 1 is
                        // never lowered.
                        if (pageNumber > 1) {
                            pageNumber--;
                        }

                        // The dialog is skipped if the fragment is detached or its activity is
                        // finishing.
                        Activity activity = getActivity();
                        if (activity != null && !activity.isFinishing())
                            DialogHelper.showDefaultTitleMessage(activity, "通讯录请求失败，服务器返回错误：" + error);

                        if (adapter.getItemCount() == 0)
                            showEmpty();
                    }

                    @Override
                    public void onActionResponse(String requestUrl) throws IOException {

                    }
                });


    }

    /**
     * 显示列表
     */
    public void showList() {
        emptyView.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadMore(PullRefreshEvent event) {
        // pageNumber is advanced before the request, and onFailure undoes the step.
        pageNumber++;
        loadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_address_list, container, false);

        // 屏蔽背景点击穿透
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        initViews();

        return this.rootView;
    }

    /**
     * 显示加载提示
     */
    public void showLoading(String message) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(getActivity(), "等待...", R.anim.frame);
        }

        loadingDialog.show();
    }

    /**
     * Converts dp to pixels, rounded to the nearest pixel: 5dp at density 2.75 is 13.75, plus 0.5
     * gives 14.25, truncated to 14.
     */
    public int dpToPx(float dp) {
        Resources r = getResources();
        float px = dp * r.getDisplayMetrics().density;

        return (int) (px + 0.5f);
    }


    private void onOrgSelected(ItemBean item) {
        String orgBh = item.getDepartment_bh();
        String orgName = item.getDepartment_name();

        // Saved in the same "code_name" form that getOrgInfo parses, so the choice persists across
        // resumes.
        AppSettings.getInstance().setString("address_org_list_select_item", orgBh + "_" + orgName);

        orgSelectorView.setText(orgName);

        //重新加载列表
        adapter.clearAddresses();
        // The adapter is cleared first, so it is empty during the request. An empty reply for the
        // new organisation then shows the empty view instead of the end-of-data toast.
        this.pageNumber = 1;
        loadData();

    }

    @Override
    public void onRefresh(PullRefreshEvent event) {
        // The adapter is not cleared here, so old rows stay visible until a successful page-1
        // reply replaces them.
        this.pageNumber = 1;
        loadData();
    }
}
