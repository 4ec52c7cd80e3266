/*
 * Shows administrative events for one business key, with four tabs above a single frame and a
 * filter bar for date range and department. onInitialize reads the "key" extra, titles the screen
 * from the matching BusinessStruct, builds the views and adds the "all" list, then fills the
 * filter with last week's dates and the department name. The three status tabs use
 * AdminEventListFragment and the "mine" tab uses AdminEventFragment; each switch first removes
 * both. Confirming a date range or picking a department stores the choice in fields, readable
 * through the public getters, and reloads the list fragment if one exists.
 */
package com.zallabex.zmnmodule.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.lorvetec.common.dialog.DateSelectDialog;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.activity.fragment.AdminEventFragment;
import com.zallabex.zmnmodule.activity.fragment.AdminEventListFragment;
import com.zallabex.zmnmodule.bean.BusinessStruct;
import com.zallabex.zmnmodule.bean.ItemBean;
import com.zallabex.zmnmodule.bean.XhUser;
import com.zallabex.zmnmodule.business.BusinessCheckManager;
import com.zallabex.zmnmodule.login2.UserSession;
import com.zallabex.zmnmodule.drawcontrol.ItemSelectListener;
import com.zallabex.zmnmodule.drawable.DateUtils;
import com.zallabex.zmnmodule.utils.weight.DepartmentPopupWindow;
import com.zallabex.zmnmodule.utils.weight.NetworkUtils;

import java.util.ArrayList;
import java.util.Date;

public class XHAdminEventListActivity extends BaseZHActivity implements View.OnClickListener {
    private TextView tvAdminEventAll;
    private TextView tvAdminEventDisposal;
    private TextView tvAdminEventNoDisposal;
    private TextView tvAdminEventMine;
    private AdminEventListFragment listFragment;
    private AdminEventFragment mineFragment;
    /**
     * Value of the "key" extra; it selects the BusinessStruct for the title and is passed to
     * whichever fragment is created.
     */
    private String businessKey;
    private String searchHistory;
    /**
     * Both stay null until a department is picked in the popup; getDepartmentValue then falls back
     * to the current user's organisation.
     */
    private String departmentCode;
    private String departmentName;
    /**
     * Both are held as "yyyy-MM-dd" strings set by updateDateInterval.
     */
    private String startDate;
    private String endDate;
    private View filterLayout;
    private TextView dateIntervalView;
    private TextView orgSelectorView;
    private TextView orgNameView;

    /**
     * Removes whichever fragments exist and sets both fields to null, so after it runs
     * switchFragment always takes the branch that creates and adds a new fragment.
     */
    private void hideFragments() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (listFragment != null) {
            transaction.remove(listFragment);
            transaction.commitAllowingStateLoss();
            listFragment = null;
        }
        if (mineFragment != null) {
            transaction.remove(mineFragment);
            transaction.commitAllowingStateLoss();
            mineFragment = null;
        }
    }

    /**
     * Called after initView, so the list fragment is already added while startDate, endDate and
     * the department fields are still null.
     */
    private void initFilterState() {
        setDefaultDateRange();
        orgNameView.setText(getDepartmentValue(1));
        filterLayout.setVisibility(View.VISIBLE);
    }

    private void setDefaultDateRange() {
        // The first element is used as the start and the second as the end.
        ArrayList<Date> dates = DateUtils.getLastWeekDates();
        updateDateInterval(dates.get(0), dates.get(1));
    }

    private void showDateRangePicker() {
        DateSelectDialog dialog = new DateSelectDialog(context, "date_range", 1);
        dialog.setCallbackEnabled(false);
        dialog.setListener(new DateSelectDialog.DateSelectListener() {
            @Override
            public boolean onDateConfirmed(String tag, Date start, Date end) {
                // Only the confirm callback changes state: it stores the new range, then reloads
                // the list.
                updateDateInterval(start, end);
                refreshListFragment();
                return false;
            }

            @Override
            public boolean onDateSelected(String tag, Date start, Date end) {
                return false;
            }
        });
        dialog.show();
    }

    /**
     * Has no effect while the "mine" tab is shown, because hideFragments has cleared listFragment.
     */
    private void refreshListFragment() {
        if (listFragment != null) {
            listFragment.reloadEvents();
        }
    }

    /**
     * The three status keys share one list fragment class, and the key tells it which subset to
     * load.
     */
    private void switchFragment(String key) {
        hideFragments();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        switch (key) {
            case "admin_disposal_event_all":
            case "admin_disposal_event_disposal":
            case "admin_disposal_event_not_disposal":
                if (listFragment == null) {
                    listFragment = AdminEventListFragment.newInstance(key, businessKey);
                    // 设置上一级页面传递过来的值
                    Intent intent = getIntent();
                    if (null != intent) {
                        // The "searchhistory" extra is re-read each time a list fragment is
                        // created and handed over only when non-empty.
                        searchHistory = intent.getStringExtra("searchhistory");
                        if (!TextUtils.isEmpty(searchHistory)) {
                            listFragment.setPendingResult(searchHistory);
                        }
                    }
                    transaction.add(R.id.frame_admin_event_list, listFragment);
                    transaction.commitAllowingStateLoss();
                } else {
                    listFragment.updateFilter(key, businessKey);
                    transaction.show(listFragment);
                }
                break;
            case "admin_disposal_event_mine":
                if (mineFragment == null) {
                    mineFragment = AdminEventFragment.newInstance(businessKey);
                    transaction.add(R.id.frame_admin_event_list, mineFragment);
                    transaction.commitAllowingStateLoss();
                } else {
                    mineFragment.setBusinessKey(businessKey);
                    transaction.show(mineFragment);
                }
                break;
        }
    }

    private void initView() {
        tvAdminEventAll = findViewById(R.id.tv_admin_event_all);
        tvAdminEventDisposal = findViewById(R.id.tv_admin_event_disposal);
        tvAdminEventNoDisposal = findViewById(R.id.tv_admin_event_no_disposal);
        tvAdminEventMine = findViewById(R.id.tv_admin_event_mine);
        filterLayout = findViewById(R.id.rl_admin_filter);
        dateIntervalView = findViewById(R.id.tv_admin_date_interval);
        orgSelectorView = findViewById(R.id.tv_org_list_selector);
        orgNameView = findViewById(R.id.tv_org_list_selector_name);

        tvAdminEventAll.setOnClickListener(this);
        tvAdminEventDisposal.setOnClickListener(this);
        tvAdminEventNoDisposal.setOnClickListener(this);
        tvAdminEventMine.setOnClickListener(this);

        // The initial "all" list is added without calling highlightTab, so the tab styling comes
        // from the layout until a tab is clicked.
        switchFragment("admin_disposal_event_all");
        dateIntervalView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateRangePicker();
            }
        });
        orgSelectorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the network check returns true the click ends here and no popup opens.
                if (NetworkUtils.getInstance().checkNetworkWithPrompt(XHAdminEventListActivity.this)) {
                    return;
                }
                showOrgPopup(v);
            }
        });

    }

    public String getEndDate() {
        return endDate;
    }

    public String getStartDate() {
        return startDate;
    }

    /**
     * A type of 1 returns the department name, and any other value returns the department code.
     * Each part falls back separately to the user's organisation, or to an empty string when there
     * is no user.
     */
    public String getDepartmentValue(int type) {
        String departMentNo = departmentCode;
        String departMentName = departmentName;
        if (TextUtils.isEmpty(departMentNo)) {
            XhUser currentUser = UserSession.getInstance().getUser();
            departMentNo = (currentUser == null ? "" : currentUser.getOrg_bh());
        }
        if (TextUtils.isEmpty(departmentName)) {
            XhUser currentUser = UserSession.getInstance().getUser();
            departMentName = (currentUser == null ? "" : currentUser.getOrg_name());
        }
        return type == 1 ? departMentName : departMentNo;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The filter bar is shown for the three status tabs and hidden for the "mine" tab.
        if (id == R.id.tv_admin_event_all) {
            filterLayout.setVisibility(View.VISIBLE);
            highlightTab(tvAdminEventAll);
            switchFragment("admin_disposal_event_all");
        } else if (id == R.id.tv_admin_event_disposal) {
            filterLayout.setVisibility(View.VISIBLE);
            highlightTab(tvAdminEventDisposal);
            switchFragment("admin_disposal_event_disposal");
        } else if (id == R.id.tv_admin_event_no_disposal) {
            filterLayout.setVisibility(View.VISIBLE);
            highlightTab(tvAdminEventNoDisposal);
            switchFragment("admin_disposal_event_not_disposal");
        } else if (id == R.id.tv_admin_event_mine) {
            filterLayout.setVisibility(View.GONE);
            highlightTab(tvAdminEventMine);
            switchFragment("admin_disposal_event_mine");
        }
    }

    private void showOrgPopup(View anchor) {
        final DepartmentPopupWindow popupWindow = new DepartmentPopupWindow(this);
        popupWindow.setSelectListener(new ItemSelectListener() {
            @Override
            public void onItemSelected(int position, ItemBean bean) {
                // The popup is dismissed on every selection, but a null bean changes nothing.
                popupWindow.dismiss();
                if (null != bean) {
                    onOrgSelected(bean);
                }
            }
        });
        popupWindow.showBelow(anchor, calcPopupXOffset(anchor), 0);
    }

    @Override
    protected void onInitialize(Bundle bundle) {
        super.onInitialize(bundle);
        setContentView(R.layout.activity_xhadmin_event_list);

        // Requires the intent to carry extras; an unknown key leaves the title empty.
        businessKey = getIntent().getExtras().getString("key");
        BusinessStruct bs = BusinessCheckManager.getInstance().getBusinessStructs().get(businessKey);
        String title = bs == null ? "" : bs.getName();
        setTitle(title);

        initView();
        initFilterState();
    }

    private void updateDateInterval(Date start, Date end) {
        // A null start gives an empty startDate. A null end makes endDate the start's day, and
        // only the start string is displayed; otherwise the text is "start~end".
        startDate = start == null ? "" : DateUtils.formatTime(start.getTime(), "yyyy-MM-dd");
        long time = end == null ? start.getTime() : end.getTime();
        endDate = DateUtils.formatTime(time, "yyyy-MM-dd");
        String interval = startDate;
        if (end != null) {
            interval += "~" + endDate;
        }
        dateIntervalView.setText(interval);
    }

    private void onOrgSelected(ItemBean bean) {
        departmentCode = bean.getDepartment_bh();
        departmentName = bean.getDepartment_name();
        orgNameView.setText(departmentName);
        refreshListFragment();
    }

    /**
     * The result is 20dp plus the anchor width minus the screen width. For example, at density 3
     * on a 1080px-wide screen with a 200px anchor: 60 + 200 − 1080 = −820, a negative x offset
     * passed to showBelow.
     */
    private int calcPopupXOffset(View anchor) {
        WindowManager wm = getWindowManager();
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        return dpToPx(20f) + anchor.getMeasuredWidth() - screenWidth;
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px
     */
    public int dpToPx(float dp) {
        final float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel for positive values: 7dp at
        // density 1.5 gives 10.5 + 0.5 = 11.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * 高亮显示指定的tab
     */
    private void highlightTab(TextView textView) {
        // Every tab is first reset to text_color_3 with no drawables, then only the chosen tab
        // gets color_background_3 and the line_bottom drawable below its text.
        tvAdminEventAll.setTextColor(getResources().getColor(R.color.text_color_3));
        tvAdminEventAll.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        tvAdminEventDisposal.setTextColor(getResources().getColor(R.color.text_color_3));
        tvAdminEventDisposal.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        tvAdminEventNoDisposal.setTextColor(getResources().getColor(R.color.text_color_3));
        tvAdminEventNoDisposal.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        tvAdminEventMine.setTextColor(getResources().getColor(R.color.text_color_3));
        tvAdminEventMine.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        textView.setTextColor(getResources().getColor(R.color.color_background_3));
        Drawable drawable = getResources().getDrawable(R.mipmap.line_bottom);
        drawable.setBounds(0, 0,
                (int) (context.getResources().getDisplayMetrics().density * textView.getMeasuredWidth()),
                drawable.getIntrinsicHeight());
        textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable);
    }
}
