/*
 * Describes a single data check built from a check-item row; runCheck queries the rule's table for
 * records matching sqlCondition, optionally narrowed by a filter, and stores how many it found for
 * getErrorCount. Ignoring uses two flags: checkEnabled off ignores the rule everywhere, while
 * ignored is set and cleared by the ignore and restore remarks. Re-enabling the check also clears
 * ignored.
 */
package com.draderio.core.check;

import android.text.TextUtils;

import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.QueryResult;
import com.draderio.core.data.table.TableInfo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One data check of a table: its records that match sqlCondition fail it. A rule can be ignored
 * (for all records, or with a remark) and restored; a run counts the failing records.
 */
public class CheckRule implements Serializable {
    private String name;
    private String tableName;
    private String tableDesc;
    private String checkContent;
    private String sqlCondition;
    private String sqlResult;
    private String inspectionFields;
    private String showFields;
    private String errorDescription;
    /**
     * Tables the rule's errors refer to. It starts as the rule's own table and is replaced by
     * S_ERRORTABLES when that is given.
     */
    private ArrayList<String> errorTableNames = new ArrayList<>();

    private int position;
    private int errorCount;
    private boolean checkEnabled = true;
    private boolean ignored;
    private String ignoreRemark;
    private String restoreRemark;

    public CheckRule(String name, String tableName, String sqlCondition) {
        this.name = name;
        this.tableName = tableName;
        this.sqlCondition = sqlCondition;
        this.errorTableNames.add(tableName);
    }

    /**
     * A rule from a row of FS_DATACHECK_ITEM.
     */
    public static CheckRule fromRecord(CheckErrorRecord row) {
        CheckRule rule = new CheckRule(row.getString("S_NAME"), row.getString("S_TABLENAME"),
                row.getString("S_SQLCONDITION"));
        rule.tableDesc = row.getString("S_TABLEDESC");
        rule.checkContent = row.getString("S_CHECKCONTENT");
        rule.sqlResult = row.getString("S_SQLRESULT");
        rule.inspectionFields = row.getString("S_INSPECTIONFIELDS");
        rule.showFields = row.getString("S_SHOWFIELDS");
        rule.errorDescription = row.getString("S_ERRORDESC");
        String tables = row.getString("S_ERRORTABLES");
        // A non-empty list replaces the default own-table entry, so " T1, ,T2 " becomes [T1, T2].
        // A value of only commas and spaces leaves the list empty.
        if (!TextUtils.isEmpty(tables)) {
            rule.errorTableNames.clear();
            for (String t : tables.split(",")) {
                if (!t.trim().isEmpty()) {
                    rule.errorTableNames.add(t.trim());
                }
            }
        }
        return rule;
    }

    /**
     * Counts and returns the table's records that fail the rule, within the filter. A rule that is
     * switched off finds none.
     */
    public ArrayList<CheckErrorRecord> runCheck(TableInfo table, String mainTableName, String filter) {
        ArrayList<CheckErrorRecord> errors = new ArrayList<>();
        // A missing table or an empty condition yields no records instead of querying the whole
        // table.
        if (checkEnabled && table != null && !TextUtils.isEmpty(sqlCondition)) {
            // The condition is wrapped so an OR inside it cannot bind with the filter: "A=1 or
            // A=2" with filter "B=3" becomes "(A=1 or A=2) and (B=3)".
            String where = "(" + sqlCondition + ")";
            if (!TextUtils.isEmpty(filter)) {
                where += " and (" + filter + ")";
            }
            QueryResult result = table.query("*", where);
            // A null query result counts as no failing records.
            if (result != null) {
                errors.addAll(result.getRows());
            }
        }
        // The count is replaced on every run, so a skipped run resets it to 0.
        errorCount = errors.size();
        return errors;
    }

    /**
     * Normalises the inspected fields: trimmed, comma separated, no empty names.
     */
    public void resolveCheckFields() {
        // Null becomes "" so later reads and getInspectionFields need no null check.
        if (TextUtils.isEmpty(inspectionFields)) {
            inspectionFields = "";
            return;
        }
        StringBuilder sb = new StringBuilder();
        // Full-width commas count as separators too, so "a， b,,c" becomes "a,b,c".
        for (String f : inspectionFields.replace("，", ",").split(",")) {
            if (f.trim().isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(f.trim());
        }
        inspectionFields = sb.toString();
    }

    public boolean isIgnoredForAll() {
        // Only the checkEnabled switch counts here; an ignore made through setIgnoreRemark does
        // not.
        return !checkEnabled;
    }

    /**
     * @param pkUid the record the result is shown for
     */
    public boolean isIgnored(String pkUid) {
        // True when the rule is switched off, or was ignored with a remark and not since restored
        // or re-enabled.
        return !checkEnabled || ignored;
    }

    /**
     * Off ignores the rule for all records; on restores it.
     */
    public void setCheckEnabled(boolean checkEnabled) {
        this.checkEnabled = checkEnabled;
        // Enabling also clears a remark ignore so the rule is fully active again; disabling leaves
        // ignored as it was.
        if (checkEnabled) {
            ignored = false;
        }
    }

    public void setIgnoreRemark(String ignoreRemark) {
        this.ignoreRemark = ignoreRemark;
        // Giving an ignore remark is what marks the rule ignored.
        this.ignored = true;
    }

    public void setRestoreRemark(String restoreRemark) {
        this.restoreRemark = restoreRemark;
        // A restore remark lifts the remark ignore but does not switch a disabled check back on.
        this.ignored = false;
    }

    public String getIgnoreRemark() {
        return ignoreRemark;
    }

    public String getRestoreRemark() {
        return restoreRemark;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public String getName() {
        return name;
    }

    public String getTableName() {
        return tableName;
    }

    public String getTableDesc() {
        // Falls back to the table name when no description was read.
        return TextUtils.isEmpty(tableDesc) ? tableName : tableDesc;
    }

    public String getCheckContent() {
        // Falls back to the rule name when no check content was read.
        return TextUtils.isEmpty(checkContent) ? name : checkContent;
    }

    public String getSqlCondition() {
        return sqlCondition;
    }

    public String getSqlResult() {
        return sqlResult;
    }

    public String getInspectionFields() {
        // Never null, even before resolveCheckFields has run.
        return inspectionFields == null ? "" : inspectionFields;
    }

    public String getShowFields() {
        return showFields;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public ArrayList<String> getErrorTableNames() {
        // Returns the rule's own list, so changes made by callers change the rule.
        return errorTableNames;
    }
}
