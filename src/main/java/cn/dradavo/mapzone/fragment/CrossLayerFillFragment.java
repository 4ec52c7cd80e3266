/*
 * Edits a cross-layer fill setting: the user picks another feature layer from a spinner, one of
 * that layer's fields from a single-choice list, and a fill rule from a radio group. setupViews
 * reads crossLayerFill and tableName, so it depends on onCreateBody having read the arguments
 * first. A spinner change goes through loadFields, which stores the table on crossLayerFill and
 * refills the field list. The rule is written back as soon as it changes, while the chosen field
 * is written only by saveSelection. The modified flag is raised whenever table, field or rule
 * differs from the stored value, and hasChanges reports it.
 */
package cn.dradavo.mapzone.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.draderio.data.structure.fill.CrossLayerFill;
import com.draderio.data.structure.fill.FillSettings;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.FieldInfo;
import com.draderio.core.data.table.TableInfo;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.error.StartupTask;
import com.calvira.dradavo.task2.ItemSelectedListener;
import com.calvira.dradavo.common.RunLogger;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import app.map.layer.FeatureLayer;
import app.map.layer.MapLayer;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 跨图层获取字段值界面
 */
public class CrossLayerFillFragment extends BaseFragment {

    /**
     * Spinner entry pairing a table name (value) with the layer's display name (label); toString
     * returns the label so the ArrayAdapter shows it.
     */
    class FieldOption {
        public String label;
        public String value;

        public FieldOption(String value, String label) {
            this.value = value;
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Setting being edited; taken from the arguments or created empty, then updated in place by
     * the listeners and saveSelection.
     */
    private CrossLayerFill crossLayerFill;

    /**
     * Set once any table, field or rule differs from the stored value; nothing in this class
     * resets it.
     */
    private boolean modified = false;
    /**
     * Name of the table being configured; its own layer is left out of the spinner.
     */
    private String tableName;
    private ListView fieldListView;
    private ArrayAdapter<FieldInfo> fieldAdapter;
    /**
     * Reloads the field list for the chosen layer; choosing the placeholder passes an empty name
     * and empties the list.
     */
    private ItemSelectedListener spinnerSelectionListener = new ItemSelectedListener() {

        @Override
        public void onItemSelected_try(AdapterView<?> parent, View view, int position, long id) {
            FieldOption fieldOption = (FieldOption) parent.getAdapter().getItem(position);
            loadFields(fieldOption.value);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

    };

    private void setupViews(View view) {
        Context context = getContext();

        fieldListView = (ListView) view.findViewById(R.id.lv_field_list_auto_fill_field_value);
        fieldAdapter = new ArrayAdapter<FieldInfo>(getContext(),
                R.layout.simple_list_item_single_choice);
        fieldListView.setAdapter(fieldAdapter);

        ArrayList<FieldOption> options = loadFieldOptions();
        Spinner spinner = (Spinner) view.findViewById(R.id.sp_table_list_auto_fill_field);
        ArrayAdapter<FieldOption> spinnerAdapter = new ArrayAdapter<FieldOption>(context,
                R.layout.item_spinner_query,
                options);
        spinnerAdapter.setDropDownViewResource(R.layout.item_spinner_query);
        spinner.setAdapter(spinnerAdapter);
        // Preselects the stored table, or the placeholder at index 0 when the name is empty or
        // matches no listed layer.
        spinner.setSelection(indexOfField(options, crossLayerFill.getTableName()), true);
        spinner.setOnItemSelectedListener(spinnerSelectionListener);

        // Called directly with the stored name so the list is filled on open; because the name is
        // unchanged this neither sets modified nor clears choices, and the stored field can then
        // be checked.
        loadFields(crossLayerFill.getTableName());
        int position = findFieldPosition(crossLayerFill.getFieldName());
        if (position != -1)
            fieldListView.setItemChecked(position, true);

        // 规则选择
        RadioGroup ruleRadioGroup = (RadioGroup) view.findViewById(R.id.rg_fill_field_rules);
        // Rule type 0 selects the contain button; any other value selects the intersect-max
        // button.
        ruleRadioGroup
                .check(crossLayerFill.getRuleType() == 0 ? R.id.rb_contain_fill_field_rules : R.id.rb_intersect_max_fill_field_rules);
        ruleRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int ruleType = 0;
                if (checkedId == R.id.rb_contain_fill_field_rules) {
                    ruleType = 0;
                } else {
                    ruleType = 1;
                }
                // Only a value different from the stored rule flags modified.
                if (ruleType != crossLayerFill.getRuleType()) {
                    modified = true;
                }
                crossLayerFill.setRuleType(ruleType);
            }
        });
    }

    /**
     * Linear search of the loaded fields by exact name; -1 when the name is empty or absent, in
     * which case nothing is checked.
     */
    private int findFieldPosition(String fieldName) {
        if (!TextUtils.isEmpty(fieldName)) {
            int count = fieldAdapter.getCount();
            for (int i = 0; i < count; i++) {
                if (fieldAdapter.getItem(i).name.equals(fieldName))
                    return i;
            }
        }
        return -1;
    }

    /**
     * Switching to a different table flags modified and clears the checked item, because the old
     * position would point at an unrelated field in the new list.
     */
    private void loadFields(String tableName) {
        if (!crossLayerFill.getTableName().equals(tableName)) {
            modified = true;
            fieldListView.clearChoices();
        }
        crossLayerFill.setTableName(tableName);

        ArrayList<FieldInfo> fields = new ArrayList<FieldInfo>();
        // An empty name or an unknown table leaves the list empty; the unknown case also shows a
        // toast.
        if (!TextUtils.isEmpty(tableName)) {
            TableInfo targetTableInfo = ConfigManager.getInstance()
                    .findTableInfo(tableName);
            if (targetTableInfo == null) {
                Toast.makeText(getContext(), tableName + "获取字段失败", Toast.LENGTH_LONG).show();
            } else {
                fields = targetTableInfo.getFields();
            }
        }
        // Refills the existing adapter instead of creating one, so the ListView keeps the same
        // adapter.
        fieldAdapter.clear();
        fieldAdapter.addAll(fields);
        fieldAdapter.notifyDataSetChanged();
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cross_layer_auto_fill_field, parent, false);
        setupViews(view);
        RunLogger.log("FragmentCrossLayer，属性自动填写-跨图层获取");
        return view;
    }

    @Override
    public void onCreateBody(Bundle savedInstanceState) {
        super.onCreateBody(savedInstanceState);
        // 获取传参
        if (getArguments() != null) {
            // A missing or non-CrossLayerFill value falls back to a new empty setting; with no
            // arguments at all crossLayerFill stays null.
            Serializable obj = getArguments().getSerializable("crossLayerFill");
            tableName = getArguments().getString("tableName");
            if ((obj != null) && (obj instanceof CrossLayerFill)) {
                crossLayerFill = (CrossLayerFill) obj;
            }

            if (crossLayerFill == null) {
                crossLayerFill = new CrossLayerFill();
            }
        }
    }

    /**
     * Copies the checked field into crossLayerFill inside a StartupTask, flagging modified if it
     * differs, and returns the same crossLayerFill object.
     */
    public FillSettings saveSelection() {
        new StartupTask(getActivity()) {

            @Override
            public void run_try(final Context context) throws Exception {
                String fieldName = getSelectedField();
                if (!fieldName.equals(crossLayerFill.getFieldName()))
                    modified = true;
                crossLayerFill.setFieldName(fieldName);
            }
        };
        return crossLayerFill;
    }

    public boolean hasChanges() {
        this.saveSelection();
        return modified;
    }

    /**
     * Name of the checked field, or an empty string when nothing is checked.
     */
    private String getSelectedField() {
        int position = fieldListView.getCheckedItemPosition();
        return position != -1 ? fieldAdapter.getItem(position).name : "";

    }

    /**
     * Packs the setting and the current table name under the keys onCreateBody reads.
     */
    public static CrossLayerFillFragment newInstance(CrossLayerFill crossLayerFill, String tableName) {
        CrossLayerFillFragment fragement = new CrossLayerFillFragment();
        Bundle args = new Bundle();
        args.putSerializable("crossLayerFill", crossLayerFill);
        args.putString("tableName", tableName);
        fragement.setArguments(args);
        return fragement;
    }

    /**
     * Position of the option whose value equals the name; 0, the placeholder, when the name is
     * empty or not found. E.g. options [placeholder, roads, rivers] and name rivers gives 2.
     */
    private int indexOfField(ArrayList<FieldOption> options, String field) {
        if (TextUtils.isEmpty(field))
            return 0;

        int size = options.size();
        for (int i = 0; i < size; i++) {
            if (options.get(i).value.equals(field)) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Lists each feature layer of the map except one whose source name equals tableName ignoring
     * case, skips other layer kinds, then inserts a placeholder with an empty value at index 0.
     */
    private ArrayList<FieldOption> loadFieldOptions() {
        ArrayList<FieldOption> options = new ArrayList<CrossLayerFillFragment.FieldOption>();

        for (MapLayer layer : MapzoneApplication.getInstance().getGeoMap().getLayers()) {
            if (layer instanceof FeatureLayer) {
                String layerTableName = ((FeatureLayer) layer).getSource().getName();
                if (tableName.equalsIgnoreCase(layerTableName))
                    continue;
                options.add(new FieldOption(layerTableName, layer.getLayerName()));
            }
        }

        // 在开头添加默认值
        options.add(0, new FieldOption("", "选择图层名"));

        return options;
    }

}
