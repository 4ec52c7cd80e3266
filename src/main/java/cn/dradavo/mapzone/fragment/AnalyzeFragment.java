/*
 * Lets the user build a grouped statistic on the target table of a TemplateAnalyzeBean and run it.
 * The constructor makes sure the bean's condition and field lists exist. createView loads the
 * table's fields into one list that both spinners index by position. The add buttons append the
 * chosen field name to the bean's condition or field list, skipping duplicates. The run button
 * needs at least one entry in each list. It then encodes the bean into a filter string, saves it
 * with AnalyzeTemplateStore and passes it to AnalyzeFullScreenActivity.
 */
package cn.dradavo.mapzone.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.AnalyzeFullScreenActivity;
import cn.dradavo.mapzone.adapter.AnalyzeFilterAdapter;
import cn.dradavo.mapzone.bean.TemplateAnalyzeBean;
import cn.dradavo.mapzone.project.AnalyzeTemplateStore;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.view.DialogHelper;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.FieldInfo;
import com.draderio.core.data.table.TableInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The statistics of a layer: the fields it is grouped by and the fields summed, with or without a
 * total. Running it keeps it in the analysis history and shows the result full screen.
 */
public class AnalyzeFragment extends BaseFragment {
    private final Activity activity;
    private final TemplateAnalyzeBean analyzeBean;
    /**
     * Holds the table's fields in the same order as the spinner names, so a spinner position picks
     * the field here.
     */
    private final List<FieldInfo> fields = new ArrayList<>();
    private AnalyzeFilterAdapter conditionAdapter;
    private View rootView;

    public AnalyzeFragment(Activity activity, TemplateAnalyzeBean analyzeBean) {
        this.activity = activity;
        this.analyzeBean = analyzeBean;
        // Empty lists replace null ones, so the add, isEmpty and join calls later never meet null.
        if (analyzeBean.getAnalyzeConditions() == null) {
            analyzeBean.setAnalyzeConditions(new ArrayList<>());
        }
        if (analyzeBean.getAnalyzeFields() == null) {
            analyzeBean.setAnalyzeFields(new ArrayList<>());
        }
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_analyze_layout, container, false);
        // When the table is not configured, both spinners and fields stay empty and the add
        // buttons do nothing.
        TableInfo table = ConfigManager.getInstance().getTable(analyzeBean.getTargetTable());
        List<String> names = new ArrayList<>();
        if (table != null) {
            ((TextView) rootView.findViewById(R.id.tv_table_analyze_fragment)).setText(table.getAliasName());
            for (FieldInfo field : table.getFields()) {
                fields.add(field);
                names.add(field.displayName);
            }
        }
        ((Spinner) rootView.findViewById(R.id.sp_condition_analyze_fragment)).setAdapter(new ArrayAdapter<>(activity, R.layout.item_spinner_query, names));
        ((Spinner) rootView.findViewById(R.id.sp_field_analyze_fragment)).setAdapter(new ArrayAdapter<>(activity, R.layout.item_spinner_query, names));
        ((CheckBox) rootView.findViewById(R.id.cb_total_analyze_fragment)).setChecked("是".equals(analyzeBean.getIsShowTotal()));
        RecyclerView conditions = rootView.findViewById(R.id.rv_conditions_analyze_fragment);
        conditions.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter is given the bean's own conditions list, so an entry added to that list
        // appears after notifyDataSetChanged.
        conditionAdapter = new AnalyzeFilterAdapter(activity, analyzeBean.getAnalyzeConditions(), analyzeBean.getTargetTable(), analyzeBean, this);
        conditions.setAdapter(conditionAdapter);
        rootView.findViewById(R.id.btn_add_condition_analyze_fragment).setOnClickListener(clickListener);
        rootView.findViewById(R.id.btn_add_field_analyze_fragment).setOnClickListener(clickListener);
        rootView.findViewById(R.id.btn_run_analyze_fragment).setOnClickListener(clickListener);
        // Called last because it writes into rootView, which is set only at the top of createView.
        onConditionsChanged();
        return rootView;
    }

    /** The grouping or the summed fields changed: the page shows them again. */
    public void onConditionsChanged() {
        List<String> shown = new ArrayList<>();
        // Keeps the order of the bean's list and matches names ignoring case. A stored name with
        // no matching field is left out, for example [AREA] against a field "area" shown as 面积
        // gives "统计字段：面积".
        for (String name : analyzeBean.getAnalyzeFields()) {
            for (FieldInfo field : fields) {
                if (field.name.equalsIgnoreCase(name)) {
                    shown.add(field.displayName);
                }
            }
        }
        ((TextView) rootView.findViewById(R.id.tv_fields_analyze_fragment)).setText("统计字段：" + TextUtils.join("，", shown));
    }

    private final SafeClickListener clickListener = new SafeClickListener() {
        @Override
        public void onClick_try(View v) {
            // Only the two add buttons are checked by id; any other view reaching this listener is
            // treated as the run button.
            int id = v.getId();
            if (id == R.id.btn_add_condition_analyze_fragment) {
                addField(R.id.sp_condition_analyze_fragment, analyzeBean.getAnalyzeConditions());
                conditionAdapter.notifyDataSetChanged();
            } else if (id == R.id.btn_add_field_analyze_fragment) {
                addField(R.id.sp_field_analyze_fragment, analyzeBean.getAnalyzeFields());
            } else if (analyzeBean.getAnalyzeConditions().isEmpty() || analyzeBean.getAnalyzeFields().isEmpty()) {
                DialogHelper.showMessage(activity, "请选择分组字段和统计字段");
                return;
            } else {
                run();
                return;
            }
            // Reached only after an add, which refreshes the summed-field text.
            onConditionsChanged();
        }
    };

    private void addField(int spinnerId, List<String> target) {
        int position = ((Spinner) rootView.findViewById(spinnerId)).getSelectedItemPosition();
        // An empty spinner reports position -1 and is ignored, as is a name already in the target
        // list.
        if (position >= 0 && position < fields.size() && !target.contains(fields.get(position).name)) {
            target.add(fields.get(position).name);
        }
    }

    /** Saved as table*conditions;fields;show total;name, the form the history and the result page read. */
    private void run() {
        // The checkbox is read only at run time and stored as 是 or 否.
        analyzeBean.setIsShowTotal(((CheckBox) rootView.findViewById(R.id.cb_total_analyze_fragment)).isChecked() ? "是" : "否");
        // Falls back to the table name when the analysis has no name.
        String name = TextUtils.isEmpty(analyzeBean.getAnalyzeName()) ? analyzeBean.getTargetTable() : analyzeBean.getAnalyzeName();
        // Example: table T, conditions [A, B], field [C], total checked and no name give
        // "T*A,B;C;是;T".
        String filter = analyzeBean.getTargetTable() + "*" + TextUtils.join(",", analyzeBean.getAnalyzeConditions()) + ";"
                + TextUtils.join(",", analyzeBean.getAnalyzeFields()) + ";" + analyzeBean.getIsShowTotal() + ";" + name;
        // Saved to the history before the result page opens.
        AnalyzeTemplateStore.getInstance().saveAnalyze(filter);
        Intent intent = new Intent(activity, AnalyzeFullScreenActivity.class);
        intent.putExtra("ANALYZE_FILTER", filter);
        activity.startActivity(intent);
    }
}
