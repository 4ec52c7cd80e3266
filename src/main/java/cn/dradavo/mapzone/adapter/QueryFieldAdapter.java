/*
 * Builds the rows of a query filter form for one table's fields and keeps the user's conditions in
 * two places. A static map holds the condition text for each field name, and a list holds the
 * indexes of expanded rows. Both are saved to AppSettings under keys that start with the table id.
 * getView inflates a fresh row per field and re-expands recorded rows through one toggle method
 * per value format: number range boxes, a text box, two date pickers, or a grid of dictionary
 * codes. A row click records or clears the index and opens or closes that editor; the toggle
 * methods build into the actionText and conditionLayout fields, so these must first point at the
 * right row.
 */
package cn.dradavo.mapzone.adapter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.fragment.query.DictionarySelectFragment;
import cn.dradavo.mapzone.fragment.query.QueryFilterFragment;
import cn.dradavo.mapzone.fragment.query.QueryFragment;
import cn.dradavo.mapzone.view.ExpandedGridView;

import com.draderio.core.data.dictionary.Dictionary;
import com.draderio.core.data.dictionary.DictionaryItem;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.DataRow;
import com.draderio.core.data.table.FieldInfo;
import com.draderio.core.data.table.QueryResult;
import com.draderio.core.data.table.TableInfo;
import com.draderio.panel.BackPressHandler;
import com.draderio.panel.BackPressRegistry;
import com.draderio.panel.PanelListener;
import com.draderio.core.value.format.ValueFormat;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.task2.ItemClickListener;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.view.DialogHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Rows follow fieldNames when the configured order is non-empty, otherwise fields. In both cases a
 * row is tracked by its index in fields, which is stored as the row tag, and never by its list
 * position.
 */
public class QueryFieldAdapter extends BaseAdapter {
    private Activity activity;
    private ArrayList<FieldInfo> fields = new ArrayList<>();
    /**
     * Option list of the dictionary grid built last. It is the same list object as the
     * QueryFragment.queryHistoryCache entry it came from, so adding to it also changes the cached
     * list.
     */
    private ArrayList<String> gridItems;
    /**
     * These three fields point at the row last inflated by getView or last tapped. Every toggle
     * method reads and writes them instead of taking a row argument, so they must be set before
     * each call.
     */
    private LinearLayout conditionLayout;
    private LinearLayout itemLayout;
    private TextView actionText;
    // 以列表方式排序
    private ArrayList<String> fieldNames = new ArrayList<>();
    private QueryFilterFragment hostFragment;
    /**
     * Indexes into fields, kept as strings so they compare directly with the comma-separated
     * preference text; "3" stands for fields.get(3).
     */
    private ArrayList<String> selectedIndexes = new ArrayList<>();
    /**
     * Prefix of every preference key this adapter reads or writes, and the table name in the
     * distinct-value query. It stays empty when the adapter starts with no fields.
     */
    private String layerId = "";
    /**
     * Static, so every instance shares one map. Keys are field names. The value format depends on
     * the editor: "min-max" for numbers (or the placeholder "null"), raw text for text fields,
     * "start--end" for dates, and comma-joined codes for dictionaries.
     */
    public static HashMap<String, String> selectedValues = new HashMap<>();

    /**
     * A null list keeps the empty default list. With at least one field, the table id comes from
     * the first field's layerName, then the field order and the saved conditions are loaded. With
     * no fields, neither is loaded and the static map keeps whatever it already held.
     */
    public QueryFieldAdapter(Activity activity, ArrayList<FieldInfo> datas, QueryFilterFragment hostFragment) {
        this.activity = activity;
        if (datas != null) {
            this.fields = datas;
        }
        this.hostFragment = hostFragment;
        if (fields.size() > 0) {
            this.layerId = fields.get(0).layerName;
            loadFieldNames();
            loadConditions();
        }
    }

    @Override
    public int getCount() {

        // A configured order decides the row count even if some names match no field; otherwise
        // there is one row per field, and an empty list gives zero rows.
        if (fieldNames.size() > 0) {
            return this.fieldNames.size();
        } else {
            if (fields != null && fields.size() > 0) {
                return fields.size();
            } else {
                return 0;
            }
        }

    }

    /**
     * 从表配置加载字段显示顺序
     */
    public void loadFieldNames() {
        // Assumes getTable finds a table for the id and that the table has a config. "a,b,c" gives
        // three names. Spaces are not trimmed, so each part must equal a fieldName exactly to show
        // a row.
        String fieldNameList = ConfigManager.getInstance().getTable(layerId).getTableConfig().getFieldOrder();
         if(!TextUtils.isEmpty(fieldNameList)){
            // Copied into an ArrayList because Arrays.asList returns a fixed-size view of the
            // array.
            List<String> tempFieldNames = Arrays.asList(fieldNameList.split(","));
            this.fieldNames = new ArrayList<>(tempFieldNames);
        } else {
            this.fieldNames = new ArrayList<>();
        }
    }

    @Override
    public Object getItem(int position) {
        // Reads fields by position directly, without going through fieldNames.
        return fields.get(position).aliasName;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is never reused, so no earlier row
        // state survives. The shared row fields are pointed at this new row so the toggle calls
        // below build into it.
        itemLayout = (LinearLayout) View.inflate(activity, R.layout.query_fields_item, null);
        actionText = (TextView) itemLayout.findViewById(R.id.tool_query_lv_tv);
        conditionLayout = (LinearLayout) itemLayout.findViewById(R.id.query_condition);
        actionText.setText("输入");

        // Configured order: the name at this position is searched for among the fields. The
        // matching field's index in fields, not the position, becomes the row tag. A name matching
        // no field leaves the row with its layout defaults: the "输入" label, no click listener and
        // no name text.
        if (fieldNames.size() > 0) {
            String cnName = fieldNames.get(position);
            int fieldSize =  fields.size();
            FieldInfo f = null;
            for (int i = 0; i < fieldSize; i++) {
                f = fields.get(i);
                if(cnName.equals(f.fieldName)){
                    ValueFormat type = f.getValueFormat();

                    // 设置Tag，记录第几个
                    itemLayout.setTag(i);
                    // 设置点击事件
                    itemLayout.setOnClickListener(itemClickListener);
                    // A row is rebuilt expanded when its fields index was recorded by an earlier
                    // tap or restored by loadConditions.
                    boolean selected = false;
                    if(selectedIndexes.contains(i + "")){
                        selected = true;
                    } else
                    {
                        selected = false;
                    }
                    if (type != null) {
                        // The format picks the editor. A selected number, text or date row shows
                        // "清除" so its next tap closes it; a closed date row shows "选择" and other
                        // closed rows show "输入". Dictionary rows set "选择" first, and
                        // toggleDictionaryFill switches the label to "清除" when it builds a grid.
                        switch(type){
                            case UniValueFormatInt:
                            case UniValueFormatDouble:
                                toggleNumberFill(f, selected);
                                if (selected) {
                                    actionText.setText("清除");
                                } else {
                                    actionText.setText("输入");
                                }
                                break;
                            case UniValueFormatLevelDictionary:
                            case UniValueFormatNoLevelDictionary:
                            case UniValueFormatLayoutDictionary:
                                actionText.setText("选择");
                                toggleDictionaryFill(f, selected);
                                break;
                            case UniValueFormatText:
                                toggleTextFill(f, selected);
                                if (selected) {
                                    actionText.setText("清除");
                                } else {
                                    actionText.setText("输入");
                                }
                                break;
                            case UniValueFormatDate:
                            case UniValueFormatTime:
                            case UniValueFormatDateAndTime:
                                toggleDateFill(f, selected);
                                if (selected) {
                                    actionText.setText("清除");
                                } else {
                                    actionText.setText("选择");
                                }
                                break;
                            // Other formats get no editor but still keep the tag, click listener
                            // and label.
                            default:
                        }
                    }
                    TextView layername = (TextView) itemLayout.findViewById(R.id.layername);
                    // The alias is shown when set, otherwise the raw field name.
                    if (!TextUtils.isEmpty(f.aliasName)) {
                        layername.setText(f.aliasName);
                    } else {
                        layername.setText(f.fieldName);
                    }

                    // Stops at the first field with a matching name, so a name that appears twice
                    // in fields only shows the first entry.
                    break;
                }


            }

        } else {
            // No configured order: position is the index in fields and is used directly as the
            // tag.
            FieldInfo f = fields.get(position);
            ValueFormat type = f.getValueFormat();
            actionText.setText("输入");
            // 设置Tag，记录第几个
            itemLayout.setTag(position);
            // 设置点击事件
            itemLayout.setOnClickListener(itemClickListener);
            boolean selected = false;
            // Same selection test as the ordered branch, keyed by the position, which equals the
            // fields index here.
            if (selectedIndexes.contains(position + "")) {
                selected = true;
            } else {
                selected = false;
            }
            if (type != null) {
                switch (type) {
                    case UniValueFormatInt:
                    case UniValueFormatDouble:
                        toggleNumberFill(f, selected);
                        if (selected) {
                            actionText.setText("清除");
                        } else {
                            actionText.setText("输入");
                        }
                        break;
                    case UniValueFormatLevelDictionary:
                    case UniValueFormatNoLevelDictionary:
                    case UniValueFormatLayoutDictionary:
                        actionText.setText("选择");
                        toggleDictionaryFill(f, selected);
                        break;
                    case UniValueFormatText:
                        toggleTextFill(f, selected);
                        if (selected) {
                            actionText.setText("清除");
                        } else {
                            actionText.setText("输入");
                        }
                        break;
                    case UniValueFormatDate:
                    case UniValueFormatTime:
                    case UniValueFormatDateAndTime:
                        toggleDateFill(f, selected);
                        if (selected) {
                            actionText.setText("清除");
                        } else {
                            actionText.setText("选择");
                        }
                        break;
                    default:
                }
            }
            TextView layername = (TextView) itemLayout.findViewById(R.id.layername);
            if (!TextUtils.isEmpty(f.aliasName)) {
                layername.setText(f.aliasName);
            } else {
                layername.setText(f.fieldName);
            }
        }
        return itemLayout;
    }

    /**
     * Returns the live list, not a copy, so whatever callers do to it changes the adapter's
     * selection.
     */
    public ArrayList<String> getSelectedIndexes() {
        return selectedIndexes;
    }

    /**
     * Null input is ignored, and an empty list keeps the old table id. Here the id comes from the
     * first field's tableName, while the constructor uses layerName. The field order and saved
     * conditions are not reloaded, so callers that need them must call loadFieldNames and
     * loadConditions.
     */
    public void setFields(ArrayList<FieldInfo> result) {
        if(result != null){
            this.fields = result;
            if(fields.size() > 0){
                layerId = fields.get(0).tableName;
            }
        }

    }

    // 清空的时候同时清除两个数据
    public void clearSelection() {
        // Both are replaced with new empty objects; the saved preference strings are left
        // untouched. A list obtained earlier from getSelectedIndexes is detached and no longer
        // affects the adapter.
        selectedValues = new HashMap<String, String>();
        selectedIndexes = new ArrayList<String>();
    }

    // 重新进界面加载关键填写和选择的条件
    public void loadConditions(){
        // 恢复对象，
        selectedValues = new HashMap<>();
        // Stored form is "key:value;key1:value1". Any part without a ":" is skipped, and the first
        // ":" separates key from value. A value that itself contains ";" is therefore not
        // restored.
        String selectedConditions = AppSettings.getInstance().getPreferenceString(layerId
                + QueryFilterFragment.dateKey);

        // The static map is already replaced at this point, so entries held for another table are
        // gone. For example, "a:1-5;b:x" restores a→"1-5" and b→"x", and "a:b:c" gives key "a"
        // with value "b:c", because split stops after the first ":".
        if (!TextUtils.isEmpty(selectedConditions)) {
            String[] conditions = selectedConditions.split(";");
            for (String condition : conditions) {
                String[] keyValue = condition.split(":", 2);
                if (keyValue.length == 2) {
                    selectedValues.put(keyValue[0], keyValue[1]);
                }
            }
        }

        // Saved row indexes, such as "2,5" giving ["2","5"]; an empty preference gives an empty
        // list.
        String  indexs = AppSettings.getInstance().getPreferenceString(layerId
                + QueryFilterFragment.clickPointKey);
        if (!TextUtils.isEmpty(indexs)) {
            String[] items = indexs.split(",");
            List<String> list = Arrays.asList(items);
            selectedIndexes = new ArrayList<>(list);

        }
        else{
            selectedIndexes = new ArrayList<String>();
        }
    }

    public void setHostFragment(QueryFilterFragment queryFilterFragment) {
        this.hostFragment = queryFilterFragment;
    }

    /**
     * Edits only the saved preference; callers remove the same index from selectedIndexes
     * themselves. Every part equal to index is dropped and the rest are rejoined in order, so
     * "2,5,7" without "5" gives "2,7". An index that is not present rewrites the same string.
     */
    private void removeIndex(String index) {
        String indexSave = AppSettings.getInstance().getPreferenceString(layerId
                + QueryFilterFragment.clickPointKey);
        String[] indexArr = indexSave.split(",");
        String newIndex = "";
        for (String item : indexArr) {
            if (!item.equals(index)) {
                if (TextUtils.isEmpty(newIndex)) {
                    newIndex = item;
                } else {
                    newIndex = newIndex + ","+ item;
                }
            }
        }
        AppSettings.getInstance().setString(layerId
                + QueryFilterFragment.clickPointKey, newIndex);

    }

    /**
     * Shared by every number row the adapter builds. Both are cleared before each new editor, and
     * each watcher refills both from its own row's boxes before writing, so one row's stale bound
     * is never combined with another row's.
     */
    private String minValue = "";
    private String maxValue = "";

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void toggleNumberFill(FieldInfo f, boolean selected) {
        // conditionLayout 确保它始终有且只有一个子控件或没有子控件
        if (selected) {
            // When the condition area already has a child, that child is reused and only shown
            // again; a new editor is built only into an empty area.
            if (conditionLayout.getChildCount() > 0) {
                conditionLayout.setVisibility(View.VISIBLE);
            } else {
                final LinearLayout layout = (LinearLayout) View.inflate(activity,
                        R.layout.query_number_fill, null);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                final EditText minText = (EditText) layout.findViewById(R.id.query_num_fill_et1);
                final EditText maxText = (EditText) layout.findViewById(R.id.query_num_fill_et2);
                // minValue and maxValue are shared by all number rows, so they are reset before
                // each inflate. The watchers then read the other bound from this row's own box
                // before combining the two.
                minValue = "";
                maxValue = "";
                // The boxes are filled before the watchers are attached, so restoring an entry
                // does not trigger a rewrite of it.
                if (selectedValues.containsKey(f.fieldName)) {
                    String value = selectedValues.get(f.fieldName);
                    // "null" is the placeholder for a range with no bounds, so nothing is filled
                    // from it.
                    if (!value.equals("null")) {
                        // "3-7".split("-") gives ["3","7"]. "3-" gives ["3"] because trailing
                        // empty parts are dropped, so it takes the else branch: minValue "3" is
                        // shown in its box and maxValue stays blank.
                        if (value.split("-").length == 2) {
                            minText.setText(value.split("-")[0]);
                            minValue = value.split("-")[0];
                            maxText.setText(value.split("-")[1]);
                            maxValue = value.split("-")[1];
                        } else {
                            if (value.indexOf("-") == 0) {
                                minValue = "0";
                                maxValue = value.split("-")[0];
                            } else {
                                minValue = value.split("-")[0];
                                minText.setText(minValue);
                                maxValue = "";
                            }
                        }
                    }
                } else {
                    // A field opened for the first time gets the "null" placeholder, so it has a
                    // map entry before anything is typed. getConditions does not remove this
                    // placeholder, and saveConditions saves it.
                    selectedValues.put(f.fieldName, "null");
                }

                // The field name is kept as the layout tag so both watchers know which map key to
                // write.
                layout.setTag(f.fieldName);
                layout.setLayoutParams(lp);
                conditionLayout.addView(layout);
                conditionLayout.setVisibility(View.VISIBLE);

                // Each edit of the lower box re-reads the upper box and rewrites the entry. Both
                // empty gives "null"; otherwise the value is min + "-" + max, so "3" and "" give
                // "3-", and "" and "9" give "-9".
                minText.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        String tag = (String) layout.getTag();
                        minValue = s.toString();
                        maxValue = maxText.getText().toString();

                        if (TextUtils.isEmpty(minValue) && TextUtils.isEmpty(maxValue)) {
                            selectedValues.put(tag, "null");
                        } else {
                            selectedValues.put(tag, minValue + "-" + maxValue);
                        }

                    }
                });

                // Mirrors the lower-bound watcher but reads the lower box, so min "3" and max "9"
                // store "3-9".
                maxText.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // 获取当前的tag
                        String tag = (String) layout.getTag();
                        maxValue = s.toString();
                        minValue = minText.getText().toString();

                        if (TextUtils.isEmpty(minValue) && TextUtils.isEmpty(maxValue)) {
                            selectedValues.put(tag, "null");
                        } else {
                            selectedValues.put(tag, minValue + "-" + maxValue);
                        }
                    }
                });

            }
        } else {
            // Closing hides the area and removes its single child; if there is no child, only the
            // hide happens.
            conditionLayout.setVisibility(View.GONE);
            if (conditionLayout.getChildCount() > 0) {
                conditionLayout.removeViewAt(0);
            }
        }
    }

    /**
     * Builds a one-box editor whose text is copied unchanged into selectedValues under the field
     * name on every edit. Closing hides the area and removes its editor the same way the number
     * editor does.
     */
    private void toggleTextFill(FieldInfo f, boolean selected) {
        // conditionLayout 确保它始终有且只有一个子控件或没有子控件
        if (selected) {
            if (conditionLayout.getChildCount() > 0) {
                conditionLayout.setVisibility(View.VISIBLE);
            } else {
                final LinearLayout layout = (LinearLayout) View.inflate(activity,
                        R.layout.query_editview_fill, null);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                final EditText etView = (EditText) layout.findViewById(R.id.query_text_fill_et1);
                // provide the Key for TextWatcher
                etView.setTag(f.fieldName);
                layout.setLayoutParams(lp);
                conditionLayout.addView(layout);
                conditionLayout.setVisibility(View.VISIBLE);

                // Whatever string the map holds for the field is shown, including one restored by
                // loadConditions. The box is filled before the watcher is attached, so restoring
                // does not write the entry back.
                if (selectedValues.containsKey(f.fieldName)) {
                    String value = selectedValues.get(f.fieldName);
                    etView.setText(value);
                }

                etView.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        String value = s.toString();
                        // An emptied box stores "", which getConditions later removes and
                        // saveConditions skips.
                        selectedValues.put(etView.getTag() + "", s.toString());
                    }
                });

            }
        } else {
            conditionLayout.setVisibility(View.GONE);
            if (conditionLayout.getChildCount() > 0) {

                conditionLayout.removeViewAt(0);
            }
        }
    }
    /**
     * Writes each entry with a non-empty key and value as "key:value", joined by ";", under the
     * table id plus dateKey. {a=1-5, b=x} saves those two pairs in the map's unspecified iteration
     * order. The "null" placeholder is saved like any other value, and an empty map saves "".
     */
    private void saveConditions() {
        String conditions = "";
        for (String key : selectedValues.keySet()) {
            String value = selectedValues.get(key);
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                if (TextUtils.isEmpty(conditions)) {
                    conditions = key + ":" + value;
                } else {
                    // key:value;key1:value1
                    conditions = conditions + ";" + key + ":" + value;
                }
            }
        }
        AppSettings.getInstance().setString(layerId
                + QueryFilterFragment.dateKey, conditions);
    }

    /**
     * Builds a start/end pair of text views, each of which opens a picker panel when tapped. The
     * panel callbacks write the picked text into the tapped view. When the panel asks whether it
     * may close, the pair is stored as "start--end".
     */
    private void toggleDateFill(final FieldInfo f, boolean selected) {
        // conditionLayout 确保它始终有且只有一个子控件或没有子控件
        if (selected) {
            if (conditionLayout.getChildCount() > 0) {
                conditionLayout.setVisibility(View.VISIBLE);
            } else {
                final LinearLayout layout = (LinearLayout) View.inflate(activity,
                        R.layout.query_datatime_fill, null);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                final TextView tv1 = (TextView) layout.findViewById(R.id.query_datatime_fill_tv1);
                final TextView tv2 = (TextView) layout.findViewById(R.id.query_datatime_fill_tv2);
                layout.setTag(f.fieldName);
                layout.setLayoutParams(lp);
                conditionLayout.addView(layout);
                conditionLayout.setVisibility(View.VISIBLE);

                if (selectedValues.containsKey(f.fieldName)) {
                    // The stored text must have content on both sides of "--", because values[1]
                    // is read. canClose always writes both sides, for example storing "A--A" when
                    // only a start "A" is picked.
                    String[] values = selectedValues.get(f.fieldName).split("--");
                    tv1.setText(values[0]);
                    tv2.setText(values[1]);
                }

                // Taken from the field here so the tap handlers below can check it.
                final ValueFormat type = f.getValueFormat();
                // 1: 正在选择起始值，2: 正在选择结束值
                final int[] clicked = new int[]{0};
                PanelListener panelListener = new PanelListener() {
                    @Override
                    public boolean canClose(BackPressHandler backPressHandler, String text) {
                        // Stores the condition each time the panel asks whether it may close, and
                        // always answers false. With one side set, that side fills both: an end
                        // "B" alone stores "B--B". When both views are empty, the outer check
                        // skips every branch, so an earlier entry is left as it was.
                        if (!TextUtils.isEmpty(tv1.getText()) || !TextUtils.isEmpty(tv2.getText())) {
                            String start = tv1.getText().toString();
                            String end = tv2.getText().toString();
                            if (!TextUtils.isEmpty(start) && TextUtils.isEmpty(end)) {
                                selectedValues.put(f.fieldName, start + "--" + start);
                            } else if (TextUtils.isEmpty(start) && !TextUtils.isEmpty(end)) {
                                selectedValues.put(f.fieldName, end + "--" + end);
                            } else if (!TextUtils.isEmpty(start) && !TextUtils.isEmpty(end)) {
                                selectedValues.put(f.fieldName, start + "--" + end);
                            } else if (TextUtils.isEmpty(start) && TextUtils.isEmpty(end)) {
                                if (selectedValues.containsKey(f.fieldName)) {
                                    selectedValues.remove(f.fieldName);
                                }

                            }
                        }
                        return false;
                    }

                    @Override
                    public boolean validate(String text, String value) {
                        // Copies the picked text into whichever view was tapped last; the false
                        // result is returned for every pick.
                        if (clicked[0] == 1) {
                            tv1.setText(text);
                        } else if (clicked[0] == 2) {
                            tv2.setText(text);
                        }
                        return false;
                    }

                    @Override
                    public boolean onTextChanged(BackPressHandler backPressHandler, String from, String text) {
                        return false;
                    }

                    @Override
                    public void onSizeChanged(int x, int y) {

                    }

                    // Returns the constant 0; the callbacks kept below do nothing or return false.
                    public int getState() {
                        return 0;
                    }

                    @Override
                    public void next() {

                    }

                    @Override
                    public boolean canBack() {
                        return false;
                    }
                };

                // The format check repeats the formats that route to this method. A tap marks the
                // start view as the target, then opens the panel anchored to the tapped view with
                // its current text.
                tv1.setOnClickListener(new SafeClickListener() {
                    @Override
                    public void onClick_try(View view) throws Exception {
                        clicked[0] = 1;
                        if (type == ValueFormat.UniValueFormatDate
                                || type == ValueFormat.UniValueFormatTime
                                || type == ValueFormat.UniValueFormatDateAndTime) {
                            BackPressRegistry.showPanel((TextView) view,
                                    f, tv1.getText().toString(), panelListener, null);
                        }

                    }
                });

                // Same as the start view, but marks the end view as the target for validate.
                tv2.setOnClickListener(new SafeClickListener() {
                    @Override
                    public void onClick_try(View view) throws Exception {
                        clicked[0] = 2;
                        if (type == ValueFormat.UniValueFormatDate
                                || type == ValueFormat.UniValueFormatTime
                                || type == ValueFormat.UniValueFormatDateAndTime) {
                            BackPressRegistry.showPanel((TextView) view,
                                    f, tv2.getText().toString(), panelListener, null);
                        }
                    }
                });

            }
        } else {
            conditionLayout.setVisibility(View.GONE);
            if (conditionLayout.getChildCount() > 0) {
                conditionLayout.removeViewAt(0);
            }
        }
    }
    /**
     * Gets the field's dictionary options from QueryFragment.queryHistoryCache, or on a miss from
     * loadDistinctValues, and caches them. The grid adapter is cached under the same key in
     * QueryFragment.adapterCache and reused with new items. With a stored choice, more than five
     * options show a summary of the chosen items, and five or fewer show every option. Without a
     * stored choice, every option is shown only when the list has five or fewer entries.
     */
    private void toggleDictionaryFill(final FieldInfo f, boolean selected) {
        // conditionLayout 确保它始终有且只有一个子控件或没有子控件
        if (selected) {
            if (conditionLayout.getChildCount() > 0) {
                actionText.setText("清除");
                conditionLayout.setVisibility(View.VISIBLE);
            } else {
                final String tableName = f.tableName;
                // Both caches are keyed by the field's own tableName plus fieldName, while the row
                // click listener reads and clears the option cache with the table id instead.
                final TableInfo table = ConfigManager.getInstance().getTable(tableName);

                gridItems = null;
                ArrayList<String> items;
                if (QueryFragment.queryHistoryCache.get(tableName + f.fieldName) != null) {
                    items = QueryFragment.queryHistoryCache.get(tableName + f.fieldName);
                    gridItems = items;

                } else {
                    items = loadDistinctValues(f, table);
                    QueryFragment.queryHistoryCache.put(tableName + f.fieldName, items);
                    gridItems = items;
                }

                // With a stored choice, "0000-未填写" is left out of the count. Six codes plus it
                // count 6 and get the summary grid; five codes plus it count 5 and get the full
                // grid.
                if (selectedValues.containsKey(f.fieldName)) {
                    // 可选项多于5个时只显示已选项
                    if ((gridItems.contains("0000-未填写") && gridItems.size() - 1 > 5)
                            || (!gridItems.contains("0000-未填写") && gridItems.size() > 5)) {
                        // 存在选择的情况，加载网格
                        Dictionary ditionary = ConfigManager.getInstance().getDictionary(f);
                        // The stored value is the comma-joined code list written by the grid taps.
                        String values = selectedValues.get(f.fieldName);
                        ArrayList<String> selectedValuesGrid = new ArrayList<String>();
                        // When the stored text is empty, the rows from queryByField are scanned
                        // for the first whose raw value equals it. That row is added as raw value
                        // + "-" + display text.
                        if (TextUtils.isEmpty(values)) {
                            QueryResult rs = table.queryByField(f.fieldName, "");
                            for (int i = 0, len = rs.getCount(); i < len; i++) {
                                DataRow row = rs.getRow(i);
                                String rawText = row.getValue(f.fieldName);
                                if (values.equals(rawText)) {
                                    String valuetext = row.getDisplayValue(f.fieldName);
                                    selectedValuesGrid.add(rawText
                                            + "-" + valuetext);
                                    break;
                                }
                            }
                        } else {
                            // Otherwise each code becomes "code-name" through the field's
                            // dictionary, with "0000" shown as "0000-未填写". "12,0000" gives "12-"
                            // plus the dictionary name of 12, then "0000-未填写". Each saved code
                            // other than "0000" is looked up without a null check, so it has to
                            // exist in the dictionary.
                            String[] codes = values.split(",");

                            for (String code : codes) {
                                if (code.equals("0000")) {
                                    selectedValuesGrid.add("0000-未填写");
                                } else {
                                    DictionaryItem savedItem = ditionary
                                            .getItem(code);
                                    selectedValuesGrid.add(code
                                            + "-" + savedItem.name);
                                }
                            }
                        }

                        // ExpandedGridView is created in code with three columns and tighter
                        // spacing than the full grid.
                        final GridView gridView = new ExpandedGridView(
                                activity);
                        SelectedItemsAdapter adapter;
                        // An adapter cached for this key is reused and given the selected items;
                        // otherwise a new one is created and cached.
                        if (QueryFragment.adapterCache.containsKey(tableName + f.fieldName)) {
                            adapter = (SelectedItemsAdapter) QueryFragment.adapterCache.get(tableName + f.fieldName);
                            adapter.setItems(selectedValuesGrid);
                        } else {
                            adapter = new SelectedItemsAdapter(activity, selectedValuesGrid);
                            QueryFragment.adapterCache.put(tableName + f.fieldName, adapter);
                        }

                        gridView.setVerticalSpacing(8);
                        gridView.setHorizontalSpacing(8);
                        gridView.setNumColumns(3);
                        gridView.setAdapter(adapter);
                        conditionLayout.addView(gridView);
                        actionText.setText("清除");
                        conditionLayout.setVisibility(View.VISIBLE);
                        // Any tap on the summary opens DictionarySelectFragment in place of the
                        // query content, with the field's index in fields, the extra argument 1
                        // and the cached option list. It then sets queryMode to 5 and reports
                        // status 5 with the field alias.
                        gridView.setOnItemClickListener(new ItemClickListener() {
                            @Override
                            public void onItemClick_try(AdapterView<?> arg0, View arg1,
                                          int position, long arg3) {
                                int i = fields.indexOf(f);
                                ArrayList<String> items = QueryFragment.queryHistoryCache
                                        .get(tableName + f.fieldName);

                                DictionarySelectFragment fragment = new DictionarySelectFragment(
                                        activity, f, i,
                                        1, items);
                                FragmentTransaction transaction = hostFragment.getActivity()
                                        .getSupportFragmentManager()
                                        .beginTransaction();
                                transaction.replace(R.id.query_fragment_content_fl,
                                        fragment);
                                // The transaction commits even after the activity has saved its
                                // state; any fragment change made then is lost if the activity is
                                // restored.
                                transaction.commitAllowingStateLoss();
                                QueryFragment.queryMode = 5;

                                QueryFragment.stateListener.onStatus(5,f.aliasName);
                            }
                        });

                    } else {
                        // 全部显示
                        // 检查并确保列表中包含"0000-未填写"
                        if (!gridItems.contains("0000-未填写")) {
                            // gridItems is the cached list itself, so "0000-未填写" is added to the
                            // cache too. Because of that, the click handler's cache lookup by
                            // position matches the cell that was tapped.
                            gridItems.add("0000-未填写");
                        }

                        final GridView gridView = new ExpandedGridView(
                                activity);
                        DictionaryItemAdapter adapter = null;
                        // A cached adapter for this key is reused with the full option list;
                        // otherwise a new one is created and cached.
                        if (QueryFragment.adapterCache.containsKey(tableName + f.fieldName)) {
                            adapter = (DictionaryItemAdapter) QueryFragment.adapterCache.get(tableName + f.fieldName);
                            adapter.setItems(gridItems, f);
                        } else {
                            adapter = new DictionaryItemAdapter(activity, gridItems, f);

                            QueryFragment.adapterCache.put(tableName + f.fieldName, adapter);
                        }

                        gridView.setVerticalSpacing(4);
                        gridView.setHorizontalSpacing(4);
                        gridView.setNumColumns(3);
                        gridView.setAdapter(adapter);

                        gridView.setOnItemClickListener(new ItemClickListener() {
                            @Override
                            public void onItemClick_try(AdapterView<?> arg0, View arg1,
                                          int position, long arg3) {
                                // The cached list is the one the grid shows, so position picks the
                                // tapped option. The code is the text before the first "-": "12-X"
                                // gives "12".
                                gridItems = QueryFragment.queryHistoryCache.get(tableName + f.fieldName);

                                String clickItem = gridItems
                                        .get(position);
                                String[] subs = clickItem.split("-");
                                clickItem = subs[0];

                                String existValues = selectedValues
                                        .get(f.fieldName);
                                String newValues = "";
                                boolean shouldRemove = false;
                                // Toggles the code in the comma list. With "3,12" stored, tapping
                                // 12 leaves "3" and tapping 5 gives "3,12,5". Removing the last
                                // code deletes the map entry.
                                boolean hasSomethingSelected = !TextUtils.isEmpty(existValues);
                                if (hasSomethingSelected) {
                                    String[] values = existValues
                                            .split(",");
                                    if (values.length > 0) {
                                        // 分割存在的值
                                        for (String value : values) {
                                            if (clickItem.equals(value)){
                                                // need to be deleted
                                                shouldRemove = true;
                                            } else {
                                                if (TextUtils
                                                        .isEmpty(newValues)) {
                                                    newValues = value;
                                                } else {
                                                    newValues = newValues + ","
                                                            + value;
                                                }
                                            }
                                        }
                                    }
                                }

                                if (shouldRemove) {
                                    if (TextUtils
                                            .isEmpty(newValues)) {
                                        selectedValues
                                                .remove(f.fieldName);
                                    } else {
                                        selectedValues.put(
                                                f.fieldName,
                                                newValues);
                                    }

                                } else if (hasSomethingSelected) {
                                        selectedValues.put(
                                                f.fieldName, existValues
                                                        + "," + clickItem);
                                } else {
                                    selectedValues.put(f.fieldName, clickItem);
                                }
                                // Saves every non-empty entry immediately under the field's
                                // tableName plus dateKey, using the same format as saveConditions.
                                String conditions = "";
                                for (String key : selectedValues.keySet()) {
                                    String value = selectedValues.get(key);
                                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                                        if (TextUtils.isEmpty(conditions)) {
                                            conditions = key + ":" + value;
                                        } else {
                                            // key:value;key1:value1
                                            conditions = conditions + ";" + key + ":" + value;
                                        }
                                    }
                                }
                                AppSettings.getInstance().setString(tableName
                                        + QueryFilterFragment.dateKey, conditions);

                                 // Refreshes the cached adapter so the grid cells redraw their
                                 // selected state.
                                 QueryFragment.adapterCache.get(tableName
                                        + f.fieldName).notifyDataSetChanged();
                            }
                        });
                        conditionLayout.addView(gridView);
                        actionText.setText("清除");
                        conditionLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    // No stored choice: the full grid is built only for five or fewer entries,
                    // counting "0000-未填写" if it is already in the list. With more entries, nothing
                    // is added to the condition area.
                    if (gridItems.size() <= 5) {
                        // 检查并确保列表中包含"0000-未填写"
                        if (!gridItems.contains("0000-未填写")) {
                            gridItems.add("0000-未填写");
                        }


                        final GridView gridView = new ExpandedGridView(
                                activity);
                        DictionaryItemAdapter adapter = null;
                        if (QueryFragment.adapterCache.containsKey(
                                tableName + f.fieldName)) {
                            adapter = (DictionaryItemAdapter) QueryFragment.adapterCache.get(
                                    tableName + f.fieldName);
                            adapter.setItems(gridItems, f);
                        } else {
                            adapter = new DictionaryItemAdapter(activity,
                                    gridItems, f);
                            QueryFragment.adapterCache.put(
                                    tableName + f.fieldName, adapter);
                        }

                        gridView.setVerticalSpacing(4);
                        gridView.setHorizontalSpacing(4);
                        gridView.setNumColumns(3);
                        gridView.setAdapter(adapter);

                        gridView.setOnItemClickListener(new ItemClickListener() {
                            @Override
                            public void onItemClick_try(AdapterView<?> arg0, View arg1,
                                          int position, long arg3) {
                                // 从缓存中提取
                                ArrayList<String> items = QueryFragment.queryHistoryCache.get(tableName + f.fieldName);
                                gridItems = items;
                                // Same position-to-code step as the other full grid: "12-X" gives
                                // "12".
                                String clickItem = gridItems.get(position);
                                String[] subs = clickItem.split("-");
                                clickItem = subs[0];
                                String existValues = selectedValues.get(f.fieldName);

                                // When codes are already stored, the tap toggles them as in the
                                // other full grid and saves all conditions under tableName plus
                                // dateKey before returning.
                                if (existValues != null && !TextUtils.isEmpty(existValues)) {
                                    String newValues = "";
                                    boolean shouldRemove = false;
                                    String[] values = existValues.split(",");
                                    if (values.length > 0) {
                                        // 分割存在的值
                                        for (String value : values) {

                                            if (clickItem.equals(value)
                                                  ) {
                                                // need to be deleted
                                                shouldRemove = true;
                                            } else {
                                                if (TextUtils
                                                        .isEmpty(newValues)) {
                                                    newValues = value;
                                                } else {
                                                    newValues = newValues + ","
                                                            + value;
                                                }
                                            }
                                        }
                                    }

                                    if (shouldRemove) {
                                        if (TextUtils
                                                .isEmpty(newValues)) {
                                            selectedValues
                                                    .remove(f.fieldName);
                                        } else {
                                            selectedValues.put(f.fieldName,
                                                    newValues);
                                        }

                                    } else {
                                            selectedValues.put(f.fieldName,
                                                    existValues + "," + clickItem);
                                    }

                                    String conditions = "";
                                    for (String key : selectedValues.keySet()) {
                                        String value = selectedValues.get(key);
                                        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                                            if (TextUtils.isEmpty(conditions)) {
                                                conditions = key + ":" + value;
                                            } else {
                                                // key:value;key1:value1
                                                conditions = conditions + ";" + key + ":" + value;
                                            }
                                        }
                                    }
                                    AppSettings.getInstance().setString(tableName
                                            + QueryFilterFragment.dateKey, conditions);


                                    QueryFragment.adapterCache.get(
                                            tableName + f.fieldName).notifyDataSetChanged();
                                    return;
                                }
                                // First pick for the field is stored as a single code and the grid
                                // is refreshed. The preference is not written at this point; a
                                // later saveConditions call or grid toggle saves it.
                                selectedValues.put(f.fieldName, clickItem);
                                QueryFragment.adapterCache.get(
                                        tableName + f.fieldName).notifyDataSetChanged();
                            }
                        });
                        conditionLayout.addView(gridView);
                        actionText.setText("清除");
                        conditionLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            // Closing resets the label to "选择", hides the area and removes its one child.
            actionText.setText("选择");

            conditionLayout.setVisibility(View.GONE);
            if (conditionLayout.getChildCount() > 0) {
                conditionLayout.removeViewAt(0);
            }
        }
    }

    // 检查字典值获取对应所有的不同的值
    private ArrayList<String> loadDistinctValues(FieldInfo f, TableInfo table) {

        // 查询该字段的所有不同取值
        String fieldName = f.fieldName;
        // Lists each distinct raw value of the field in the table named by the table id. The field
        // name is placed into the SQL as is, and the table name is wrapped in brackets.
        String sql = "SELECT DISTINCT " + fieldName + " FROM [" + layerId + "]";
        QueryResult rs = table.getDataSource().query(sql);
        ArrayList<String> items = new ArrayList<>();
        Dictionary ditionary = null;
        // The dictionary is fetched only when rows come back. An empty result returns an empty
        // list, which the row click listener treats as having no options.
        if (rs.getCount() > 0) {
             ditionary = ConfigManager.getInstance().getDictionary(f);
            for (int i = 0, count = rs.getCount(); i < count; i++) {
                DataRow row = rs.getRow(i);
                String value = row.getValue(fieldName);

                // 如果包含逗号，表示为多选，分别单独加入items集合
                 if (value.contains(",")) {
                    String[] valArr = value.split(",");
                    for (String valueItem: valArr){
                        DictionaryItem item = ditionary.getItem(valueItem);
                        if (item != null) {
                            String itemName = item.name;
                            if (!TextUtils.isEmpty(valueItem) && !TextUtils.isEmpty(itemName)
                                    && !items.contains(valueItem + "-" + itemName)) {
                                items.add(valueItem + "-" + itemName);
                            }
                        }
                    }


                } else {
                    // A single value is kept only as "code-name", and only when both parts are
                    // non-empty and the string is not already in the list. Options keep the order
                    // of the rows they were first found in.
                    DictionaryItem item = ditionary.getItem(value);
                    // 在字典中找不到的值不显示
                    if (item != null) {
                        String itemName = item.name;
                        if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(itemName)
                                && !items.contains(value + "-" + itemName)) {
                            items.add(value + "-" + itemName);
                        }
                    }

                }

            }
        }


        return items;
    }

    /**
     * Handles a tap on a whole row. The row tag is the field's index in fields. The index is
     * recorded in memory and added to the saved list, then the field's format decides whether the
     * tap opens or closes the editor, based on whether the label reads "清除".
     */
    SafeClickListener itemClickListener = new SafeClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            if (v.getId() == R.id.query_fields_item) {
                int index = (int) v.getTag();
                // An index already recorded is not added again, so the saved list holds each index
                // once: "2" followed by a tap on 5 gives "2,5".
                if (!selectedIndexes.contains(index + "")) {
                    selectedIndexes.add(index + "");
                    // 保存字段索引
                    String selectedIndex = AppSettings.getInstance().getPreferenceString(layerId
                            + QueryFilterFragment.clickPointKey);
                    if (!TextUtils.isEmpty(selectedIndex)) {
                        AppSettings.getInstance().setString(layerId
                                + QueryFilterFragment.clickPointKey, selectedIndex + "," + index);
                    } else {
                        AppSettings.getInstance().setString(layerId
                                + QueryFilterFragment.clickPointKey, index +"");
                    }
                }
                // 检查该字段并加入搜索条件中
                actionText = (TextView) v.findViewById(R.id.tool_query_lv_tv);
                // Both shared row fields now point at the tapped row; otherwise the toggles would
                // build into the last row getView created.
                conditionLayout = (LinearLayout) v.findViewById(R.id.query_condition);
                FieldInfo f = fields.get(index);
                ValueFormat type = f.getValueFormat();

                // A field without a format only saves the current conditions, and its index stays
                // recorded.
                if (type == null) {
                    saveConditions();
                    return;
                }
                switch (type) {
                    case UniValueFormatInt:
                    case UniValueFormatDouble:
                        // "清除" means the editor is open, so this tap takes the index out of both
                        // lists, removes the stored value and closes the editor. Otherwise the tap
                        // opens the editor and saves the conditions.
                        if (actionText.getText().toString().equals("清除")) {
                            conditionLayout.setVisibility(View.GONE);
                            actionText.setText("输入");
                            removeIndex(index + "");
                            selectedIndexes.remove(index + "");
                            selectedValues.remove(f.fieldName);
                            toggleNumberFill(f, false);
                        } else {
                            toggleNumberFill(f, true);
                            actionText.setText("清除");
                            saveConditions();
                        }
                        break;
                    case UniValueFormatLevelDictionary:
                    case UniValueFormatNoLevelDictionary:
                    case UniValueFormatLayoutDictionary:
                        if (actionText.getText().toString().equals("清除")) {
                            conditionLayout.setVisibility(View.GONE);
                            actionText.setText("选择");
                            removeIndex(index + "");
                            selectedIndexes.remove(index + "");
                            selectedValues.remove(f.fieldName);
                            // 清除按钮时需要清除对应的历史记录
                            QueryFragment.queryHistoryCache.remove(layerId + f.fieldName);
                            // Resets the saved dictionary choice for this field to an empty
                            // string.
                            String dicValue = "";
                            AppSettings.getInstance().setString(layerId
                                    + QueryFilterFragment.dictionarySelectedKey + f.fieldName, dicValue);
                            toggleDictionaryFill(f, false);
                            // Saves the remaining conditions again. Unlike saveConditions, this
                            // loop keeps entries with empty values: {a=1-5, b=} saves the pairs
                            // "a:1-5" and "b:", and an empty map saves "".
                            if (!(selectedValues.size() == 0)) {
                                // 每保存一次参数都要进行整理，然后保存
                                String selectedConditions = "";
                                for (String key : selectedValues.keySet()) {
                                    String value = selectedValues.get(key);
                                    if (TextUtils.isEmpty(selectedConditions)) {
                                        selectedConditions = key + ":" + value;
                                    } else {
                                        selectedConditions = selectedConditions + ";" + key + ":" + value;
                                    }

                                }
                                AppSettings.getInstance().setString(layerId
                                        + QueryFilterFragment.dateKey, selectedConditions);
                            } else {
                                AppSettings.getInstance().setString(layerId
                                        + QueryFilterFragment.dateKey, "");
                            }

                        } else {
                            // Options come from the cache keyed by the table id plus field name,
                            // or are loaded and cached under that key.
                            TableInfo table = ConfigManager.getInstance().getTable(layerId);
                            ArrayList<String> items;
                            if (QueryFragment.queryHistoryCache.get(layerId + f.fieldName) != null) {
                                items = QueryFragment.queryHistoryCache
                                        .get(layerId + f.fieldName);
                            } else {
                                items = loadDistinctValues(f, table);
                                QueryFragment.queryHistoryCache.put(layerId + f.fieldName, items);
                            }
                            // With no options at all, the most recently recorded index is taken
                            // back out of both the saved string and the list, and then a message
                            // is shown.
                            if (items.size() == 0) {
                                // 没有可选项时移除刚记录的字段索引
                                String value = selectedIndexes.get(selectedIndexes.size() - 1);
                                removeIndex(value);

                                selectedIndexes.remove(selectedIndexes.size() - 1);
                                DialogHelper.getInstance();
                                DialogHelper.showMessage(
                                        activity,
                                        "该数据中没有使用该字段字典项的数据");
                            } else if (items.size() > 5) {
                                // More than five options open DictionarySelectFragment in place of
                                // the query content, with the field's index and the option list.
                                // queryMode is set to 5 and status 5 is reported with the alias.
                                DictionarySelectFragment fragment = new DictionarySelectFragment(
                                        activity, f,
                                        index, items);
                                FragmentTransaction transaction = hostFragment.getActivity()
                                        .getSupportFragmentManager()
                                        .beginTransaction();
                                transaction.replace(R.id.query_fragment_content_fl,
                                        fragment);
                                transaction.commitAllowingStateLoss();
                                QueryFragment.queryMode = 5;
                                QueryFragment.stateListener.onStatus(5,f.aliasName);
                            } else {
                                if (items.size() > 0 && items.size() <= 5) {
                                    // One to five options open the inline grid, and the conditions
                                    // are then saved.
                                    toggleDictionaryFill(f, true);
                                }
                                saveConditions();
                            }
                        }
                        break;
                    case UniValueFormatText:
                        if (actionText.getText().toString().equals("清除")) {
                            conditionLayout.setVisibility(View.GONE);
                            actionText.setText("输入");
                            removeIndex(index + "");
                            selectedIndexes.remove(index + "");
                            selectedValues.remove(f.fieldName);
                            toggleTextFill(f, false);
                        } else {
                            toggleTextFill(f, true);
                            actionText.setText("清除");
                            saveConditions();
                        }
                        break;
                    case UniValueFormatDate:
                    case UniValueFormatTime:
                    case UniValueFormatDateAndTime:
                        if (actionText.getText().toString().equals("清除")) {
                            conditionLayout.setVisibility(View.GONE);
                            actionText.setText("输入");
                            removeIndex(index + "");
                            selectedIndexes.remove(index + "");
                            selectedValues.remove(f.fieldName);
                            toggleDateFill(f, false);
                        } else {
                            toggleDateFill(f, true);
                            actionText.setText("清除");
                            saveConditions();
                        }
                        break;
                    default:
                        // Unlisted formats only save the current conditions.
                        saveConditions();
                }
            }
        }
    };
    /**
     * Removes, in place, every entry whose value is empty, "-" or "--", and returns the shared
     * static map itself, so changes by the caller and by the adapter affect the same object. The
     * "null" placeholder of an untouched number row is kept.
     */
    public HashMap<String, String> getConditions() {
        // The iterator's remove is used so entries can be dropped while walking the key set
        // without a ConcurrentModificationException.
        Iterator<String> iterator = selectedValues.keySet().iterator();
        while (iterator.hasNext()){
            String key = iterator.next();
            String value = selectedValues.get(key);
            // Each value must be non-null, because equals is called on it before the empty check.
            if (value.equals("") || value.equals("-")
                    || value.equals("--") || TextUtils.isEmpty(value)) {
                iterator.remove();
            }
        }
        return selectedValues;
    }

}
