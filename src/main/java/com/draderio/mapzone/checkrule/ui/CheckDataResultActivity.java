/*
 * Shows the results of a data check in three lists (failed, passed and ignored) and lets the user
 * move single rules between them. parseIntent flattens the rule map from the launch intent into
 * resultList, and classifyResults sorts it by the rule's ignore state for the current record and
 * by its error count. reCheck later reruns the check through CheckManager and sorts the new
 * results the same way. The tab listener creates one fragment per list on first use and swaps it
 * in, and each change to the lists ends with refreshFragment so the visible fragment redraws. The
 * public getters return the live lists held here, not copies.
 */
package com.draderio.mapzone.checkrule.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.draderio.R;
import com.draderio.core.check.CheckManager;
import com.draderio.core.check.CheckResultList;
import com.draderio.core.check.CheckRule;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.TableInfo;
import com.draderio.core.settings.CheckSettings;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.task.LoadingTask;
import com.calvira.dradavo.task2.SafeClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CheckDataResultActivity extends MzTitleBarActivity {

    /**
     * The fragment on screen now. The tab listener compares against it by identity, so reselecting
     * the active tab does nothing, and its type decides which refresh method refreshFragment
     * calls.
     */
    private Fragment currentFragment;


    private TextView notPassTab, passTab, ignoreTab;

    private PassRulesFragment passFragment;
    private IgnoreRulesFragment ignoreFragment;
    private CheckResultRulesFragment notPassFragment;

    /**
     * Each rule is put in exactly one of this list, unfixedResults and ignoredResults by
     * classifyResults. moveResult and markRuleResult then move single rules between them without
     * rerunning the whole check.
     */
    private ArrayList<CheckRule> passedResults = new ArrayList<CheckRule>();

    /**
     * 未通过
     */
    private ArrayList<CheckRule> unfixedResults = new ArrayList<CheckRule>();
    private ArrayList<CheckRule> ignoredResults = new ArrayList<CheckRule>();

    /**
     * Flat list of every rule from the last check; parseIntent and reCheck both clear and refill
     * this same instance.
     */
    private CheckResultList resultList = new CheckResultList();

    /**
     * Record key passed to CheckRule.isIgnored, so a rule's ignore state is judged for this one
     * record.
     */
    private String pkUid;
    /**
     * 表名
     */
    private String tableName;
    /**
     * 主表表名
     */
    private String mainTableName;
    /**
     * Copied from CheckSettings.checkMode: 0 shows the tab bar, any other value hides it, and the
     * value is also passed to the failed-rules fragment's setMenuVisibility.
     */
    private int checkType;
    private HashMap<String, List<CheckRule>> checkRules;
    /**
     * Lets onSafeResume skip the first resume, whose results already came from the intent extras.
     */
    private boolean firstLoad = true;
    private int errorType = 0;// 质检错误类型
    private boolean checkChildTable = true;
    private String filter;

    @Override
    protected boolean isBackIntercepted() {
        return false;
    }


    public String getPkUid() {
        return pkUid;
    }

    /**
     * 获取过滤条件
     *
     * @return
     */
    public String getFilter() {
        return filter;
    }

    public ArrayList<CheckRule> getIgnoredResults() {
        return ignoredResults;
    }

    public String getMainTableName() {
        return mainTableName;
    }

    public ArrayList<CheckRule> getPassedResults() {
        return passedResults;
    }

    public int getErrorType() {
        return errorType;
    }

    /**
     * @return 未通过的检查
     */
    public ArrayList<CheckRule> getUnfixedResults() {
        return unfixedResults;
    }

    SafeClickListener tabClickListener = new SafeClickListener() {

        @Override
        public void onClick_try(View v) throws Exception {

            // Each branch colours its own tab gps_blue and the other two white, creates its
            // fragment on first use, and returns early if that fragment is already current, so it
            // is not shown twice. A click on the tab-bar container matches no branch and shows the
            // current fragment again.
            if (v.getId() == R.id.rb_not_pass_checked) {
                notPassTab.setBackgroundResource(R.color.gps_blue);
                passTab.setBackgroundResource(R.color.white);
                ignoreTab.setBackgroundResource(R.color.white);
                if (notPassFragment == null) {
                    notPassFragment = new CheckResultRulesFragment();
                }
                if (currentFragment == notPassFragment)
                    return;
                // Only the failed-rules fragment receives the check mode, and only when it becomes
                // current.
                notPassFragment.setMenuVisibility(checkType);
                currentFragment = notPassFragment;

            } else if (v.getId() == R.id.rb_pass_checked) {
                notPassTab.setBackgroundResource(R.color.white);
                passTab.setBackgroundResource(R.color.gps_blue);
                ignoreTab.setBackgroundResource(R.color.white);
                if (passFragment == null) {
                    passFragment = new PassRulesFragment();
                }
                if (currentFragment == passFragment)
                    return;
                currentFragment = passFragment;

            } else if (v.getId() == R.id.rb_ignor_checked) {
                notPassTab.setBackgroundResource(R.color.white);
                passTab.setBackgroundResource(R.color.white);
                ignoreTab.setBackgroundResource(R.color.gps_blue);
                if (ignoreFragment == null) {
                    ignoreFragment = new IgnoreRulesFragment();
                }
                if (currentFragment == ignoreFragment)
                    return;
                currentFragment = ignoreFragment;

            }

            showFragment(currentFragment);

        }
    };


    private void initView() {

        // The three-way tab bar is shown only in check mode 0; in other modes only the
        // failed-rules list, selected below, can be reached.
        if (checkType == 0) {
            findViewById(R.id.ll_rg_check_type).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ll_rg_check_type).setVisibility(View.GONE);

        }
        addTextMenuItem("重新检查", new SafeClickListener() {
            @Override
            public void onClick_try(View v) {
                reCheck();
            }
        });

        // Set before the first tab is selected below, because the click handler ends in
        // showFragment.
        setFragmentContainerId(R.id.frame_check_data_activity);

        LinearLayout rgCheckType = (LinearLayout) findViewById(R.id.ll_rg_check_type);
        notPassTab = (TextView) findViewById(R.id.rb_not_pass_checked);
        passTab = (TextView) findViewById(R.id.rb_pass_checked);
        ignoreTab = (TextView) findViewById(R.id.rb_ignor_checked);

        rgCheckType.setOnClickListener(tabClickListener);
        notPassTab.setOnClickListener(tabClickListener);
        passTab.setOnClickListener(tabClickListener);
        ignoreTab.setOnClickListener(tabClickListener);
        // Selects the failed-rules tab at start-up through the same listener, which also creates
        // and shows its fragment.
        notPassTab.performClick();

    }


    @Override
    protected void onSafeResume() {
        if (firstLoad) {
            firstLoad = false;
            return;
        }
        // Every later resume reruns the full check, so the lists reflect data that changed while
        // the screen was hidden.
        reCheck();
    }

    private void parseIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        // If an extra is missing, child tables are checked and the error type is 0; main_tableName
        // falls back to tableName.
        checkChildTable = bundle.getBoolean("isCheckChildTable", true);
        tableName = bundle.getString("tableName");
        pkUid = bundle.getString("pk_uid");
        errorType = bundle.getInt("showErrorType", 0);
        mainTableName = bundle.getString("main_tableName", tableName);
        filter = bundle.getString("filter");
        checkRules = (HashMap<String, List<CheckRule>>) bundle.getSerializable("checkRules");
        resultList.clear();
        // A null or empty rule map leaves resultList empty, so all three lists end up empty.
        if (checkRules != null && checkRules.size() > 0) {
            for (List<CheckRule> list : checkRules.values()) {
                resultList.addAll(list);
            }
        }
        classifyResults(resultList);
        checkType = CheckSettings.checkMode;
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        setContentView(R.layout.activity_check_data_result);
        setTitle("数据检查");
        parseIntent(getIntent());
        initView();
    }

    @Override
    protected void onNewIntentReceived(Intent intent) {

        // A new intent replaces the table, record, filter and rules, then redraws the current
        // fragment without switching tabs.
        parseIntent(intent);
        refreshFragment();
    }

    private void reCheck() {
        new LoadingTask(context, "") {

            @Override
            protected boolean handleResult(Context context, Object result) throws Exception {
                ArrayList<CheckRule> results = (ArrayList<CheckRule>) result;
                classifyResults(results);
                refreshFragment();
                return false;
            }

            @Override
            protected Object computeResult() throws Exception {
                // Reruns the check on the main table with the intent's filter and child-table
                // setting. The per-table lists in the returned map are flattened into resultList,
                // which is handed to handleResult for sorting.
                HashMap<String, List<CheckRule>> results = CheckManager.getInstance().checkTables(mainTableName, filter, tableName, checkChildTable);
                resultList.clear();
                for (List<CheckRule> list : results.values()) {
                    resultList.addAll(list);

                }
                return resultList;
            }

        }.execute();

    }

    private void refreshFragment() {
        // Dispatches on the current fragment's type; any fragment that is neither the pass type
        // nor the failed type is treated as the ignored-rules fragment.
        if (currentFragment instanceof PassRulesFragment) {
            ((PassRulesFragment) currentFragment).refreshList();
        } else if (currentFragment instanceof CheckResultRulesFragment) {
            ((CheckResultRulesFragment) currentFragment).refreshList();
        } else {
            ((IgnoreRulesFragment) currentFragment).refreshLists();
        }
    }


    public void classifyResults(ArrayList<CheckRule> results) {
        ignoredResults.clear();
        unfixedResults.clear();
        passedResults.clear();
        // Ignore state wins over error count: an ignored rule with 3 errors goes to
        // ignoredResults. A rule that is not ignored goes to unfixedResults when its error count
        // is above 0, and to passedResults when it is 0.
        for (CheckRule result : results) {
            if (!result.isIgnored(pkUid)) {
                if (result.getErrorCount() > 0) {
                    unfixedResults.add(result);
                } else {
                    passedResults.add(result);
                }
            } else {
                ignoredResults.add(result);
            }
        }
    }

    // 手工校验界面移动数据项到其他界面
    // checkType 来源列表：0 已通过，1 未通过，2 已忽略。
    // type 数据项在来源列表中的位置。
    public void moveResult(int checkType, int type, String remark) {
        // Rules are removed by index, so type must be a valid position in the source list. From
        // the passed or failed list, the rule always lands in ignoredResults: an empty remark
        // disables its check, otherwise the remark is stored as the ignore remark. From the
        // ignored list, an empty remark re-enables the check, otherwise the restore remark is
        // stored, and isRulePassed reruns the rule to choose its target list. Any other checkType
        // moves nothing but still refreshes.
        switch (checkType) {
            case 0:
            case 1:
                CheckRule result;
                if (checkType == 0) {
                    result = passedResults.remove(type);
                } else {
                    result = unfixedResults.remove(type);
                }
                if (TextUtils.isEmpty(remark)) {
                    result.setCheckEnabled(false);
                } else {
                    result.setIgnoreRemark(remark);
                }
                ignoredResults.add(result);
                break;
            case 2:
                result = ignoredResults.remove(type);
                if (TextUtils.isEmpty(remark)) {
                    result.setCheckEnabled(true);
                } else {
                    result.setRestoreRemark(remark);
                }
                if (isRulePassed(result)) {
                    passedResults.add(result);
                } else {
                    unfixedResults.add(result);
                }
                break;
        }

        refreshFragment();
    }

    /**
     * Same restore path as case 2 of moveResult, but the rule is found by object rather than by
     * index.
     */
    public void markRuleResult(CheckRule result, String remark) {
        ignoredResults.remove(result);
        if (TextUtils.isEmpty(remark)) {
            result.setCheckEnabled(true);
        } else {
            result.setRestoreRemark(remark);
        }

        if (isRulePassed(result)) {
            passedResults.add(result);
        } else {
            unfixedResults.add(result);
        }
        refreshFragment();

    }

    private boolean isRulePassed(CheckRule result) {
        // Reruns the rule against its own table config with this screen's main table and filter.
        // When that table has no config, the error count from the last run decides. A count of 0
        // or below counts as passed.
        TableInfo tableInfo = ConfigManager.getInstance().getTableInfo(result.getTableName());
        if (tableInfo != null) {
            result.runCheck(tableInfo, mainTableName, filter);
        }
        return result.getErrorCount() <= 0;
    }


}
