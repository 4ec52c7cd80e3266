/*
 * Lets the user tick several entries of a DictData dictionary in a grid, with a search box that
 * narrows the grid. The ticked entries are reported to a MultipleChoiceListener. setDictionary
 * must be called first: it loads all entries and the preselected values into ObjectChoiceAdapter,
 * which keeps the selection as value strings. On confirm, those strings are mapped back to
 * DictEntry objects and pass through two listener stages. A pre-confirm check can keep the panel
 * open, and a confirm step whose result decides whether it closes.
 */
package com.lorvetec.common.dialog;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.R;
import com.lorvetec.common.dict.DictData;
import com.lorvetec.common.dict.DictEntry;
import com.lorvetec.common.adapter2.ObjectChoiceAdapter;
import com.lorvetec.common.util.DensityUtils;
import com.calvira.dradavo.task2.ItemClickListener;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class MultipleChoicePanel extends BasePanelDialog {

    private final RecyclerView listView;
    private final EditText searchInput;
    private final ObjectChoiceAdapter adapter;

    private String panelKey;
    private DictData dictionary;
    private MultipleChoiceListener multipleChoiceListener;

    private static final Pattern NUMBER_PATTERN = Pattern.compile("[0-9]*");
    private static final Pattern LETTER_PATTERN = Pattern.compile("[a-zA-Z]*");
    
    private ItemClickListener itemClickListener = new ItemClickListener() {
        @Override
        public void onItemClick_try(AdapterView<?> parent, View view, int position, long id) {
            CheckBox checkBox = (CheckBox) view.getTag();
            boolean selected = !checkBox.isChecked();
            adapter.setItemSelected(position, selected);
            checkBox.setChecked(selected);
        }
    };

    public MultipleChoicePanel(Context context, String panelKey, String title) {
        super(context);
        this.panelKey = panelKey;
        setTitleText(title);
        listView = findViewById(R.id.lv_list_view_multiple_choice_panel);
        searchInput = findViewById(R.id.et_input_multiple_choice_panel);
        // Uses the same list view id, spacing and column rule as the other choice panels, so they
        // lay out alike.
        GridLayoutManager layoutManager = new GridLayoutManager(context, HistoryInputPanel.columnCount(context));
        listView.addItemDecoration(new SpacingDecoration(context));
        listView.setLayoutManager(layoutManager);
        adapter = new ObjectChoiceAdapter(context);
        listView.setAdapter(adapter);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit replaces the shown items with entries filtered by the whole current
                // text. Before setDictionary has supplied a dictionary, edits change nothing.
                String value = s.toString();
                if (dictionary != null) {
                    List<DictEntry> entries = DictData.filterEntries(dictionary.getEntries(), value);
                    adapter.setItems(entries);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.panel_multiple_choice_panel_layout;
    }

    @Override
    public void onConfirmClick() {
        // Order matters. If onPreConfirm returns true, the panel stays open and onConfirm is
        // skipped. Otherwise onConfirm runs, and only a false result dismisses the panel.
        if (multipleChoiceListener != null) {
            // The adapter reports selections as value strings, not entries, so they are resolved
            // against the dictionary below.
            List<String> selectedValues = adapter.getSelectedItems();
            List<DictEntry> selectedItems = getSelectedItems(selectedValues);
            boolean result = multipleChoiceListener.onPreConfirm(panelKey, selectedItems);
            if (result) {
                return;
            }
            result = multipleChoiceListener.onConfirm(panelKey, selectedItems);
            if (!result) {
                dismiss();
            }
        } else {
            dismiss();
        }
    }

    public void setListener(MultipleChoiceListener listener) {
        this.multipleChoiceListener = listener;
    }

    /**
     * The dictionary must not be null, since its entries are read at once. The items are the
     * values to show as ticked.
     */
    public void setDictionary(DictData dictionary, List<String> items) {
        this.dictionary = dictionary;
        adapter.setItems(dictionary.getEntries());
        adapter.setSelectedItems(items);
    }

    /**
     * Returns an empty list for null or empty input. A value the dictionary does not resolve is
     * logged and skipped, so the result can be shorter than the input.
     */
    private List<DictEntry> getSelectedItems(List<String> selectedValues) {
        List<DictEntry> selectedItems = new ArrayList<DictEntry>();
        if (selectedValues == null || selectedValues.isEmpty()) {
            return selectedItems;
        }
        for (String value : selectedValues) {
            DictEntry entry = dictionary.getEntry(value);
            if (entry == null) {
                Log.e(DensityUtils.TAG, "MultipleChoicePanel.getDictionaryItems()出现异常：" + "value =" + value);
                continue;
            }
            selectedItems.add(entry);
        }
        return selectedItems;
    }

    public static interface MultipleChoiceListener {

        /**
         * 面板列表确认时回调该函数
         *
         * @param panelKey 面板名称
         * @param selectedDicts 面板所勾选的项的值
         * @return 若函数返回true，面板不关闭；若函数返回false，面板按正常流程关闭
         */
        public boolean onPreConfirm(String panelKey, List<DictEntry> selectedDicts);

        /**
         * 面板列表确认时回调该函数
         *
         * @param panelKey 面板名称
         * @param selectedDicts 面板所勾选的项的值
         * @return 若函数返回true，面板不关闭；若函数返回false，面板按正常流程关闭
         */
        public boolean onConfirm(String panelKey, List<DictEntry> selectedDicts);
    }
}
