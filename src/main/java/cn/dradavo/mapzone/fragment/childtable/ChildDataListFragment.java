/*
 * Lists the records of a child table whose relation field equals the given value. newInstance
 * stores the table, field and value, and createView reads them. createView runs the query, builds
 * one text row per record from its first three fields other than the relation field and PK_UID,
 * and opens the table's configured details activity with a tapped record's primary key. records
 * and the rows are filled together, so a row's position indexes records.
 */
package cn.dradavo.mapzone.fragment.childtable;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.config.APPConfiguration;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.task2.ItemClickListener;
import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.FieldInfo;
import com.draderio.core.data.table.QueryResult;
import com.draderio.core.data.table.TableInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The records of a child table that belong to one parent record (relation field = relation
 * value), each opening its details.
 */
public class ChildDataListFragment extends BaseFragment {
    /**
     * The most fields shown in one row.
     */
    private static final int SHOWN_FIELDS = 3;
    private String tableName;
    private String relationField;
    private String relationValue;
    private String dataKey;
    private String parentTableName;
    /**
     * Row i of the list is records.get(i).
     */
    private final List<CheckErrorRecord> records = new ArrayList<>();

    /**
     * The values are set on the instance directly, not passed as fragment arguments.
     */
    public static ChildDataListFragment newInstance(String tableName, String relationField, String relationValue) {
        ChildDataListFragment fragment = new ChildDataListFragment();
        fragment.tableName = tableName;
        fragment.relationField = relationField;
        fragment.relationValue = relationValue;
        return fragment;
    }

    public void setDataKey(String dataKey) {
        this.dataKey = dataKey;
    }

    public void setParentTableName(String parentTableName) {
        this.parentTableName = parentTableName;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_child_data_list, container, false);
        TableInfo table = ConfigManager.getInstance().findTable(tableName);
        List<String> rows = new ArrayList<>();
        // Cleared so a rebuilt view does not keep the previous records, keeping records and rows
        // the same length.
        records.clear();
        // An unknown table gives an empty list and runs no query.
        if (table != null) {
            // The value is bound as a parameter, while the table and field names go into the SQL
            // in brackets; for table T and field F the query is SELECT * FROM [T] WHERE [F] = ?.
            QueryResult result = ConfigManager.getInstance().getDataProvider().queryTable(tableName,
                    "SELECT * FROM [" + tableName + "] WHERE [" + relationField + "] = ?", new String[]{relationValue});
            if (result != null) {
                records.addAll(result.getRecords());
            }
            for (CheckErrorRecord record : records) {
                StringBuilder text = new StringBuilder();
                int shown = 0;
                for (FieldInfo field : table.getFields()) {
                    // Stops after three shown fields, even when the table has more.
                    if (shown == SHOWN_FIELDS) {
                        break;
                    }
                    // The relation field has the same value in every row, so it is skipped along
                    // with PK_UID; both are matched ignoring case.
                    if (field.name.equalsIgnoreCase(relationField) || field.name.equalsIgnoreCase("PK_UID")) {
                        continue;
                    }
                    // Fields are separated by two spaces; displayed fields A = 1 and B = 2 give
                    // "A: 1  B: 2".
                    text.append(shown == 0 ? "" : "  ").append(field.displayName).append(": ").append(record.getValue(field.name));
                    shown++;
                }
                rows.add(text.toString());
            }
        }
        ListView list = view.findViewById(R.id.lv_child_data_list_fragment);
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick_try(AdapterView<?> parent, View v, int position, long id) {
                // The activity class is chosen per table by APPConfiguration, and it gets the
                // table name and PRIMARY_KEY.
                Intent intent = new Intent(getActivity(), APPConfiguration.DetailSettings.getActivityClass(tableName));
                intent.putExtra("tableName", tableName);
                intent.putExtra("PRIMARY_KEY", records.get(position).getPrimaryKey());
                startActivity(intent);
            }
        });
        return view;
    }
}
