/*
 * Shows a paged, pull-to-refresh contact list filtered by an organization and a job title. On each
 * resume loadPositions resets the title lists and requests titles, and PositionCallback with
 * PositionLoadTask fills the spinner on the UI thread and then calls refreshList, which loads page
 * 1 only when no rows are shown. The organization is kept in preferences as "code_name" and read
 * through getSavedOrgInfo; picking one in the popup saves it and reloads. loadData and
 * loadByPosition send the same request using the shared page counter, where page 1 replaces the
 * rows and higher pages append. Pull-down resets the counter to 1 and pull-up advances it.
 */
package com.zallabex.zmnmodule.activity.address;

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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.task2.SpinnerItemListener;
import com.calvira.dradavo.view.DialogHelper;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.adapter.OnlineAddressAdapter;
import com.zallabex.zmnmodule.bean.AddressBean;
import com.zallabex.zmnmodule.bean.ItemBean;
import com.zallabex.zmnmodule.bean.XhUser;
import com.zallabex.zmnmodule.bean.ZhiChengBean;
import com.zallabex.zmnmodule.drawcontrol.ItemSelectListener;
import com.zallabex.zmnmodule.login2.UserSession;
import com.zallabex.zmnmodule.refresh.PullRefreshEvent;
import com.zallabex.zmnmodule.refresh.SKRPullRefreshLayout;
import com.zallabex.zmnmodule.sos.TimeStamper;
import com.zallabex.zmnmodule.track.HttpCallback;
import com.zallabex.zmnmodule.track.ServiceLocator;
import com.zallabex.zmnmodule.util.PhoneUtil;
import com.zallabex.zmnmodule.utils.weight.DepartmentPopupWindow;
import com.zallabex.zmnmodule.utils.weight.LoadingDialog;
import com.zallabex.zmnmodule.utils.weight.NetworkUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 通讯录Fragment
 */
public class AddressListFragment extends Fragment implements PullRefreshEvent.RefreshListener {
    /**
     * Picking a title restarts at page 1 and queries with that title's code; the spinner position
     * can index positionBeans because it holds the beans in the same order as positionNames, which
     * back the spinner.
     */
    SpinnerItemListener spinnerItemListener = new SpinnerItemListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            page = 1;
            loadByPosition(positionBeans.get(position).getCode());
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    private View rootView;
    private TextView orgSelectorText;
    private RecyclerView recyclerView;
    private SKRPullRefreshLayout refreshLayout;
    private LinearLayout filterButtonLayout;
    private View emptyLayout;
    private OnlineAddressAdapter adapter;
    /**
     * 1-based page sent to the server: page 1 makes the response replace the rows, larger values
     * append. Shared by loadData, loadByPosition, the spinner listener and the pull gestures.
     */
    private int page = 1;
    private int pageSize = 10;
    private LoadingDialog loadingDialog;
    private Spinner positionSpinner;
    /**
     * Parallel lists: entry i of positionBeans holds the code for the name at index i of
     * positionNames, which the spinner displays. Index 0 is the default "全部" entry with code "0",
     * added by loadPositions.
     */
    ArrayList<ZhiChengBean> positionBeans;
    ArrayList<String> positionNames;

    /**
     * Called once the title request finishes, whether it succeeded or failed. Shows the saved
     * organization name, reattaches the adapter, and loads page 1 only when the adapter is empty,
     * so rows already loaded are kept as they are.
     */
    final void refreshList() {
        orgSelectorText.setText(getSavedOrgInfo(1));
        if (adapter == null) {
            adapter = new OnlineAddressAdapter(getActivity());
        }
        recyclerView.setAdapter(adapter);
        if (adapter.getItemCount() == 0) {
            page = 1;
            loadData();
        }
    }

    private void initViews() {
        orgSelectorText = rootView.findViewById(R.id.tv_org_list_selector);
        refreshLayout = rootView.findViewById(R.id.fg_refresh_Layout);
        filterButtonLayout = rootView.findViewById(R.id.ll_admin_filter_btn);
        refreshLayout.setOnStartListener(this);
        recyclerView = rootView.findViewById(R.id.recycler_view_address);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        // The adapter is created once per fragment instance and reused, so rows already loaded
        // survive the view being rebuilt.
        if (adapter == null) {
            adapter = new OnlineAddressAdapter(getActivity());
        }
        recyclerView.setAdapter(adapter);
        filterButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A true result from the network check stops the popup; loadData, loadByPosition
                // and loadPositions stop the same way.
                if (NetworkUtils.getInstance().checkNetworkWithPrompt(getActivity())) {
                    return;
                }
                showOrgPopup(v);
            }
        });
        emptyLayout = rootView.findViewById(R.id.view_empty_list_layout);
        positionSpinner = rootView.findViewById(R.id.tv_org_list_selector_zc);
    }

    /**
     * Stops both indicators because the request may have been started by either a pull-down
     * refresh or a pull-up load.
     */
    private void finishRefreshing() {
        refreshLayout.finishRefresh();
        refreshLayout.finishLoadMore();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Titles are reloaded on every resume; the contact list itself is loaded later, through
        // refreshList, once that request completes.
        loadPositions(positionSpinner);
    }

    public void showEmptyView() {
        emptyLayout.setVisibility(View.VISIBLE);
        refreshLayout.setVisibility(View.GONE);
    }

    public void hideLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Loads the current page using the title selected in the spinner and the saved organization
     * code. When the network check reports true it only switches to the empty view if nothing is
     * listed yet.
     */
    public void loadData() {
        if (NetworkUtils.getInstance().checkNetworkWithPrompt(getActivity())) {
            if (adapter.getItemCount() == 0) {
                showEmptyView();
            }
            return;
        }
        // The dialog shown here is hidden again on each exit below: the empty-token return and
        // both callbacks.
        showLoading("数据请求中...");
        String token = UserSession.getInstance().getToken();
        if (TextUtils.isEmpty(token)) {
            hideLoadingDialog();
            DialogHelper.showDefaultTitleMessage(getActivity(), "用户token为空，无法请求通讯录。");
            return;
        }
        // For the ArrayAdapter set in PositionLoadTask the item id equals the position, so it
        // indexes positionBeans directly; the default entry gives code "0".
        long itemId = positionSpinner.getSelectedItemId();
        ZhiChengBean zhiChengBean = positionBeans.get((int) itemId);
        String s = zhiChengBean.getCode();
        // getSavedOrgInfo(2) supplies the organization code; page and page size are sent as
        // strings.
        ServiceLocator.getInstance().getRequestor().getAddressListByTitle(token, getSavedOrgInfo(2), String.valueOf(page), String.valueOf(pageSize), s, new HttpCallback() {
            @Override
            public void onResponse(String code, String result) {
                Log.i(PhoneUtil.label, "result: " + result);
                RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "通讯录请求成功,结果：" + result);
                hideLoadingDialog();
                finishRefreshing();
                if (TextUtils.isEmpty(result)) {
                    showEmptyView();
                    return;
                }
                JSONObject dataObject = JSON.parseObject(result);
                if (dataObject.containsKey("data")) {
                    JSONArray jsonArray = dataObject.getJSONArray("data");
                    if (jsonArray != null && jsonArray.size() != 0) {
                        List<AddressBean> list = new ArrayList<>();
                        for (int i = 0; i < jsonArray.size(); i++) {
                            JSONObject jObject = jsonArray.getJSONObject(i);
                            AddressBean addressBean = JSON.toJavaObject(jObject, AddressBean.class);
                            list.add(addressBean);
                        }
                        showList();
                        // Page 1 (pull-down, new organization) replaces the old rows; any later
                        // page is appended after them.
                        if (page == 1) {
                            adapter.clearAddresses();
                        }
                        adapter.appendAddresses(list);
                    } else {
                        // An empty page with rows already shown is reported by toast as everything
                        // loaded, and the existing rows stay visible.
                        if (adapter.getItemCount() == 0) {
                            showEmptyView();
                        } else {
                            DialogHelper.showShortToast(getActivity(), "数据已全部加载完！");
                        }
                    }
                } else {
                    DialogHelper.showDefaultTitleMessage(getActivity(), "通讯录请求成功，但是服务器返回数据错误（data没有数据）。");
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "通讯录请求失败，服务器返回错误：" + errorMessage);
                hideLoadingDialog();
                finishRefreshing();
                // Undoes the increment made by onLoadMore so the next pull-up asks for the same
                // page again; page 1 is never lowered.
                if (page > 1) {
                    page -= 1;
                }
                Activity activity = getActivity();
                // The dialog is skipped when detached or while the activity is finishing so it is
                // not shown over a window that is going away.
                if (activity != null && !activity.isFinishing()) {
                    DialogHelper.showDefaultTitleMessage(activity, "通讯录请求失败，服务器返回错误：" + errorMessage);
                }
                if (adapter.getItemCount() == 0) {
                    showEmptyView();
                }
            }

            @Override
            public void onActionResponse(String result) throws IOException {

            }
        });
    }

    public void showList() {
        emptyLayout.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the x offset passed to the popup: view width plus 5dp minus screen width, negative
     * for any view narrower than the screen. Example: width 300px at density 3 (5dp = 15px) on a
     * 1080px screen gives 300 + 15 - 1080 = -765.
     */
    private int getPopupXOffset(View v) {
        WindowManager wm = getActivity().getWindowManager();
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int dpToPx = dpToPx(5);
        return v.getMeasuredWidth() + dpToPx - screenWidth;
    }

    private void showOrgPopup(View v) {
        final DepartmentPopupWindow popup = new DepartmentPopupWindow(getActivity());
        popup.setSelectListener(new ItemSelectListener() {
            @Override
            public void onItemSelected(int position, ItemBean selectedDepartment) {
                popup.dismiss();
                if (selectedDepartment != null) {
                    applyOrgSelection(selectedDepartment);
                }
            }
        });
        popup.showBelow(v, getPopupXOffset(v), 0);
    }

    /**
     * Reads the selected organization from the preference stored as "code_name"; type 1 returns
     * the name, any other type the code. Example: "A12_Sales" gives code "A12" and name "Sales"; a
     * name that itself contains an underscore keeps only its first segment.
     */
    private String getSavedOrgInfo(int type) {
        String name = "";
        String code = "";
        String selectedOrgItem = AppSettings.getInstance().getPreferenceString("address_org_list_select_item");
        // A value without an underscore is ignored, leaving code empty so the fallback below
        // applies.
        if (!TextUtils.isEmpty(selectedOrgItem) && selectedOrgItem.contains("_")) {
            String[] split = selectedOrgItem.split("_");
            if (split.length >= 1) {
                code = split[0];
                if (split.length > 1) {
                    name = split[1];
                }
            }
        }
        // An empty code, e.g. from "_Sales", falls back to the logged-in user's organization and
        // saves it for later reads. Without a user both parts are empty and "_" is saved, which
        // splits into no parts and falls back again next time.
        if (TextUtils.isEmpty(code)) {
            XhUser user = UserSession.getInstance().getUser();
            code = user == null ? "" : user.getOrg_bh();
            name = user == null ? "" : user.getOrg_name();
            AppSettings.getInstance().setString("address_org_list_select_item", code + "_" + name);
        }
        if (type == 1) {
            return name;
        }
        return code;
    }

    /**
     * Pull-up asks for the next page; the failure path in loadData steps the counter back.
     */
    @Override
    public void onLoadMore(PullRefreshEvent source) {
        page += 1;
        loadData();
    }

    /**
     * Creates the loading dialog on first use and reuses the same instance for later requests.
     */
    public void showLoading(String message) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(getActivity(), "等待...", R.anim.frame);
        }
        loadingDialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.cd_fragment_address_list, container, false);
        // An empty listener makes the root clickable, so taps on blank areas are consumed here
        // rather than reaching views behind the fragment.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        initViews();
        return rootView;
    }

    /**
     * Same request and response handling as loadData, but the title code comes from the argument,
     * supplied by the spinner listener for the newly picked title, and a failure leaves page
     * unchanged.
     */
    public void loadByPosition(String zhiCheng){
        if (NetworkUtils.getInstance().checkNetworkWithPrompt(getActivity())) {
            if (adapter.getItemCount() == 0) {
                showEmptyView();
            }
            return;
        }
        showLoading("数据请求中...");
        String token = UserSession.getInstance().getToken();
        if (TextUtils.isEmpty(token)) {
            hideLoadingDialog();
            DialogHelper.showDefaultTitleMessage(getActivity(), "用户token为空，无法请求通讯录。");
            return;
        }
        ServiceLocator.getInstance().getRequestor().getAddressListByTitle(token, getSavedOrgInfo(2), String.valueOf(page), String.valueOf(pageSize), zhiCheng, new HttpCallback() {
            @Override
            public void onResponse(String code, String result) {
                Log.i(PhoneUtil.label, "result: " + result);
                RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "通讯录请求成功,结果：" + result);
                hideLoadingDialog();
                finishRefreshing();
                if (TextUtils.isEmpty(result)) {
                    showEmptyView();
                    return;
                }
                JSONObject dataObject = JSON.parseObject(result);
                if (dataObject.containsKey("data")) {
                    JSONArray jsonArray = dataObject.getJSONArray("data");
                    if (jsonArray != null && jsonArray.size() != 0) {
                        List<AddressBean> list = new ArrayList<>();
                        for (int i = 0; i < jsonArray.size(); i++) {
                            JSONObject jObject = jsonArray.getJSONObject(i);
                            AddressBean addressBean = JSON.toJavaObject(jObject, AddressBean.class);
                            list.add(addressBean);
                        }
                        showList();
                        if (page == 1) {
                            adapter.clearAddresses();
                        }
                        adapter.appendAddresses(list);
                    } else {
                        if (adapter.getItemCount() == 0) {
                            showEmptyView();
                        } else {
                            // With rows already shown and page 1, the old rows are cleared and
                            // nothing is appended, so rows from the previous title disappear; the
                            // toast is still shown and the empty view is not.
                            List<AddressBean> list = new ArrayList<>();
                            if (page == 1) {
                                adapter.clearAddresses();
                            }
                            adapter.appendAddresses(list);
                            DialogHelper.showShortToast(getActivity(), "数据已全部加载完！");
                        }
                    }
                } else {
                    DialogHelper.showDefaultTitleMessage(getActivity(), "通讯录请求成功，但是服务器返回数据错误（data没有数据）。");
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "通讯录请求失败，服务器返回错误：" + errorMessage);
                hideLoadingDialog();
                finishRefreshing();
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    DialogHelper.showDefaultTitleMessage(activity, "通讯录请求失败，服务器返回错误：" + errorMessage);
                }
                if (adapter.getItemCount() == 0) {
                    showEmptyView();
                }
            }

            @Override
            public void onActionResponse(String result) throws IOException {

            }
        });
    }

    /**
     * Resets both title lists to the single default entry before each request, so repeated resumes
     * do not duplicate titles. When the network check reports true, no request is sent and
     * refreshList is not called from here.
     */
    private void loadPositions(Spinner positionSpinner) {
        try {
            boolean b = NetworkUtils.getInstance().checkNetworkWithPrompt(getActivity());
            if (b) {
                return;
            }
            positionBeans = new ArrayList<>();
            ZhiChengBean zhiChengBean = new ZhiChengBean("0", "0");
            positionBeans.add(zhiChengBean);
            positionNames = new ArrayList<>();
            positionNames.add("全部");
            // The callback appends the received titles, binds the spinner and then calls
            // refreshList, all on the UI thread.
            ServiceLocator.getInstance().getRequestor().getUserTitleList(new PositionCallback(this, positionSpinner));
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 5dp at density 2.75 is 13.75,
     * plus 0.5 gives 14.25, stored as 14.
     */
    public int dpToPx(float dp) {
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * metrics.density;
        return (int) (px + 0.5f);
    }

    /**
     * Saves the picked organization in the same "code_name" form that getSavedOrgInfo reads, then
     * clears the rows and reloads from page 1 under the new organization.
     */
    private void applyOrgSelection(ItemBean selectedOrg) {
        String orgCode = selectedOrg.getDepartment_bh();
        String orgName = selectedOrg.getDepartment_name();
        AppSettings.getInstance().setString("address_org_list_select_item", orgCode + "_" + orgName);
        orgSelectorText.setText(orgName);
        adapter.clearAddresses();
        page = 1;
        loadData();
    }

    /**
     * Pull-down reloads from page 1, whose response replaces the current rows.
     */
    @Override
    public void onRefresh(PullRefreshEvent source) {
        page = 1;
        loadData();
    }

}
