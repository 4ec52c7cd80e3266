package com.draderio.core.check;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.QueryResult;
import com.draderio.core.data.table.TableInfo;
import com.draderio.mapzone.checkrule.ui.CheckDataResultActivity;
import com.draderio.mapzone.checkrule.ui.CheckRuleErrorListActivity;
import com.draderio.mapzone.checkrule.ui.DefaultShowCheckErrorActivity;
import com.draderio.mapzone.data.provider.DataProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Runs the data check rules of the open project (table FS_DATACHECK_ITEM) and opens their
 * results.
 */
public class CheckManager {
    public static final String RULE_TABLE = "FS_DATACHECK_ITEM";
    private static final CheckManager instance = new CheckManager();
    private CheckErrorHandler errorHandler;

    public static CheckManager getInstance() {
        return instance;
    }

    public void register(CheckErrorHandler handler) {
        this.errorHandler = handler;
    }

    public CheckErrorHandler getErrorHandler() {
        return errorHandler;
    }

    /**
     * The rules of the table, in their order; none when the project has no rule table.
     */
    public List<CheckRule> getRules(String tableName) {
        List<CheckRule> rules = new ArrayList<>();
        DataProvider db = ConfigManager.getInstance().getDatabase();
        if (db == null || TextUtils.isEmpty(tableName)) {
            return rules;
        }
        QueryResult result = db.query("SELECT * FROM " + RULE_TABLE
                + " WHERE UPPER(S_TABLENAME)=UPPER(?) ORDER BY I_ORDER", new String[]{tableName});
        if (result != null) {
            for (int i = 0; i < result.getCount(); i++) {
                rules.add(CheckRule.fromRecord(result.getRow(i)));
            }
        }
        return rules;
    }

    public boolean hasRules(String tableName) {
        return !getRules(tableName).isEmpty();
    }

    /**
     * Runs the rules of the table within the filter, by table name.
     */
    public HashMap<String, List<CheckRule>> checkTables(String mainTableName, String filter, String tableName,
                                                       boolean checkChildTable) {
        HashMap<String, List<CheckRule>> results = new HashMap<>();
        TableInfo table = ConfigManager.getInstance().getTableInfo(tableName);
        List<CheckRule> rules = getRules(tableName);
        for (CheckRule rule : rules) {
            rule.runCheck(table, mainTableName, filter);
        }
        results.put(tableName, rules);
        return results;
    }

    /**
     * Checks the records of the table within the filter and shows the results.
     */
    public void runCheck(Activity activity, String tableName, String filter, String mainTableName, String pkUid,
                         int mode) {
        HashMap<String, List<CheckRule>> results = checkTables(mainTableName, filter, tableName, false);
        Intent intent = new Intent(activity, CheckDataResultActivity.class);
        intent.putExtra("tableName", tableName);
        intent.putExtra("main_tableName", mainTableName);
        intent.putExtra("filter", filter);
        intent.putExtra("pk_uid", pkUid);
        intent.putExtra("showErrorType", mode);
        intent.putExtra("isCheckChildTable", false);
        intent.putExtra("checkRules", results);
        activity.startActivity(intent);
    }

    /**
     * Lists the failing records of the rule's one error table.
     */
    public void openErrorTable(Activity activity, List<CheckRule> unfixed, CheckRule rule, String tableDesc,
                               String errTableName, int errorType) {
        Intent intent = new Intent(activity, CheckRuleErrorListActivity.class);
        intent.putExtra("checkRule", rule);
        intent.putExtra("tableName", errTableName);
        intent.putExtra("showErrorType", errorType);
        activity.startActivity(intent);
    }

    /**
     * @return true when the registered handler showed the rule's errors
     */
    public boolean openErrorList(Activity activity, CheckRule rule) {
        return errorHandler != null && errorHandler.showErrorList(activity, rule, rule.getTableName(),
                rule.getErrorTableNames());
    }

    /**
     * Opens the failing record, its inspected fields first, in the handler's screen for the mode or
     * the default one.
     */
    public void showCheckError(Activity activity, ArrayList<CheckRule> rules, CheckRule rule, String tableName,
                               String pkUid, int errorType) {
        Class<?> screen = errorHandler == null ? null : errorHandler.getErrorActivity(errorType);
        Intent intent = new Intent(activity, screen == null ? DefaultShowCheckErrorActivity.class : screen);
        intent.putExtra("tableName", tableName);
        intent.putExtra("PRIMARY_KEY", pkUid);
        intent.putExtra("checkRule", rule);
        if (rules != null) {
            intent.putExtra("checkRuleList", rules);
        }
        activity.startActivity(intent);
    }
}
