/*
 * Lists the records of a ConfigManager table that match a filter as text lines joined with " | ",
 * with a titles line and a count line above them. The query comes from create (also kept in the
 * arguments), from load, or from setQueryBean, and each path ends in refresh. refresh reads the
 * table, picks the fields, runs the query and rebuilds the list. A tapped line hands every record,
 * its position and a Callback for the query to the map home activity.
 */
package com.draderio.mapzone.widget.query;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.task2.ItemClickListener;
import com.draderio.R;
import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.FieldInfo;
import com.draderio.core.data.table.QueryResult;
import com.draderio.core.data.table.TableInfo;

import java.util.ArrayList;
import java.util.List;

import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.mainpage.MainPageStateBiz;

/**
 * The records of a table that match a filter, one line each with the shown fields' texts under a
 * line of their titles. The query is a table, its shown fields and a filter (load), or a query
 * bean (setQueryBean); refresh runs it again. A tapped record opens on the map home.
 */
public class QueryResultFragment extends BaseFragment {

    private String tableName = "";
    private String showFields = "";
    private String filter = "";
    private QueryDefinition.QueryBean queryBean;
    private TextView countView;
    private TextView titlesView;
    private ListView listView;

    /**
     * A null filter is stored as "". Both values also go into the arguments, so createView can
     * restore them when the fields are empty at view time.
     */
    public static QueryResultFragment create(String tableName, String filter) {
        QueryResultFragment fragment = new QueryResultFragment();
        fragment.tableName = tableName;
        fragment.filter = filter == null ? "" : filter;
        Bundle args = new Bundle();
        args.putString("tableName", tableName);
        args.putString("filter", fragment.filter);
        fragment.setArguments(args);
        return fragment;
    }

    public void setQueryBean(QueryDefinition.QueryBean queryBean) {
        this.queryBean = queryBean;
        // A bean with an empty tableName falls back to its tableId. Fields "*" is stored as "",
        // which shownFields reads as all visible fields.
        this.tableName = TextUtils.isEmpty(queryBean.tableName) ? queryBean.tableId : queryBean.tableName;
        this.showFields = "*".equals(queryBean.fields) ? "" : queryBean.fields;
        this.filter = queryBean.filter;
        refresh();
    }

    /** Shows the records of the table that match the filter, with the given fields (all when empty). */
    public void load(String tableName, String showFields, String filter) {
        // Dropping the bean also drops its orderBy, so refresh sorts by pk_uid.
        this.queryBean = null;
        this.tableName = tableName;
        this.showFields = showFields == null ? "" : showFields;
        this.filter = filter == null ? "" : filter;
        refresh();
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_query_result, container, false);
        countView = view.findViewById(R.id.tv_count_query_result);
        titlesView = view.findViewById(R.id.tv_titles_query_result);
        listView = view.findViewById(R.id.lv_query_result);
        Bundle args = getArguments();
        // Arguments are read only when no table is set yet, so a table given by load or
        // setQueryBean before the view exists is kept.
        if (TextUtils.isEmpty(tableName) && args != null) {
            tableName = args.getString("tableName", "");
            filter = args.getString("filter", "");
        }
        refresh();
        return view;
    }

    private List<FieldInfo> shownFields(TableInfo table) {
        List<FieldInfo> fields = new ArrayList<>();
        // With no field list, every visible field is shown in the table's own order. Otherwise the
        // comma list is trimmed and names the table lacks are skipped, so "name, x" with no field
        // x gives one column.
        if (TextUtils.isEmpty(showFields)) {
            for (FieldInfo field : table.getFields()) {
                if (field.visible) {
                    fields.add(field);
                }
            }
            return fields;
        }
        for (String name : showFields.split(",")) {
            FieldInfo field = table.getField(name.trim());
            if (field != null) {
                fields.add(field);
            }
        }
        return fields;
    }

    /** Runs the query again and shows what it gives; nothing before the view is made. */
    public void refresh() {
        // countView and titlesView are found together with listView in createView, so this one
        // check covers all three.
        if (listView == null) {
            return;
        }
        TableInfo table = ConfigManager.getInstance().getTableInfo(tableName);
        if (table == null) {
            // An unknown table shows its name in the count line and empties the list; the titles
            // line keeps its old text.
            countView.setText("没有表：" + tableName);
            listView.setAdapter(null);
            return;
        }
        List<FieldInfo> fields = shownFields(table);
        List<String> titles = new ArrayList<>();
        for (FieldInfo field : fields) {
            titles.add(field.toString());
        }
        // A bean's non-empty orderBy is used; in every other case records sort by pk_uid.
        String orderBy = queryBean != null && !TextUtils.isEmpty(queryBean.orderBy) ? queryBean.orderBy : "pk_uid";
        // Every column is fetched ("*") whatever fields are shown. A null result is treated as no
        // records.
        QueryResult result = table.getDataProvider().query(table.getTableName(), filter, orderBy, "*", "");
        final ArrayList<CheckErrorRecord> records = result == null ? new ArrayList<CheckErrorRecord>() : result.getRecords();
        List<String> lines = new ArrayList<>();
        for (CheckErrorRecord record : records) {
            List<String> texts = new ArrayList<>();
            for (FieldInfo field : fields) {
                texts.add(record.getFieldText(field.name));
            }
            // Texts follow the titles' order, so each line has the same columns as the titles
            // line, for example "A | 12" under "Name | Area".
            lines.add(TextUtils.join(" | ", texts));
        }
        countView.setText(table.getAliasName() + "：共" + lines.size() + "条");
        titlesView.setText(TextUtils.join(" | ", titles));
        listView.setAdapter(new ArrayAdapter<>(listView.getContext(), android.R.layout.simple_list_item_1, lines));
        final QueryResultView.Callback query = new QueryResultView.Callback();
        // The table name fills both tableId and tableName. The count is the number of records
        // listed, so the map home gets the same query and its size.
        query.tableId = table.getTableName();
        query.tableName = table.getTableName();
        query.filter = filter;
        query.orderBy = orderBy;
        query.count = records.size();
        listView.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick_try(AdapterView<?> parent, View view, int position, long id) {
                // the map home shows the record in the pager of this list's query, over the map
                BaseMainActivity home = MainPageStateBiz.getInstance().getActivity();
                // With no map home activity the tap does nothing. Otherwise position indexes
                // records directly, since lines were built one per record in the same order, and
                // the host activity is then finished.
                if (home != null) {
                    home.onCheckErrorItemClick(records, position, query);
                    getActivity().finish();
                }
            }
        });
    }
}
