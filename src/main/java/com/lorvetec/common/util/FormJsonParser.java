/*
 * Turns form JSON text into a FormDefinition. parse reads the header values and the options and
 * templates maps. It then adds one page per tab, or a single page holding every widget. parseCells
 * builds each widget through parseCell and only afterwards links cells to their parent cells by
 * data key, so a parent may come after its child in the list. A JSON error, an
 * IllegalArgumentException or a missing form_id is reported through the listener and yields null
 * instead of a partial form.
 */
package com.lorvetec.common.util;

import android.graphics.Color;
import android.text.TextUtils;

import com.lorvetec.common.form.cell.CellLabel;
import com.lorvetec.common.form.cell.FieldGroup;
import com.lorvetec.common.form.cell.FieldPair;
import com.lorvetec.common.form.cell.FormCell;
import com.lorvetec.common.form.cell.FormDefinition;
import com.lorvetec.common.form.cell.FormTab;
import com.lorvetec.common.form.cell.SingleSelectCell;
import com.lorvetec.common.form.rule.RangeRule;
import com.lorvetec.common.model.FormLoadListener;
import com.lorvetec.common.model.ItemRegistry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Reads a form definition from the JSON that FormDefinition.toJson and FormCell.toJson write:
 * form_id, form_name, version, form_type, save_type, take_photo, yn_infor and views (the widgets of
 * one page, or tabs of tab_id, tab_name and widgets), with the history values of text cells under
 * "options" and the templates of long text cells under "templates".
 */
public class FormJsonParser {

    /**
     * The array index is the type code: "text" is 0, "double" 3, "line" 12 and "adjunct" 18.
     * Inserting or reordering names would change the code of every later name.
     */
    private static final String[] TYPE_NAMES = {"text", "ltext", "int", "double", "switch",
            "single_selection", "multi_choice", "gps", "date", "time", "date_time", "date_range",
            "line", "label", "photo", "group", "", "custom_view", "adjunct"};

    /**
     * The type code of a widget's type name; an unknown name is a text cell (0).
     */
    public static int parseViewType(String name) {
        // The comparison trims the name and ignores case, so " Double " gives 3.
        if (!TextUtils.isEmpty(name)) {
            for (int i = 0; i < TYPE_NAMES.length; i++) {
                if (TYPE_NAMES[i].equalsIgnoreCase(name.trim())) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Errors go to the ItemRegistry instance as the listener.
     */
    public static FormDefinition parseForm(String json) {
        return parse(json, ItemRegistry.getInstance());
    }

    /**
     * @return the form, or null with the reason added to errors
     */
    public static FormDefinition parse(String json, FormLoadListener errors) {
        try {
            JSONObject jo = new JSONObject(json);
            String formId = jo.optString("form_id", "");
            // form_id is checked before anything else is read. Without it nothing is built and the
            // reason is recorded under "form_id".
            if (TextUtils.isEmpty(formId)) {
                errors.addPending("form_id", 0, "表单解析失败：缺少 form_id。");
                return null;
            }
            // Any form_type other than "multi_page", including a missing one, gives FT_SINGLE.
            // Likewise any save_type other than "submit_save" gives ST_REAL.
            int formType = "multi_page".equals(jo.optString("form_type")) ? FormDefinition.FT_MULTI : FormDefinition.FT_SINGLE;
            int saveType = "submit_save".equals(jo.optString("save_type")) ? FormDefinition.ST_SUBMIT : FormDefinition.ST_REAL;
            // version defaults to 4 and form_name defaults to the form_id.
            FormDefinition form = new FormDefinition(jo.optInt("version", 4), formId,
                    jo.optString("form_name", formId), formType, saveType);
            form.setTakePhoto(jo.optBoolean("take_photo", false));
            // setYnInfo runs only when the key is present, so otherwise the form keeps whatever
            // the constructor gave it.
            if (jo.has("yn_infor")) {
                form.setYnInfo(jo.optString("yn_infor"));
            }
            // Both maps throw JSONException when a value is not of the expected shape, and the
            // catch below turns that into a failed parse.
            form.setOptionsMap(parseOptions(jo.optJSONObject("options")));
            form.setFieldsByName(parseTemplates(jo.optJSONObject("templates")));

            JSONArray views = jo.optJSONArray("views");
            if (views == null) {
                views = new JSONArray();
            }
            // The layout is decided by the first entry alone: if it has "widgets", every entry is
            // read as a tab. A missing or empty views array gives one page with no cells.
            JSONObject first = views.optJSONObject(0);
            if (first != null && first.has("widgets")) {
                for (int i = 0; i < views.length(); i++) {
                    JSONObject tab = views.getJSONObject(i);
                    form.addPage(new FormTab(tab.optString("tab_name", ""), tab.optString("tab_id", ""),
                            tab.optString("tab_code", ""), parseCells(tab.optJSONArray("widgets"))));
                }
            } else {
                // The single page takes the form name and form_id as its tab name and id, with an
                // empty tab code.
                form.addPage(new FormTab(form.getFormName(), formId, "", parseCells(views)));
            }
            return form;
        } catch (JSONException | IllegalArgumentException e) {
            errors.addPending("json", 0, "表单解析失败：" + e.getMessage());
            return null;
        }
    }

    /**
     * Each key maps to its array's entries as strings. A value that is not an array throws
     * JSONException and fails the whole parse.
     */
    private static HashMap<String, List<String>> parseOptions(JSONObject jo) throws JSONException {
        HashMap<String, List<String>> map = new HashMap<>();
        if (jo == null) {
            return map;
        }
        Iterator<String> keys = jo.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONArray array = jo.getJSONArray(key);
            List<String> values = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                values.add(array.getString(i));
            }
            map.put(key, values);
        }
        return map;
    }

    private static HashMap<String, FieldGroup> parseTemplates(JSONObject jo) throws JSONException {
        HashMap<String, FieldGroup> map = new HashMap<>();
        if (jo == null) {
            return map;
        }
        Iterator<String> keys = jo.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONArray array = jo.getJSONArray(key);
            List<FieldPair> pairs = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject pair = array.getJSONObject(i);
                pairs.add(new FieldPair(pair.optString("key"), pair.optString("value")));
            }
            // The map key is upper-cased so lookups can ignore case, while the FieldGroup keeps
            // the key as written. Two keys differing only in case leave the later one in the map.
            map.put(key.toUpperCase(), new FieldGroup(key, pairs));
        }
        return map;
    }

    /**
     * Trimmed and case-insensitive: "Y" gives 1, " r " gives 2, "n" gives 3, and anything else,
     * including an empty code, gives 0.
     */
    private static int parseState(String code) {
        switch (code == null ? "" : code.trim().toLowerCase()) {
            case "y":
                return 1;
            case "r":
                return 2;
            case "n":
                return 3;
            default:
                return 0;
        }
    }

    private static List<FormCell> parseCells(JSONArray widgets) throws JSONException {
        List<FormCell> cells = new ArrayList<>();
        if (widgets == null) {
            return cells;
        }
        // Keys are stored lower-cased to match parent_field without regard to case. When two cells
        // share a data key, the later one wins.
        HashMap<String, FormCell> byKey = new HashMap<>();
        for (int i = 0; i < widgets.length(); i++) {
            FormCell cell = parseCell(widgets.getJSONObject(i));
            cells.add(cell);
            if (!TextUtils.isEmpty(cell.getDataKey())) {
                byKey.put(cell.getDataKey().toLowerCase(), cell);
            }
        }
        // A cell that names a parent field is linked to that field's cell, whose value filters
        // its dictionary.
        for (FormCell cell : cells) {
            String parent = cell.getParentField();
            FormCell parentCell = TextUtils.isEmpty(parent) ? null : byKey.get(parent.toLowerCase());
            if (parentCell != null) {
                cell.setLinkedCell(parentCell);
            }
        }
        return cells;
    }

    private static FormCell parseCell(JSONObject jo) throws JSONException {
        int type = parseViewType(jo.optString("type"));
        // The raw data_key goes through setKeyWithFlag. The key name it produces becomes the data
        // key, with a null name giving "".
        String rawKey = jo.optString("data_key", "");
        // style defaults to 1, and content starts as "" until a "content" value sets it below.
        FormCell cell = new FormCell(type, jo.optInt("style", 1), jo.optString("title", ""),
                jo.optString("hint", ""), parseState(jo.optString("state")), "");
        cell.setKeyWithFlag(rawKey);
        cell.setDataKey(cell.getKeyName() == null ? "" : cell.getKeyName());
        // An untitled cell shows its data key as its title.
        if (TextUtils.isEmpty(cell.getTitle())) {
            cell.setTitle(cell.getDataKey());
        }
        cell.setErrorHandling(jo.optString("error_handling", ""));
        cell.setMaxLen(jo.optInt("max_len", 0));
        cell.setHeight(jo.optInt("height", 0));
        cell.setShowTitle(jo.optBoolean("is_show_title", true));
        cell.setDecimalDigits(jo.optInt("decimal_digits", 0));
        cell.setUnit(jo.optString("unit", ""));
        // Only "on", in any case, switches the cell on initially. A missing init_value leaves it
        // off.
        cell.setInitOn("on".equalsIgnoreCase(jo.optString("init_value")));
        cell.setOnValue(jo.optString("on_value", ""));
        cell.setOffValue(jo.optString("off_value", ""));
        cell.setDictionaryKey(jo.optString("dictionary_key", ""));
        cell.setParentField(jo.optString("parent_field", ""));
        cell.setShowFormat(jo.optString("show_format", ""));
        cell.setSaveFormat(jo.optString("save_format", ""));
        cell.setDataKey2(jo.optString("data_key2", ""));
        cell.setDataKey3(jo.optString("data_key3", ""));
        cell.setSrid(jo.optString("srid", ""));
        cell.setViewId(jo.optString("view_id", ""));
        cell.setHelpText(jo.optString("source", ""));
        // Only the exact text "是" marks an extend field. Any other value, or none, gives false.
        cell.setExtendField("是".equals(jo.optString("is_extend_field")));
        // 未给出 max_count 时取附件选择的默认上限 9（AdjunctView 把 0 读作未给出）
        cell.setCount(jo.optInt("max_count", 9));
        if (jo.has("content")) {
            cell.setContent(jo.optString("content"));
        }
        if (jo.has("bg_color")) {
            // An unreadable colour throws IllegalArgumentException, which fails the whole form,
            // not just this cell.
            cell.setBgColor(Color.parseColor(jo.getString("bg_color")));
        }
        JSONObject label = jo.optJSONObject("label");
        if (label != null) {
            CellLabel cellLabel = new CellLabel();
            cellLabel.setContent(label.optString("content"));
            if (label.has("color")) {
                cellLabel.setColor(label.optString("color"));
            }
            cell.setLabel(cellLabel);
        }
        // Only a non-null rule is attached, so a cell without a usable range gets none.
        RangeRule range = RangeRule.parse(jo.optString("range", ""));
        if (range != null) {
            String handling = cell.getErrorHandling();
            // An error_handling of digits only becomes the rule's level: "2" gives level 2, while
            // "warn" leaves the level as RangeRule.parse set it.
            if (!TextUtils.isEmpty(handling) && TextUtils.isDigitsOnly(handling)) {
                range.setLevel(Integer.parseInt(handling));
            }
            cell.setRange(range);
        }
        // Group entries become SingleSelectCell children built from their own title, data_key and
        // dictionary_key. These children are not in byKey, so parseCells never links them.
        JSONArray group = jo.optJSONArray("group");
        if (group != null) {
            List<SingleSelectCell> groupCells = new ArrayList<>();
            for (int i = 0; i < group.length(); i++) {
                JSONObject item = group.getJSONObject(i);
                SingleSelectCell child = new SingleSelectCell(item.optString("title"),
                        item.optString("data_key"), item.optString("dictionary_key", ""));
                child.setParentField(item.optString("parent_field", ""));
                child.setHelpText(jo.optString("source", ""));
                groupCells.add(child);
            }
            cell.setGroupCells(groupCells);
        }
        return cell;
    }
}
