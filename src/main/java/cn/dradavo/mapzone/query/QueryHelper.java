package cn.dradavo.mapzone.query;

import android.content.Context;

import cn.dradavo.mapzone.fragment.query.QueryFilterFragment;
import com.calvira.dradavo.common.AppSettings;

/**
 * Keeps the query history (QueryFilterFragment.historyKey) apart per data source: opening the
 * query screen of another data source stores the history shown so far under the old source's
 * name and brings back the new one's.
 */
public class QueryHelper {
    private static final String SOURCE_KEY = "QUERYHISTORY_SOURCE";
    private static QueryHelper instance;
    public static synchronized QueryHelper getInstance(Context context) {
        if (instance == null) {
            instance = new QueryHelper();
        }
        return instance;
    }

    public void loadHistory(String dataSourceName) {
        AppSettings settings = AppSettings.getInstance();
        String current = settings.getPreference(SOURCE_KEY, "");
        if (current.equals(dataSourceName)) {
            return;
        }
        if (!current.isEmpty()) {
            settings.setString(current + QueryFilterFragment.historyKey,
                settings.getPreference(QueryFilterFragment.historyKey, ""));
        }
        settings.setString(QueryFilterFragment.historyKey,
            settings.getPreference(dataSourceName + QueryFilterFragment.historyKey, ""));
        settings.setString(SOURCE_KEY, dataSourceName);
    }
}
