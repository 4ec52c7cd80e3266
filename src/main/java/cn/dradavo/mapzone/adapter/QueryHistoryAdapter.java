/*
 * Loads the query history once, in the constructor, from one stored string, and shows each entry
 * with its layer's alias (or its name) over its conditions. A tap on a row calls reopen. reopen
 * writes the entry's conditions, and the positions of its fields among the layer's condition rows,
 * into settings keyed by layer name. It then replaces the query content area with a new
 * QueryFilterFragment and sets QueryFragment's static mode and status listener to 1.
 */
package cn.dradavo.mapzone.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.fragment.query.QueryFilterFragment;
import cn.dradavo.mapzone.fragment.query.QueryFragment;

import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.task2.SafeClickListener;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.FieldInfo;
import com.draderio.core.data.table.TableInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored queries (QueryFilterFragment.historyKey: "layer=FIELD:value;FIELD:value" entries
 * joined by "#"), newest first. A tap puts the entry's conditions back as its layer's current
 * ones and opens that layer's condition page with them, through the transaction handed in.
 */
public class QueryHistoryAdapter extends BaseAdapter {
    private final Activity activity;
    /**
     * Supplied by the caller and committed by the first reopen.
     */
    private final FragmentTransaction transaction;
    private final List<String> entries = new ArrayList<>();

    public QueryHistoryAdapter(Activity activity, FragmentTransaction transaction) {
        this.activity = activity;
        this.transaction = transaction;
        // If the preference is missing the value is "", which yields no entries.
        String stored = AppSettings.getInstance().getPreference(QueryFilterFragment.historyKey, "");
        for (String entry : stored.split("#")) {
            // Keeps only entries with a non-empty layer name before "="; inserting at 0 reverses
            // the stored order, so "a=X:1#b=Y:2" lists b first.
            if (entry.indexOf('=') > 0) {
                entries.add(0, entry);
            }
        }
    }

    /**
     * Empties only the in-memory list; the stored history is unchanged and no refresh is issued
     * here.
     */
    public void clearData() {
        entries.clear();
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public String getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
        String entry = entries.get(position);
        // Everything up to the first "=" is the layer name; the rest, including any later "=", is
        // shown as the conditions.
        String layerName = entry.substring(0, entry.indexOf('='));
        TableInfo table = ConfigManager.getInstance().getTable(layerName);
        ((TextView) row.findViewById(android.R.id.text1)).setText(table == null ? layerName : table.getAlias());
        ((TextView) row.findViewById(android.R.id.text2)).setText(entry.substring(entry.indexOf('=') + 1));
        // SafeClickListener routes the tap through onClick_try.
        row.setOnClickListener(new SafeClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                reopen(entry);
            }
        });
        return row;
    }

    /**
     * Stores the entry's conditions and the positions of their fields among the layer's condition
     * rows (its fields less the excluded ones) the way the condition page keeps them, then shows it.
     */
    private void reopen(String entry) {
        // Does nothing when the layer is no longer in ConfigManager.
        String layerName = entry.substring(0, entry.indexOf('='));
        String conditions = entry.substring(entry.indexOf('=') + 1);
        TableInfo table = ConfigManager.getInstance().getTable(layerName);
        if (table == null) {
            return;
        }
        // The excluded set is built the first time it is needed, since the row list below depends
        // on it.
        if (QueryFilterFragment.excludedFields == null) {
            QueryFilterFragment.initExcludedFields();
        }
        // Excluded names are compared with the field name in upper case, so only fields whose
        // upper-case name is in the set are left out.
        List<String> rowFields = new ArrayList<>();
        for (FieldInfo field : table.getFields()) {
            if (!QueryFilterFragment.excludedFields.contains(field.fieldName.toUpperCase())) {
                rowFields.add(field.fieldName);
            }
        }
        List<String> positions = new ArrayList<>();
        // Field names are matched exactly. With rows [NAME, TYPE, AREA], "TYPE:b;NAME:a;TYPE:c"
        // gives positions 1,0: repeats and unknown fields are dropped, and the first-seen order is
        // kept.
        for (String condition : conditions.split(";")) {
            int index = rowFields.indexOf(condition.split(":")[0]);
            if (index >= 0 && !positions.contains(String.valueOf(index))) {
                positions.add(String.valueOf(index));
            }
        }
        // Both settings are written before the page is created and committed.
        AppSettings.getInstance().setString(layerName + QueryFilterFragment.dateKey, conditions);
        AppSettings.getInstance().setString(layerName + QueryFilterFragment.clickPointKey, TextUtils.join(",", positions));

        QueryFilterFragment filterFragment = QueryFilterFragment.newInstance(layerName);
        filterFragment.setLayerName(layerName);
        transaction.replace(R.id.query_fragment_content_fl, filterFragment);
        // Unlike commit, this goes ahead even after the activity has saved its state, in which
        // case the change may be lost if the activity is restored.
        transaction.commitAllowingStateLoss();
        // Sets the static mode and notifies the static state listener with 1 and the layer name.
        QueryFragment.queryMode = 1;
        QueryFragment.stateListener.onStatus(1, layerName);
    }
}
