/*
 * Edits one field's auto-fill setting, a constant. The value can be typed text, a dictionary item
 * picked from a spinner, or, when the fill type is 1, the key of a fixed attribute of the current
 * feature or the logged-in user. newInstance packs the table name, field name and AutoFillContent
 * into arguments. onCreateBody turns them back into fillContent and currentField, and bindViews
 * needs both to build the widgets. The checkbox switches the fill type through applyFillType,
 * while spinner picks and typed text set the changed flag. getFillContent copies the visible value
 * into fillContent when it is read. The static DictionaryItem.fillMode is set to 1 in onCreateBody
 * and put back in onStartBody.
 */
package cn.dradavo.mapzone.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import cn.dradavo.mapzone.R;

import com.draderio.core.data.autofill.AutoFillContent;
import com.draderio.core.data.autofill.FillContent;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.FieldInfo;
import com.draderio.core.data.table.TableInfo;
import com.draderio.core.data.dictionary.Dictionary;
import com.draderio.core.data.dictionary.DictionaryItem;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.task2.CheckChangeListener;
import com.calvira.dradavo.task2.ItemSelectedListener;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 功能描述：属性字段自动填写 固定值设置
 */
public class AutoFillConstFragment extends BaseFragment {

    /**
     * Shown and hidden together with the spinner and its container, in the opposite state to the
     * EditText.
     */
    private View imageButton;
    private EditText valueEditText;
    private Spinner valueSpinner;
    private LinearLayout spinnerContainer;

    private CheckBox constCheckBox;
    /**
     * The setting being edited; it is changed in place, and getFillContent returns this same
     * object.
     */
    private AutoFillContent fillContent;
    private FieldInfo currentField;
    /**
     * Becomes true when the fill type changes, when a spinner pick differs from the stored
     * content, or when the EditText text changes after its watcher is attached. It is never reset.
     */
    private boolean changed = false;
    /**
     * The DictionaryItem.fillMode value that was in effect before onCreateBody set it to 1, kept
     * so onStartBody can put it back.
     */
    private int savedConstType;

    /**
     * Chooses the value source by the same rule applyFillType uses for the widgets. Fill type 1
     * gives the selected attribute key, a dictionary field gives the selected item's value, and
     * any other field gives the typed text. A dictionary field with no selection, such as an empty
     * dictionary, gives "".
     */
    private String getValueText() {

        String value = "";

        // 填写类型 1 表示取当前要素或登录用户的属性
        if (fillContent.getFillType() == 1) {
            SpinnerItem item = (SpinnerItem) valueSpinner.getSelectedItem();
            value = item.key;
        } else if (currentField.hasDictionary()) {
            DictionaryItem dictionaryItem = (DictionaryItem) valueSpinner.getSelectedItem();
            if (dictionaryItem != null) {
                value = dictionaryItem.value;
            }
        } else {
            value = valueEditText.getText().toString();
        }

        return value;
    }

    /**
     * Does nothing when the field could not be resolved, so every widget field stays null. The
     * checkbox state is set before its listener is attached, so this initial setChecked does not
     * call applyFillType. The spinner and text listeners are attached only after applyFillType has
     * filled the widgets.
     */
    private void bindViews(View view) {
        if (currentField == null) return;

        valueEditText = (EditText) view.findViewById(R.id.et_field_value_auto_fill_const_fragment);
        valueSpinner = (Spinner) view.findViewById(R.id.sp_field_value_auto_fill_const_fragment);
        spinnerContainer = (LinearLayout)view.findViewById(R.id.sp_field_value_auto_fill_const_fragment_ll);
        imageButton = view.findViewById(R.id.im_field_value_auto_fill_const_fragment);
        constCheckBox = (CheckBox) view.findViewById(R.id.cb_const_type_auto_fill_const_fragment);
        constCheckBox.setChecked(fillContent.getFillType() == 1);
        constCheckBox.setOnCheckedChangeListener(new CheckChangeListener() {
            @Override
            public void onCheckedChanged_try(CompoundButton buttonView, boolean isChecked) {
                // Passes empty content, so nothing is preselected: the spinner stays at its
                // default and the plain-text EditText is cleared. The type differs from the stored
                // one here, so changed becomes true.
                applyFillType(isChecked ? 1 : 0, "");
            }
        });
        // Uses the stored type, so changed is not set here, and the stored content preselects the
        // matching spinner item or fills the text box.
        applyFillType(fillContent.getFillType(), fillContent.getContent());
        // The listener marks a change only when the picked value differs from the stored content,
        // so re-delivering the preselected item leaves changed false.
        valueSpinner.setOnItemSelectedListener(itemSelectedListener);
        // A typed value counts as a change, as a picked one does; attached after the initial text.
        valueEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit counts, even one that puts back the original text.
                changed = true;
            }
        });
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_layout_auto_fill_const, container, false);
        // The widgets exist only after this call, so getFillContent and getValueText rely on
        // createView having run.
        bindViews(view);

        RunLogger.log("FragmentAutoFillFieldConst，属性自动填写-固定值获取");

        return view;
    }

    public void onSpinnerValueChanged(String value) {

        // Example: stored content "3", picking key "3" leaves changed as it was, while picking "5"
        // sets it. The content is updated either way.
        if (!fillContent.getContent().equals(value)){
            changed = true;
        }

        fillContent.setContent(value);
    }

    /**
     * The spinner holds either a SpinnerItem or a DictionaryItem adapter depending on the fill
     * type, so the handler branches on the item class. Any other item type is ignored.
     */
    private ItemSelectedListener itemSelectedListener = new ItemSelectedListener() {
        @Override
        public void onItemSelected_try(AdapterView<?> parent, View view, int position, long id) {

            Adapter adapter = parent.getAdapter();
            Object object = adapter.getItem(position);

            if (object instanceof  DictionaryItem){
                DictionaryItem item = (DictionaryItem)object;
                 onSpinnerValueChanged(item.value);
            }else if(object instanceof SpinnerItem){
                SpinnerItem item = (SpinnerItem)object;
                onSpinnerValueChanged(item.key);
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

    };

    @Override
    public void onCreateBody(Bundle savedInstanceState) {
        super.onCreateBody(savedInstanceState);
        // Without arguments, neither fillContent nor currentField is set here.
        if (getArguments() != null) {
            Bundle arguments = getArguments();
            String tableName = arguments.getString("tableName");
            String fieldName = arguments.getString("fieldName");
            Serializable object = arguments.getSerializable("fillContent");
            // instanceof already rejects null, and a missing or wrongly typed value leads to a
            // fresh AutoFillContent below.
            if (object != null && object instanceof AutoFillContent) {
                this.fillContent = (AutoFillContent) object;
            }
            TableInfo tableInfo = ConfigManager.getInstance().getTableInfo(tableName);
            if (tableInfo != null) {
                // currentField stays null when the table is unknown to ConfigManager. bindViews
                // then skips building the widgets.
                this.currentField = tableInfo.getField(fieldName);
            }
            if (fillContent == null) {
                fillContent = new AutoFillContent();
            }
        }
        savedConstType = DictionaryItem.fillMode;
        // The static mode is shared by every DictionaryItem, so it stays 1 for everyone until
        // onStartBody restores it.
        DictionaryItem.fillMode = 1;
    }

    @Override
    public void onStartBody() throws Exception {
        super.onStartBody();
        DictionaryItem.fillMode = savedConstType;
    }

    public FillContent getFillContent() {
        // The text box has no listener that writes into fillContent, so the content is refreshed
        // from the widgets here, at read time.
        fillContent.setContent(getValueText());
        return fillContent;
    }

    public boolean isChanged(){
        return changed;
    }

    public static AutoFillConstFragment newInstance(String tableName, String fieldName, AutoFillContent fillContent) {

        AutoFillConstFragment targetFragment = new AutoFillConstFragment();
        Bundle arguments = new Bundle();
        // These keys must match the ones onCreateBody reads.
        arguments.putString("tableName", tableName);
        arguments.putString("fieldName", fieldName);
        arguments.putSerializable("fillContent", fillContent);
        targetFragment.setArguments(arguments);
        return targetFragment;
    }

    /**
     * Records a type change, stores the type, and shows the spinner group for type 1 or for a
     * dictionary field, otherwise the EditText. It then fills whichever widget is shown, using
     * content as the initial value.
     */
    private void applyFillType(int type, String content) {

        if (fillContent.getFillType() != type){
            changed = true;
        }

        fillContent.setFillType(type);
        if (type == 1 || currentField.hasDictionary()) {
            valueEditText.setVisibility(View.GONE);
            valueSpinner.setVisibility(View.VISIBLE);
            spinnerContainer.setVisibility(View.VISIBLE);
            imageButton.setVisibility(View.VISIBLE);
        } else {
            valueEditText.setVisibility(View.VISIBLE);
            valueSpinner.setVisibility(View.GONE);
            spinnerContainer.setVisibility(View.GONE);
            imageButton.setVisibility(View.GONE);
        }

        ArrayAdapter<SpinnerItem> arrayAdapter;
        ArrayList<SpinnerItem> attributes;
        ArrayList<DictionaryItem> enumList;
        int index = 0;
        Context context = this.getContext();
        if (type == 1) {
            attributes = new ArrayList<>();
            // Keys "0" to "7" are what getValueText stores as the content for fill type 1. The
            // labels are only displayed.
            attributes.add(new SpinnerItem("0", "当前要素-x 中心点"));
            attributes.add(new SpinnerItem("1", "当前要素-y 中心点"));
            attributes.add(new SpinnerItem("2", "当前要素-x 最小值"));
            attributes.add(new SpinnerItem("3", "当前要素-y 最小值"));
            attributes.add(new SpinnerItem("4", "当前要素-x 最大值"));
            attributes.add(new SpinnerItem("5", "当前要素-y 最大值"));
            attributes.add(new SpinnerItem("6", "登陆用户名称"));
            attributes.add(new SpinnerItem("7", "登陆用户ID"));

            arrayAdapter = new ArrayAdapter<>(
                    context, R.layout.item_spinner_query, attributes);
            arrayAdapter.setDropDownViewResource(R.layout.item_spinner_query);
            valueSpinner.setAdapter(arrayAdapter);
            if (!TextUtils.isEmpty(content)) {
                // An unknown key falls back to index 0, the first attribute.
                index = indexOfKey(content, attributes);
                valueSpinner.setSelection(index, true);
            }
        } else if (currentField.hasDictionary()) {
            Dictionary dictionary = ConfigManager.getInstance().getDictionary(currentField, "");
            enumList = new ArrayList<>();
            // Without a dictionary the spinner gets an empty list, and getValueText then yields
            // "".
            if (dictionary != null) {
                enumList = dictionary.getItems();
            }
            ArrayAdapter<DictionaryItem> enumAdapter = new ArrayAdapter<>(
                    context, R.layout.item_spinner_query, enumList);
            enumAdapter.setDropDownViewResource(R.layout.item_spinner_query);
            valueSpinner.setAdapter(enumAdapter);
            if (!TextUtils.isEmpty(content)) {
                // An unmatched value selects the first dictionary item.
                index = indexOfValue(enumList, content);
                valueSpinner.setSelection(index, true);
            }
        } else {
            // During the initial call from bindViews the text watcher is not attached yet, so this
            // does not mark a change.
            valueEditText.setText(content);
        }
    }

    /**
     * Linear scan that returns the first matching position, or 0 when nothing matches. Example:
     * key "6" gives 6, and key "9" gives 0.
     */
    private int indexOfKey(String key, ArrayList<SpinnerItem> items) {
        int index = 0;
        int size = items.size();
        for (int i = 0; i < size; i++) {
            if (items.get(i).key.equals(key)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Same scan over dictionary values: duplicates resolve to the first one, and no match gives 0.
     */
    private int indexOfValue(ArrayList<DictionaryItem> items, String value) {
        int index = 0;
        int size = items.size();
        for (int i = 0; i < size; i++) {
            if (items.get(i).value.equals(value)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * ArrayAdapter shows toString, which is the label, while the key is what gets stored.
     */
    class SpinnerItem {
        public String key;
        public String label;

        public SpinnerItem(String key, String label) {
            this.key = key;
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

}
