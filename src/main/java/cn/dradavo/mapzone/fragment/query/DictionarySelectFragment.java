/*
 * Shows a dictionary field's values as a multiple-choice list, checking those whose code is
 * already stored for the field. On confirm, save rewrites the stored conditions with the field's
 * newly checked codes and records the field's index among the clicked positions. It then puts
 * QueryFilterFragment back in the query container. Both settings are keyed by the table name plus
 * a suffix from QueryFilterFragment, and the conditions are parsed into an insertion-ordered map,
 * so other fields' conditions keep their order.
 */
package cn.dradavo.mapzone.fragment.query;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.task2.SafeClickListener;
import com.draderio.core.data.table.FieldInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The full list of a dictionary field's values ("code-name") for a query condition: the checked
 * codes are stored with the layer's other conditions ("field:code,code;field2:...") and the field's
 * position among the clicked conditions, where the condition page reads them back.
 */
public class DictionarySelectFragment extends BaseFragment {
    private final Activity activity;
    private final FieldInfo field;
    /**
     * The field's position, added to the clicked-positions setting when codes are chosen.
     */
    private final int index;
    private final ArrayList<String> items;
    private ListView listView;

    /**
     * Mode defaults to 0.
     */
    public DictionarySelectFragment(Activity activity, FieldInfo field, int index, ArrayList<String> items) {
        this(activity, field, index, 0, items);
    }

    /** mode 1 reopens the list from the chosen values' grid; the list and what it stores are the same. */
    public DictionarySelectFragment(Activity activity, FieldInfo field, int index, int mode, ArrayList<String> items) {
        this.activity = activity;
        this.field = field;
        this.index = index;
        // Null items become an empty list, so the adapter and both loops see zero rows.
        this.items = items == null ? new ArrayList<>() : items;
    }

    /**
     * The code is the text before the first dash: "01-Pine" gives "01", "a-b-c" gives "a", and an
     * item without a dash is its own code.
     */
    private static String codeOf(String item) {
        int dash = item.indexOf('-');
        return dash < 0 ? item : item.substring(0, dash);
    }

    /** The layer's stored conditions, field to value, in their stored order. */
    private Map<String, String> loadConditions() {
        Map<String, String> conditions = new LinkedHashMap<>();
        String stored = AppSettings.getInstance().getPreferenceString(field.tableName + QueryFilterFragment.dateKey);
        if (!TextUtils.isEmpty(stored)) {
            // "F1:01,02;F2:03" becomes {F1: "01,02", F2: "03"}; a part without a colon is dropped,
            // and the limit of 2 keeps any later colon in the value.
            for (String condition : stored.split(";")) {
                String[] keyValue = condition.split(":", 2);
                if (keyValue.length == 2) {
                    conditions.put(keyValue[0], keyValue[1]);
                }
            }
        }
        return conditions;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dictionary_select, container, false);
        ((TextView) view.findViewById(R.id.tv_title_dictionary_select_fragment)).setText(field.aliasName);
        listView = view.findViewById(R.id.lv_dictionary_select_fragment);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_multiple_choice, items));
        // The codes are compared exactly, so a row is checked only when its code equals one of the
        // stored codes.
        String chosen = loadConditions().get(field.fieldName);
        List<String> codes = TextUtils.isEmpty(chosen) ? new ArrayList<>() : Arrays.asList(chosen.split(","));
        for (int i = 0; i < items.size(); i++) {
            listView.setItemChecked(i, codes.contains(codeOf(items.get(i))));
        }
        view.findViewById(R.id.btn_sure_dictionary_select_fragment).setOnClickListener(new SafeClickListener() {
            @Override
            public void onClick_try(View v) {
                save();
            }
        });
        return view;
    }

    /**
     * Collects the checked codes in list order and rebuilds the table's condition string with
     * them.
     */
    private void save() {
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (listView.isItemChecked(i)) {
                codes.add(codeOf(items.get(i)));
            }
        }
        Map<String, String> conditions = loadConditions();
        // Removing before putting moves this field to the end of the map's order; when no code is
        // checked, the field's condition is dropped altogether.
        conditions.remove(field.fieldName);
        if (!codes.isEmpty()) {
            conditions.put(field.fieldName, TextUtils.join(",", codes));
        }
        List<String> stored = new ArrayList<>();
        for (Map.Entry<String, String> condition : conditions.entrySet()) {
            stored.add(condition.getKey() + ":" + condition.getValue());
        }
        // Rejoined in map order; {F2: "03", F1: "01"} is stored as "F2:03;F1:01".
        AppSettings.getInstance().setString(field.tableName + QueryFilterFragment.dateKey, TextUtils.join(";", stored));
        String clicked = AppSettings.getInstance().getPreferenceString(field.tableName + QueryFilterFragment.clickPointKey);
        List<String> positions = TextUtils.isEmpty(clicked) ? new ArrayList<>() : new ArrayList<>(Arrays.asList(clicked.split(",")));
        // The index is added at most once and only when a code is chosen; checking nothing does
        // not take it out.
        if (!codes.isEmpty() && !positions.contains(String.valueOf(index))) {
            positions.add(String.valueOf(index));
            AppSettings.getInstance().setString(field.tableName + QueryFilterFragment.clickPointKey, TextUtils.join(",", positions));
        }
        // Back to the condition page, as the query page's cancel does from this mode.
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.query_fragment_content_fl, QueryFilterFragment.newInstance(field.tableName))
                .commitAllowingStateLoss();
        // Sets the query page's static mode and then tells its listener status 1 for this table.
        QueryFragment.queryMode = 1;
        QueryFragment.stateListener.onStatus(1, field.tableName);
    }
}
