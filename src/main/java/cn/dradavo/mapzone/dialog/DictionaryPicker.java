/*
 * Shows three spinners: every dictionary of the ConfigManager's dictionary manager, a fixed
 * operator list, and the chosen dictionary's levels. The levels reload each time another
 * dictionary is picked. On confirm, the selected dictionary object and the operator and level
 * texts go to the listener.
 */
package cn.dradavo.mapzone.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.draderio.base.data.dict.Dictionary2;
import com.draderio.core.data.dictionary.Dictionary;
import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.QueryResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Chooses the dictionary of a field and the levels of its codes to offer: the dictionary, an
 * operator (空 for every level, 等于, 大于, 大于等于) and a level (空, or one of the dictionary's
 * I_JB values) go to the listener, which dismisses the dialog.
 */
public class DictionaryPicker {

    public interface OnPickListener {
        void onPick(DialogInterface dialog, Dictionary2 dic, String operator, String level);
    }

    /**
     * First entry of both the operator and the level lists, so both open on 空, and the listener
     * receives this exact text when nothing was narrowed.
     */
    private static final String EMPTY = "空";
    private OnPickListener listener;

    public void setOnPickListener(OnPickListener listener) {
        this.listener = listener;
    }

    /** Opens on the dictionary named currentCode, or the first one. */
    public void show(final Context context, String currentCode) {
        final List<Dictionary2> dictionaries = ConfigManager.getInstance().getDictionaryManager().getDictionaries();
        // With no dictionaries, no dialog is shown and the listener is never called.
        if (dictionaries.isEmpty()) {
            return;
        }
        List<String> names = new ArrayList<>();
        // Stays 0 when no name equals currentCode, a null currentCode included. If several names
        // match, the last one wins.
        int current = 0;
        for (int i = 0; i < dictionaries.size(); i++) {
            names.add(dictionaries.get(i).getName());
            if (dictionaries.get(i).getName().equals(currentCode)) {
                current = i;
            }
        }
        final Spinner dictionarySpinner = createSpinner(context, names);
        final Spinner operatorSpinner = createSpinner(context, Arrays.asList(EMPTY, "等于", "大于", "大于等于"));
        // Filled for the starting dictionary before the selection listener is attached, so the
        // dialog opens with matching levels.
        final Spinner levelSpinner = createSpinner(context, getLevels(names.get(current)));
        dictionarySpinner.setSelection(current);
        dictionarySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A new adapter replaces the old one, so the level choice falls back to 空 whenever
                // the dictionary changes.
                levelSpinner.setAdapter(createAdapter(context, getLevels(dictionaries.get(position).getName())));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(dictionarySpinner);
        layout.addView(operatorSpinner);
        layout.addView(levelSpinner);
        new AlertDialog.Builder(context).setTitle("选择字典").setView(layout)
                .setPositiveButton("确定", (dialog, which) -> {
                    if (listener != null) {
                        // The spinner position indexes the dictionaries list directly, because
                        // names was built in the same order. Operator and level arrive as shown
                        // text, for example "大于" and "3".
                        listener.onPick(dialog, dictionaries.get(dictionarySpinner.getSelectedItemPosition()),
                                (String) operatorSpinner.getSelectedItem(), (String) levelSpinner.getSelectedItem());
                    }
                })
                .setNegativeButton("取消", null).show();
    }

    /** 空, then the distinct levels of the dictionary's codes. */
    private static List<String> getLevels(String domainName) {
        List<String> levels = new ArrayList<>();
        levels.add(EMPTY);
        // The domain name is bound as a parameter. DISTINCT with ORDER BY gives each level once,
        // in I_JB order, and null levels are left out.
        QueryResult result = ConfigManager.getInstance().getDataProvider().query("SELECT DISTINCT I_JB FROM "
                + Dictionary.TABLE + " WHERE C_DOMAINNAME=? AND I_JB IS NOT NULL ORDER BY I_JB", new String[]{domainName});
        // A null result leaves just 空, so the level spinner is never empty.
        if (result != null) {
            for (CheckErrorRecord row : result.getRecords()) {
                levels.add(row.getStringAt(0));
            }
        }
        return levels;
    }

    private static Spinner createSpinner(Context context, List<String> texts) {
        Spinner spinner = new Spinner(context);
        spinner.setAdapter(createAdapter(context, texts));
        return spinner;
    }

    private static ArrayAdapter<String> createAdapter(Context context, List<String> texts) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, texts);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }
}
