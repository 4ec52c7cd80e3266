/*
 * Keeps a per-map history of analysis templates in app preferences as one string. Records are
 * joined by "#", and each has the form "table*conditions;fields;showTotal;name", with
 * comma-separated conditions and fields. saveAnalyze appends, replaces or ignores a record. reload
 * then re-parses the whole string through loadHistory and parseBean into analyzeBeans, which
 * findByTable searches. The preference key comes from the current map key, so each map has its own
 * history.
 */
package cn.dradavo.mapzone.project;

import android.text.TextUtils;

import cn.dradavo.mapzone.bean.TemplateAnalyzeBean;
import com.calvira.dradavo.common.AppSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AnalyzeTemplateStore {
    /**
     * Created on the first getInstance call; the private constructor blocks other instances.
     */
    private static AnalyzeTemplateStore instance;
    /**
     * reload swaps in a new list rather than editing this one, so a reference taken earlier goes
     * stale.
     */
    public List<TemplateAnalyzeBean> analyzeBeans = new ArrayList<TemplateAnalyzeBean>();

    private AnalyzeTemplateStore() {
    }

    public static AnalyzeTemplateStore getInstance() {
        if (instance == null) {
            instance = new AnalyzeTemplateStore();
        }
        return instance;
    }

    /**
     * An empty or missing preference gives an empty list, and records that parseBean rejects are
     * dropped instead of failing the load.
     */
    private List<TemplateAnalyzeBean> loadHistory() {
        String historyKey = getHistoryKey();
        List<TemplateAnalyzeBean> historyList = new ArrayList<TemplateAnalyzeBean>();
        String str = AppSettings.getInstance().getPreference(historyKey, "");
        if (TextUtils.isEmpty(str)) {
            return historyList;
        }
        String[] arr = str.split("#");
        for (String s : arr) {
            TemplateAnalyzeBean bean = parseBean(s);
            if (bean != null) {
                historyList.add(bean);
            }
        }
        return historyList;
    }

    public String getHistoryKey() {
        // Example: map key "M1" gives "M1_ANALYZE_HISTORY".
        return AppSettings.getInstance().getMapKey() + "_ANALYZE_HISTORY";
    }

    /**
     * Returns null for empty text or text without "*". Otherwise it expects at least four
     * ";"-separated parts after the "*". Example: "T*a,b;x,y;1;N" gives table "T", conditions [a,
     * b], fields [x, y], showTotal "1" and name "N".
     */
    public TemplateAnalyzeBean parseBean(String s) {
        if (TextUtils.isEmpty(s) || !s.contains("*")) {
            return null;
        }
        String[] str = s.split("\\*");
        String targetTable = str[0];
        String[] fieldsList = str[1].split(";");
        String[] conditionParts = fieldsList[0].split(",");
        // Copied into an ArrayList so the bean gets a resizable list instead of the fixed-size
        // Arrays.asList view.
        List<String> conditions = new ArrayList<String>(Arrays.asList(conditionParts));
        String[] fieldParts = fieldsList[1].split(",");
        List<String> fields = new ArrayList<String>(Arrays.asList(fieldParts));
        String isShowTotal = fieldsList[2];
        String analyzeName = fieldsList[3];
        TemplateAnalyzeBean bean = new TemplateAnalyzeBean();
        bean.setAnalyzeName(analyzeName);
        bean.setTargetTable(targetTable);
        bean.setAnalyzeConditions(conditions);
        bean.setAnalyzeFields(fields);
        bean.setIsShowTotal(isShowTotal);
        return bean;
    }

    public TemplateAnalyzeBean findByTable(String tablename) {
        // Re-reads preferences first, so the search sees the latest saved history.
        reload();
        for (TemplateAnalyzeBean bean : analyzeBeans) {
            String targetTable = bean.getTargetTable();
            // Table names compare ignoring case; the first match wins, and a clone is returned
            // instead of the list entry.
            if (!TextUtils.isEmpty(targetTable) && tablename.equalsIgnoreCase(targetTable)) {
                return (TemplateAnalyzeBean) bean.clone();
            }

        }
        return null;
    }

    /**
     * Compares the new record with each stored one, ignoring case. An identical record is ignored
     * (-2). One with the same table, conditions and fields but a different showTotal is replaced
     * (its index). Anything else is appended (-1). Example: stored "T*a;x;1;N" and new "T*a;x;0;N"
     * match at index 0, so the new record overwrites it.
     */
    public void saveAnalyze(String str) {
        String historyKey = getHistoryKey();
        String history = AppSettings.getInstance().getPreference(historyKey, "");
        int index = -1;
        if (TextUtils.isEmpty(history)) {
            AppSettings.getInstance().setString(historyKey, str);
            return;
        }
        String[] newStr = str.split("\\*");
        String newTable = newStr[0];
        String[] newFieldsList = newStr[1].split(";");
        String newContion = newFieldsList[0];
        String newFieldsStr = newFieldsList[1];
        String newIsShowTotal = newFieldsList[2];
        String[] lists = history.split("#");
        for (int i = 0; i < lists.length; i++) {
            String valueStr = lists[i];
            if (valueStr.equalsIgnoreCase(str)) {
                // 如果完全一致
                index = -2;
                break;
            } else {
                String[] oldStr = valueStr.split("\\*");
                String oldTable = oldStr[0];
                String[] oldFieldsList = oldStr[1].split(";");
                String oldContion = oldFieldsList[0];
                String oldFieldsStr = oldFieldsList[1];
                String oldIsShowTotal = oldFieldsList[2];
                if (oldTable.equalsIgnoreCase(newTable) && oldContion.equalsIgnoreCase(newContion) && oldFieldsStr.equalsIgnoreCase(newFieldsStr) && !oldIsShowTotal.equalsIgnoreCase(newIsShowTotal)) {
                    // 是否显示总量不一致 直接覆盖
                    index = i;
                    break;
                }
            }
        }
        if (index == -2) {
            //完全一致时
            return;
        }
        if (index == -1) {
            // 完全不同 都不一致
            String save = history + "#" + str;
            AppSettings.getInstance().setString(historyKey, save);
            reload();
        } else {
            // 仅是否显示总量不同，替换原记录
            String replace = lists[index];
            // String.replace swaps every occurrence of the old record's text within the history
            // string.
            String last = history.replace(replace, str);
            AppSettings.getInstance().setString(historyKey, last);
            reload();
        }
    }

    public List<TemplateAnalyzeBean> reload() {
        // Clearing before reassigning also empties the old list for any caller still holding it.
        analyzeBeans.clear();
        analyzeBeans = loadHistory();
        return analyzeBeans;
    }
}
