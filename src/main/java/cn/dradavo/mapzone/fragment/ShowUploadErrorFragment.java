/*
 * Lists every check rule that has failing records across the given tables, one text row per rule,
 * and opens a tapped rule's failing records. showErrors fills two lists in the same order,
 * failedRules and rows, so a row's position is also its rule's index. The adapter wraps the rows
 * list, so a refill only needs notifyDataSetChanged.
 */
package cn.dradavo.mapzone.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.draderio.core.check.CheckManager;
import com.draderio.core.check.CheckRule;
import com.draderio.mapzone.checkrule.ui.CheckRuleErrorListActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The data that stops an upload: the check rules that the records of the uploaded tables fail, with
 * the count of failing records; a rule opens the list of its failing records.
 */
public class ShowUploadErrorFragment extends Fragment {
    /**
     * Entry i is the rule shown in row i; the click handler relies on the two lists staying the
     * same length and order.
     */
    private final ArrayList<CheckRule> failedRules = new ArrayList<>();
    private final ArrayList<String> rows = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(inflater.getContext());
        // ArrayAdapter keeps this rows list rather than a copy, so showErrors can change it in
        // place.
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, rows);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            CheckRule rule = failedRules.get(position);
            // CheckManager gets the first chance to open the error list; only when it returns
            // false is CheckRuleErrorListActivity started, with the rule, its table and
            // showErrorType 0.
            if (!CheckManager.getInstance().openErrorList(getActivity(), rule)) {
                Intent intent = new Intent(getActivity(), CheckRuleErrorListActivity.class);
                intent.putExtra("checkRule", rule);
                intent.putExtra("tableName", rule.getTableName());
                intent.putExtra("showErrorType", 0);
                startActivity(intent);
            }
        });
        return list;
    }

    /** Runs the check rules of each table and lists those that its records fail. */
    public void showErrors(ArrayList<String> tables) {
        failedRules.clear();
        rows.clear();
        // A null table list acts as an empty one: both lists end up cleared and no rows show.
        for (String table : tables == null ? new ArrayList<String>() : tables) {
            // The map's keys are not used; every rule in every returned list is looked at.
            for (List<CheckRule> rules : CheckManager.getInstance().checkTables(table, "", table, false).values()) {
                for (CheckRule rule : rules) {
                    if (rule.getErrorCount() > 0) {
                        failedRules.add(rule);
                        // For table description "A", error description "B" and 3 errors the row
                        // reads "A：B（3条）".
                        rows.add(rule.getTableDesc() + "：" + rule.getErrorDescription() + "（" + rule.getErrorCount() + "条）");
                    }
                }
            }
        }
        // The adapter is null until onCreateView runs; the lists are still filled and show once
        // the view is built.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
