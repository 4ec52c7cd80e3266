/*
 * Edits two settings of one layer: whether queries search it, and which of its fields the
 * condition page lists. createView lists the table's fields that are not in QueryFilterFragment's
 * excluded set and checks them from the stored field order. save writes the new field order to the
 * table config, adds the table to the query selector or removes it, and saves the selector under
 * the project name. It then tells the query page to go back to status 1 and reload.
 */
package cn.dradavo.mapzone.fragment.query;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import cn.dradavo.mapzone.R;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.task2.SafeClickListener;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.FieldInfo;
import com.draderio.core.data.table.QueryLayerSelector;
import com.draderio.core.data.table.TableInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A layer's query settings (status 7, "设置查询源和查询字段"): whether a query searches the layer
 * (ConfigManager's query layer selector) and which of its fields the condition page lists (the
 * table setting fieldOrder; all of them when none or all are chosen). Saving goes back to the
 * condition page, which reloads for the layer, or for the first queryable one when it is no longer.
 */
@SuppressLint("ValidFragment")
public class QuerySettingFragment extends BaseFragment {
    private final Activity activity;
    private final String tableName;
    /**
     * Row i of the field list is fields.get(i); save reads the checks by this index.
     */
    private final List<FieldInfo> fields = new ArrayList<>();
    private CheckBox queryableBox;
    private ListView fieldList;

    public QuerySettingFragment(Activity activity, String tableName) {
        this.activity = activity;
        this.tableName = tableName;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_query_setting, container, false);
        queryableBox = view.findViewById(R.id.cb_queryable_query_setting_fragment);
        fieldList = view.findViewById(R.id.lv_fields_query_setting_fragment);
        TableInfo table = ConfigManager.getInstance().getTable(tableName);
        // For an unknown table the view comes back empty, and the confirm button gets no listener.
        if (table == null) {
            return view;
        }
        // The excluded set is built on first use; the filtering loop below needs it to be
        // non-null.
        if (QueryFilterFragment.excludedFields == null) {
            QueryFilterFragment.initExcludedFields();
        }
        List<String> names = new ArrayList<>();
        for (FieldInfo field : table.getFields()) {
            // Field names are upper-cased before the lookup.
            if (!QueryFilterFragment.excludedFields.contains(field.fieldName.toUpperCase())) {
                fields.add(field);
                // A row shows the alias, or the field name when the alias is empty.
                names.add(TextUtils.isEmpty(field.aliasName) ? field.fieldName : field.aliasName);
            }
        }
        queryableBox.setChecked(ConfigManager.getInstance().getQueryFilter().isQueryable(table));
        fieldList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        fieldList.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_multiple_choice, names));
        String order = table.getTableConfig().getFieldOrder();
        // An empty order checks every row; otherwise only the named fields are checked, so order
        // "A,C" with fields A, B and C checks A and C.
        List<String> chosen = TextUtils.isEmpty(order) ? null : Arrays.asList(order.split(","));
        for (int i = 0; i < fields.size(); i++) {
            fieldList.setItemChecked(i, chosen == null || chosen.contains(fields.get(i).fieldName));
        }
        view.findViewById(R.id.btn_sure_query_setting_fragment).setOnClickListener(new SafeClickListener() {
            @Override
            public void onClick_try(View v) {
                save(table);
            }
        });
        return view;
    }

    private void save(TableInfo table) {
        List<String> chosen = new ArrayList<>();
        for (int i = 0; i < fields.size(); i++) {
            if (fieldList.isItemChecked(i)) {
                chosen.add(fields.get(i).fieldName);
            }
        }
        // Checking every field stores an empty order, and checking none joins to an empty string
        // too; both reopen with every row checked. Checking A and C of three stores "A,C".
        table.getTableConfig().setFieldOrder(chosen.size() == fields.size() ? "" : TextUtils.join(",", chosen));
        // Writes the changed field order of the table config.
        table.saveConfig();

        QueryLayerSelector selector = ConfigManager.getInstance().getQueryFilter();
        if (queryableBox.isChecked()) {
            selector.addTable(tableName);
        } else {
            selector.removeTable(tableName);
        }
        // The selector is saved under the current project name.
        selector.save(ConfigManager.getInstance().getProjectName());

        // The query page goes back to mode 1 and reloads the condition page (switchTable).
        QueryFragment.pendingQueryLoad = true;
        // Status 1 sends the query page back to the condition page for this table.
        QueryFragment.stateListener.onStatus(1, tableName);
    }
}
