/*
 * Shows a 300dp, full-width drop-down that holds a tree of organization units flattened into one
 * list. Expanding an entry fetches its children from the server and inserts them directly after
 * it. The `departments` list is the one handed to MultiLevelAdapter, and every insert or removal
 * here edits that list. showBelow seeds the list with the logged-in user's root unit and toggles
 * it. Adapter callbacks either report a pick to the ItemSelectListener or toggle the tapped row.
 * Collapsing relies on codes nesting by prefix: a unit's descendants have codes that begin with
 * its own code.
 */
package com.zallabex.zmnmodule.utils.weight;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.view.DialogHelper;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.adapter.MultiLevelAdapter;
import com.zallabex.zmnmodule.bean.ItemBean;
import com.zallabex.zmnmodule.bean.XhUser;
import com.zallabex.zmnmodule.login2.UserSession;
import com.zallabex.zmnmodule.drawcontrol.ItemSelectListener;
import com.zallabex.zmnmodule.drawcontrol.PositionListener;
import com.zallabex.zmnmodule.sos.TimeStamper;
import com.zallabex.zmnmodule.track.HttpCallback;
import com.zallabex.zmnmodule.track.ServiceLocator;
import com.zallabex.zmnmodule.util.PhoneUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class DepartmentPopupWindow extends PopupWindow {

    /**
     * Code of the most recently toggled entry. collapseUnselected keeps any expanded entry whose
     * code is contained in this string, so with "0101" selected, an expanded "01" stays open.
     */
    private String selectedDepartmentBh = "";
    private View contentView;
    private RecyclerView recyclerView;
    private MultiLevelAdapter adapter;
    private ArrayList<ItemBean> departments;
    private Context context;
    private LoadingDialog loadingDialog;
    /**
     * Index of the toggled entry; fetched children are inserted at selectedPosition + 1.
     */
    private int selectedPosition = 0;

    public DepartmentPopupWindow(Context context) {
        super(context);
        departments = new ArrayList<>();
        this.context = context;
        // Order matters here: initView inflates contentView, and setupWindow then installs it as
        // the popup content.
        this.initView();
        this.setupWindow();
    }

    @SuppressLint("NewApi")
    private void initView() {
        // Inflated with a null parent because the view becomes the popup's content rather than a
        // child of an existing layout.
        contentView = LayoutInflater.from(context).inflate(R.layout.view_main_multilevel_window, null);
        recyclerView = contentView.findViewById(R.id.item_mullti_leave_recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // adapterListener is a field initializer, so it is already assigned when the constructor
        // body calls initView.
        if (adapter == null) {
            adapter = new MultiLevelAdapter(context, departments, adapterListener);
        }
        recyclerView.setAdapter(adapter);
    }

    /**
     * Removes every entry whose code starts with departmentBh, except the entry whose code equals
     * it. Collapsing "01" removes "0101" and "010203" but keeps "01" and "02". Both the argument
     * and each entry's code must be non-null.
     */
    private void removeChildDepartments(String departmentBh) {
        // An explicit Iterator is used so entries can be removed while walking the list.
        Iterator<ItemBean> iterator = departments.iterator();
        while (iterator.hasNext()) {
            ItemBean child = iterator.next();
            if (departmentBh.equals(child.getDepartment_bh())) {
                continue;
            }
            if (child.getDepartment_bh().startsWith(departmentBh)) {
                iterator.remove();
            }
        }
    }

    /**
     * Closes only the first expanded entry that is neither the selected entry nor one of its
     * prefixes, then stops. With "01" expanded and "02" just selected, "02".contains("01") is
     * false, so "01" is collapsed, unchecked and its descendants removed.
     */
    private void collapseUnselected() {
        for (int i = 0; i < departments.size(); i++) {
            if (departments.get(i).isExpand() && !selectedDepartmentBh.contains(departments.get(i).getDepartment_bh())) {
                departments.get(i).setExpand(false);
                departments.get(i).setChecked(false);
                removeChildDepartments(departments.get(i).getDepartment_bh());
                break;
            }
        }
        adapter.resetSelection();
    }

    /**
     * onPointAdded passes the row and its ItemBean to selectListener without changing the tree;
     * onPointRemoved expands or collapses that row.
     */
    private PositionListener adapterListener = new PositionListener() {
        @Override
        public void onPointAdded(int position) {
            if (selectListener != null) {
                ItemBean item = departments.get(position);
                selectListener.onItemSelected(position, item);
            }
        }

        @Override
        public void onPointRemoved(int position) {
            toggleDepartment(position);
        }
    };

    /**
     * Runs on each show. The root entry is added only while the list is empty, so later shows keep
     * the earlier tree and toggle index 0 again. If the root is expanded it collapses; otherwise
     * its children are requested. Without a user the root code is "".
     */
    private void loadRootDepartment() {
        selectedDepartmentBh = "";
        selectedPosition = 0;
        XhUser user = UserSession.getInstance().getUser();
        String orgBh = user == null ? "" : user.getOrg_bh();
        String orgName = user == null ? "" : user.getOrg_name();
        ItemBean parent = new ItemBean("", "", orgBh, orgName);
        if (departments.size() == 0) {
            departments.add(parent);
            adapter.resetSelection();
        }
        toggleDepartment(0);
    }

    private void setupWindow() {
        setContentView(contentView);
        int desiredHeightDp = 300;
        float px = context.getResources().getDisplayMetrics().density;
        // Converts dp to pixels by screen density; at density 2.0, 300dp gives 600px.
        int desiredHeightInPixels = (int) (desiredHeightDp * px);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(desiredHeightInPixels);
        setFocusable(true);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setAnimationStyle(R.style.popwin_anim_style);
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(false);
        setTouchable(true);
        setClippingEnabled(false);
        // Returning false lets every touch continue to the popup's normal handling.
        setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
    }

    private ItemSelectListener selectListener;

    public void setSelectListener(ItemSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    /**
     * The root is toggled before showing, so the child request starts as the popup appears.
     */
    public void showBelow(View anchor, int xOff, int yOff) {
        loadRootDepartment();
        showAsDropDown(anchor, xOff, yOff, Gravity.BOTTOM);
    }

    /**
     * Marks the entry as selected first, because the response handler uses selectedPosition as the
     * insertion point.
     */
    private void toggleDepartment(int position) {
        ItemBean selected = departments.get(position);
        selectedDepartmentBh = selected.getDepartment_bh();
        selectedPosition = position;
        // An expanded entry collapses: its descendants are removed and the list redrawn
        // immediately.
        if (selected.isExpand()) {
            departments.get(position).setExpand(false);
            removeChildDepartments(departments.get(position).getDepartment_bh());
            adapter.notifyDataSetChanged();
            return;
        }
        // A collapsed entry is marked expanded before its children arrive. No redraw is requested
        // here; the response path ends in collapseUnselected.
        departments.get(position).setExpand(true);
        loadChildDepartments(departments.get(position).getDepartment_bh());
    }


    /**
     * Returns at once, before any loading dialog, when the network check returns true. Otherwise
     * it shows loading and requests the units under departmentBh using the session token.
     */
    private void loadChildDepartments(String departmentBh) {
        if (NetworkUtils.getInstance().checkNetworkWithPrompt(context)) {
            return;
        }
        DepartmentPopupWindow.this.showLoading("数据请求中...");
        String session = UserSession.getInstance().getToken();
        ServiceLocator.getInstance().getRequestor().getOrgLevelList(session, departmentBh, new HttpCallback() {
            @Override
            public void onResponse(String code, String result) {
                DepartmentPopupWindow.this.hideLoading();
                Log.i(PhoneUtil.label, "result: " + result);
                RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "请求组织机构级别返回结果:" + result);
                // Only code "0" counts as success. Any other code, or missing or empty data,
                // leaves the list unchanged once loading is hidden.
                if (!"0".equalsIgnoreCase(code)) {
                    return;
                }
                // Each element of the "data" array becomes one ItemBean, in server order.
                JSONObject object = JSON.parseObject(result);
                JSONArray data = object.getJSONArray("data");
                if (data == null || data.isEmpty()) {
                    return;
                }
                ArrayList<ItemBean> items = new ArrayList<>();
                for (int i = 0; i < data.size(); i++) {
                    items.add(new ItemBean(data.getJSONObject(i)));
                }
                // children go right after the expanded item
                if (departments.size() == 0) {
                    departments.addAll(items);
                } else {
                    departments.addAll(selectedPosition + 1, items);
                }
                // Collapsing runs after the insert and may remove rows above the selected entry,
                // which shifts later indices.
                collapseUnselected();
                scrollToSelected();
            }

            @Override
            public void onFailure(String message) {
                RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "请求组织机构级别请求失败:" + message);
                DepartmentPopupWindow.this.hideLoading();
                DialogHelper.showMessage(context, message);
            }

            @Override
            public void onActionResponse(String s) throws IOException {

            }
        });
    }

    /**
     * Scrolls to the first row whose getId equals selectedDepartmentBh; if no row matches, nothing
     * moves.
     */
    public void scrollToSelected() {
        for (int i = 0; i < departments.size(); i++) {
            if (selectedDepartmentBh.equals(departments.get(i).getId())) {
                recyclerView.scrollToPosition(i);
                break;
            }
        }
    }

    /**
     * The dialog is created once, on first use, and reused for every later request.
     */
    public void showLoading(String msg) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this.context, "等待...", R.anim.frame);
        }
        loadingDialog.show();
    }

    /**
     * Does nothing when the dialog was never created or is not showing.
     */
    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

}
