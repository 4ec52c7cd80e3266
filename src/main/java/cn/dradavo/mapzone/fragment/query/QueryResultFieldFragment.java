/*
 * Lists the records of a table that match the WHERE text QueryFilterFragment stored for it. Each
 * row shows up to three fields that are not in QueryFilterFragment's excluded set, and a count
 * label shows how many records there are. records and the rows are filled together, so a row's
 * position indexes records. A tapped record opens in the main activity's attribute view when the
 * host is a BaseMainActivity, and otherwise in the table's configured details activity.
 */
package cn.dradavo.mapzone.fragment.query;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.config.APPConfiguration;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.task2.ItemClickListener;
import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.FieldInfo;
import com.draderio.core.data.table.QueryResult;
import com.draderio.core.data.table.TableInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The results of a layer's query: the records that match the condition QueryFilterFragment stored
 * for the layer, each shown by its first fields; a record opens its attributes.
 */
public class QueryResultFieldFragment extends BaseFragment {
    /**
     * The most fields shown in one row.
     */
    private static final int SHOWN_FIELDS = 3;
    private final Activity activity;
    private final String tableName;
    /**
     * Row i of the list is records.get(i).
     */
    private final List<CheckErrorRecord> records = new ArrayList<>();

    public QueryResultFieldFragment(Activity activity, String tableName) {
        this.activity = activity;
        this.tableName = tableName;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_query_result_field, container, false);
        TableInfo table = ConfigManager.getInstance().getTable(tableName);
        List<String> rows = new ArrayList<>();
        records.clear();
        if (table != null) {
            // The stored condition is read under the table name plus filterStrKey, defaulting to
            // an empty string, and is passed to the query as it is.
            String where = AppSettings.getInstance().getPreference(tableName + QueryFilterFragment.filterStrKey, "");
            QueryResult result = table.query("*", where);
            if (result != null) {
                records.addAll(result.getRecords());
            }
            for (CheckErrorRecord record : records) {
                rows.add(describe(table, record));
            }
        }
        ((TextView) view.findViewById(R.id.tv_count_query_result_field_fragment)).setText("共" + records.size() + "条");
        ListView list = view.findViewById(R.id.lv_query_result_field_fragment);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick_try(AdapterView<?> parent, View v, int position, long id) {
                openRecord(records.get(position));
            }
        });
        return view;
    }

    /**
     * Labels come from field.toString(), and excluded names are matched on the upper-cased field
     * name; a null excluded set skips nothing. The first three remaining fields are joined with
     * two spaces.
     */
    private static String describe(TableInfo table, CheckErrorRecord record) {
        StringBuilder text = new StringBuilder();
        int shown = 0;
        for (FieldInfo field : table.getFields()) {
            if (shown == SHOWN_FIELDS) {
                break;
            }
            if (QueryFilterFragment.excludedFields != null && QueryFilterFragment.excludedFields.contains(field.name.toUpperCase())) {
                continue;
            }
            text.append(shown == 0 ? "" : "  ").append(field.toString()).append(": ").append(record.getValue(field.name));
            shown++;
        }
        return text.toString();
    }

    /** On the map home the record shows in the sidebar, elsewhere on its table's details screen. */
    private void openRecord(CheckErrorRecord record) {
        // The "1" goes to showAttributeView along with the table and the primary key.
        if (activity instanceof BaseMainActivity) {
            ((BaseMainActivity) activity).showAttributeView(tableName, record.getPrimaryKey(), "1");
            return;
        }
        // Any other host starts the table's configured details activity with the table name and
        // PRIMARY_KEY.
        Intent intent = new Intent(activity, APPConfiguration.DetailSettings.getActivityClass(tableName));
        intent.putExtra("tableName", tableName);
        intent.putExtra("PRIMARY_KEY", record.getPrimaryKey());
        activity.startActivity(intent);
    }
}
