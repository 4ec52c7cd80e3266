/*
 * Shows the entries of a DictData dictionary in a searchable grid where one entry can be chosen,
 * and reports it through SingleChoiceListener. MultiChoiceAdapter calls back into this panel
 * through ItemSelectListener. A selection is forwarded to onSelected. A confirmation runs
 * onConfirmClick, which looks up the selected key in the dictionary and lets onConfirm decide
 * whether the panel closes. The confirm button is hidden, so confirmation comes only from the
 * adapter.
 */
package com.lorvetec.common.dialog;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.R;
import com.lorvetec.common.dict.DictData;
import com.lorvetec.common.dict.DictEntry;
import com.lorvetec.common.adapter2.MultiChoiceAdapter;
import com.calvira.dradavo.task2.ItemClickListener;

import java.util.List;

public class SingleChoicePanel extends BasePanelDialog implements ItemSelectListener {

    private final RecyclerView listView;
    private final EditText searchInput;
    private final MultiChoiceAdapter adapter;

    private String panelKey;
    private DictData dictionary;
    private SingleChoiceListener singleChoiceListener;
    /**
     * The value given to setDictionary, selected again whenever refreshDictionary loads new data.
     */
    private String initialValue;

    private ItemClickListener itemClickListener = new ItemClickListener() {
        @Override
        public void onItemClick_try(AdapterView<?> parent, View view, int position, long id) {
            CheckBox checkBox = (CheckBox) view.getTag();
            boolean selected = !checkBox.isChecked();
            adapter.selectItem(position, selected);
            checkBox.setChecked(selected);
        }
    };

    public SingleChoicePanel(Context context, String panelKey, String title) {
        super(context);
        confirmButton.setVisibility(View.GONE);
        this.panelKey = panelKey;
        setTitleText(title);
        listView = findViewById(R.id.lv_list_view_multiple_choice_panel);
        searchInput = findViewById(R.id.et_input_multiple_choice_panel);
        GridLayoutManager layoutManager = new GridLayoutManager(context, HistoryInputPanel.columnCount(context));
        listView.addItemDecoration(new SpacingDecoration(context));
        listView.setLayoutManager(layoutManager);
        adapter = new MultiChoiceAdapter(context, true);
        adapter.setSelectionListener(this);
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
                // Each edit replaces the grid with entries matching the whole current text. Edits
                // made before a dictionary is set change nothing.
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
        if (singleChoiceListener != null) {
            // Stays null when no key is selected or no dictionary is set, and the listener
            // receives it as null.
            DictEntry entry = null;
            String selectedValue = adapter.getSelectedKey();
            if (!TextUtils.isEmpty(selectedValue) && dictionary != null) {
                entry = dictionary.getEntry(selectedValue);
            }
            // A true result keeps the panel open. False, or having no listener, closes it.
            boolean result = singleChoiceListener.onConfirm(panelKey, entry);
            if (!result) {
                dismiss();
            }
        } else {
            dismiss();
        }
    }

    public void setListener(SingleChoiceListener listener) {
        this.singleChoiceListener = listener;
    }
    
    /**
     * A null dictionary is stored but leaves the grid and selection unchanged.
     */
    public void setDictionary(DictData dictionary, String value) {
        this.dictionary = dictionary;
        this.initialValue = value;
        if (dictionary != null) {
            adapter.setItems(dictionary.getEntries());
            adapter.setSelectedKey(value);
        }
    }

    /**
     * Reloads the entries and selects the initial value from setDictionary again, then redraws the
     * grid.
     */
    public void refreshDictionary(DictData dictionary) {
        this.dictionary = dictionary;
        if (dictionary != null) {
            setDictionary(dictionary, this.initialValue);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onItemSelected(DictEntry dict, boolean selected) {
        // Only selections reach the listener, not deselections. Its result goes back to the
        // adapter; otherwise false is returned.
        if (selected) {
            if (singleChoiceListener != null) {
                return singleChoiceListener.onSelected(panelKey, dict);
            }
        }
        return false;
    }

    @Override
    public boolean onItemConfirm(DictEntry dict, boolean selected) {
        // Confirmation ignores the entry and flag passed in and uses the adapter's selected key
        // instead.
        onConfirmClick();
        return false;
    }

    public static interface SingleChoiceListener {

        /**
         * 面板列表选中某项时回调该函数
         */
        public boolean onSelected(String panelKey, DictEntry selectedDict);

        /**
         * 面板列表确认时回调该函数
         *
         * @return 若函数返回true，面板不关闭；若函数返回false，面板按正常流程关闭
         */
        public boolean onConfirm(String panelKey, DictEntry selectedDict);
    }
}
