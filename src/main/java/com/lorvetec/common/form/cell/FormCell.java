/*
 * Describes one form field: a numeric type code, display settings, the data keys its values are
 * stored under, and settings that only certain types use. toJson turns a cell into a JSON object:
 * getTypeName maps the code to a type name, common keys follow, then a switch on type adds the
 * keys that type uses, and most optional keys are left out while unset. Cells can be linked in
 * pairs, with setLinkedCell keeping the reverse parentCell reference, and group cells carry a list
 * of single-selection sub-cells written out by groupToJson. setKeyWithFlag splits an extra flag
 * off a key string and may turn on multi-line display.
 */
package com.lorvetec.common.form.cell;

import android.text.TextUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lorvetec.common.form.rule.RangeRule;

public class FormCell {

    /**
     * Type codes stored in type; 16 has no constant, and any code without a case in getTypeName,
     * such as 0 or 16, is written to JSON as "text".
     */
    public static final int TYPE_LONG_TEXT = 1;
    public static final int TYPE_INT = 2;
    public static final int TYPE_DOUBLE = 3;
    public static final int TYPE_SWITCH = 4;
    public static final int TYPE_SINGLE_SELECTION = 5;
    public static final int TYPE_MULTI_CHOICE = 6;
    public static final int TYPE_GPS = 7;
    public static final int TYPE_DATE = 8;
    public static final int TYPE_TIME = 9;
    public static final int TYPE_DATE_TIME = 10;
    public static final int TYPE_DATE_RANGE = 11;
    public static final int TYPE_LINE = 12;
    public static final int TYPE_LABEL = 13;
    public static final int TYPE_PHOTO = 14;
    public static final int TYPE_GROUP = 15;
    public static final int TYPE_CUSTOM_VIEW = 17;

    // 结构属性
    private int type;
    /**
     * Layout style; the three-argument constructor sets it to 1, and toJson writes it, as a
     * string, only when it differs from 1.
     */
    private int style;
    private String title;
    private String subtitle;
    /**
     * Written to JSON only when non-empty; the three-argument constructor leaves it as an empty
     * string.
     */
    private String hint;
    /**
     * 0 means no state and is left out of JSON; see stateCode for how other values are written,
     * and isStateOne, isStateTwo and isStateThree for tests of the values 1 to 3.
     */
    private int state;

    // 功能属性
    private String dataKey;
    /**
     * Second and third storage keys; toJson writes them only for date-range (dataKey2) and GPS
     * (both) cells, and FormTab indexes a cell under each of them as well as under dataKey.
     */
    private String dataKey2;
    private String dataKey3;
    private String srid;
    private String helpText;            // 帮助文本
    /**
     * Set by setKeyWithFlag to the key with any trailing flag removed.
     */
    private String keyName;

    // 设定属性
    private boolean multiLine = false;  // 是否支持多行显示
    private int maxLen;                 // 最大长度
    private RangeRule range;            // 取值范围
    private String unit;                // 单位
    private int decimalDigits;          // 小数位数
    private String showFormat;          // 显示格式
    private String saveFormat;          // 保存格式
    /**
     * Also chooses which of onValue and offValue getActiveValue returns.
     */
    private boolean initOn = false;             // 初始状态开关
    private String offValue;            // 关闭状态值
    private String onValue;             // 开启状态值
    /**
     * Only ever set through setLinkedCell on the other cell, which sets this reference and that
     * cell's linkedCell together.
     */
    private FormCell parentCell;        // 作为联动子项时，指示它的依赖项
    private FormCell linkedCell;        // 联动项
    private String parentField;         // 作为联动项时，指示依赖项存储的key
    private String dictionaryKey;       // 字典key

    // 扩展属性
    private String content;             // 标签文本内容
    /**
     * ARGB int; written as hex text by colorToHex, and only for line cells.
     */
    private int bgColor;                // 背景色
    private int textColor;              // 文字颜色
    private int textSize;               // 文字大小
    private int count;
    /**
     * Sub-cells of a group cell; written by groupToJson and indexed by FormTab under their own
     * data keys.
     */
    private List<SingleSelectCell> groupCells;
    private String viewId;
    private FieldType rule;
    private CellLabel label;
    private String errorHandling;

    private List<OptionItem> options;

    // 解析属性
    private int height;
    /**
     * Written as is_show_title for long-text cells, even when false.
     */
    private boolean showTitle;

    // 外在属性
    private boolean enabled;
    private boolean extendField;
    private boolean locked;

    /**
     * Delegates with style 1, an empty hint and state 0, so neither style nor state appears in the
     * JSON; an empty title still falls back to dataKey.
     */
    public FormCell(int type, String title, String dataKey) {
        this(type, 1, title, "", 0, dataKey);
    }

    /**
     * Builds one object per sub-cell with title, data_key, parent_field when set and the resolved
     * dictionary_key; an item whose put fails is printed and skipped while the others are still
     * added. Expects groupCells non-null, which toJson checks before calling.
     */
    private JSONArray groupToJson() {
        JSONArray array = new JSONArray();
        for (SingleSelectCell groupCell : groupCells) {
            try {
                JSONObject item = new JSONObject();
                item.put("title", groupCell.getTitle());
                item.put("data_key", groupCell.getDataKey());
                String fieldKey = groupCell.getParentField();
                if (!TextUtils.isEmpty(fieldKey)) {
                    item.put("parent_field", fieldKey);
                }
                // Uses the fallback in resolveDictionaryKey, so a sub-cell without its own
                // dictionary key writes its data key here, unlike the raw dictionary_key written
                // for selection cells in toJson.
                item.put("dictionary_key", groupCell.resolveDictionaryKey());
                array.put(item);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return array;
    }

    private String initStateText() {
        return initOn ? "on" : "off";
    }

    /**
     * Called only when label is non-null; a JSONException leaves the object with the keys put so
     * far.
     */
    private JSONObject labelToJson() {
        JSONObject label = new JSONObject();
        try {
            label.put("content", this.label.getContent());
            label.put("color", this.label.getColor());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return label;
    }

    /**
     * Maps state to a one-letter code: 1 gives y, 2 gives r, 3 gives n, any other value a. toJson
     * only calls it for nonzero states, so a is written for values such as 4 or -1.
     */
    private String stateCode() {
        String stateCode;
        switch (state) {
            case 1:
                stateCode = "y";
                break;
            case 2:
                stateCode = "r";
                break;
            case 3:
                stateCode = "n";
                break;
            default:
                stateCode = "a";
                break;
        }
        return stateCode;
    }

    public String getSrid() {
        return srid;
    }

    public int getState() {
        return state;
    }

    public int getStyle() {
        return style;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    /**
     * Gives the name toJson writes under type; codes without a case fall through to "text".
     */
    public String getTypeName() {
        String name;
        switch(this.type) {
            case TYPE_LONG_TEXT:
                name = "ltext";
                break;
            case TYPE_INT:
                name = "int";
                break;
            case TYPE_DOUBLE:
                name = "double";
                break;
            case TYPE_SWITCH:
                name = "switch";
                break;
            case TYPE_SINGLE_SELECTION:
                name = "single_selection";
                break;
            case TYPE_MULTI_CHOICE:
                name = "multi_choice";
                break;
            case TYPE_GPS:
                name = "gps";
                break;
            case TYPE_DATE:
                name = "date";
                break;
            case TYPE_TIME:
                name = "time";
                break;
            case TYPE_DATE_TIME:
                name = "date_time";
                break;
            case TYPE_DATE_RANGE:
                name = "date_range";
                break;
            case TYPE_LINE:
                name = "line";
                break;
            case TYPE_LABEL:
                name = "label";
                break;
            case TYPE_PHOTO:
                name = "photo";
                break;
            case TYPE_GROUP:
                name = "group";
                break;
            case TYPE_CUSTOM_VIEW:
                name = "custom_view";
                break;
            default:
                name = "text";
                break;
        }
        return name;
    }

    public String getUnit() {
        return unit;
    }

    public boolean hasLinkedCell() {
        return linkedCell != null;
    }

    /**
     * Single selection and multiple choice both count; group cells do not.
     */
    public boolean isSelectionType() {
        return this.type == TYPE_SINGLE_SELECTION || this.type == TYPE_MULTI_CHOICE;
    }

    public boolean isExtendField() {
        return extendField;
    }

    public boolean isMultiLine() {
        return multiLine;
    }

    public boolean isStateTwo() {
        return (state == 2);
    }

    public boolean isStateOne() {
        return (state == 1);
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isStateThree() {
        return (state == 3);
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Common keys come first, then the keys for this type, then is_extend_field as the Chinese yes
     * or no string for every cell. Most optional keys are written only when set (non-empty text,
     * positive number, non-null object), so unset settings are absent rather than empty. A
     * JSONException is printed and the object built so far is returned.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", getTypeName());

            if (style != 1) {
                json.put("style", Integer.toString(style));
            }
            json.put("title", title);
            if (!TextUtils.isEmpty(dataKey)) {
                json.put("data_key", dataKey);
            }
            if (state != 0) {
                json.put("state", stateCode());
            }
            if (!TextUtils.isEmpty(errorHandling)) {
                json.put("error_handling", errorHandling);
            }
            if (maxLen > 0) {
                json.put("max_len", maxLen);
            }
            if (!TextUtils.isEmpty(hint)) {
                json.put("hint", hint);
            }
            if (label != null) {
                json.put("label", labelToJson());
            }
            // Applies to every type, so the long-text branch below writes the same value again.
            if (height > 0) {
                json.put("height", height);
            }

            switch (this.type) {
                case TYPE_LONG_TEXT:
                    if (height > 0) {
                        json.put("height", height);
                    }
                    json.put("is_show_title", showTitle);
                    break;
                case TYPE_INT:
                case TYPE_DOUBLE:
                    // Number cells write the range through RangeRule's toString, and
                    // decimal_digits only when positive, so 0 digits is left out.
                    if (range != null) {
                        json.put("range", range.toString());
                    }
                    if (decimalDigits > 0) {
                        json.put("decimal_digits", decimalDigits);
                    }
                    if (!TextUtils.isEmpty(unit)) {
                        json.put("unit", unit);
                    }
                    break;
                case TYPE_SWITCH:
                    // A switch always writes its initial state as "on" or "off", while on_value
                    // and off_value are optional.
                    json.put("init_value", initStateText());
                    if (!TextUtils.isEmpty(onValue)) {
                        json.put("on_value", onValue);
                    }
                    if (!TextUtils.isEmpty(offValue)) {
                        json.put("off_value", offValue);
                    }
                    break;
                case TYPE_SINGLE_SELECTION:
                case TYPE_MULTI_CHOICE:
                    // The raw dictionary key is written here, without the dataKey fallback that
                    // groupToJson applies.
                    if (!TextUtils.isEmpty(dictionaryKey)) {
                        json.put("dictionary_key", dictionaryKey);
                    }
                    if (!TextUtils.isEmpty(parentField)) {
                        json.put("parent_field", parentField);
                    }
                    break;
                case TYPE_DATE:
                case TYPE_TIME:
                case TYPE_DATE_TIME:
                    if (!TextUtils.isEmpty(showFormat)) {
                        json.put("show_format", showFormat);
                    }
                    if (!TextUtils.isEmpty(saveFormat)) {
                        json.put("save_format", saveFormat);
                    }
                    break;
                case TYPE_DATE_RANGE:
                    // A date range writes data_key2 next to data_key, then the same format keys as
                    // single dates and times.
                    if (!TextUtils.isEmpty(dataKey2)) {
                        json.put("data_key2", dataKey2);
                    }
                    if (!TextUtils.isEmpty(showFormat)) {
                        json.put("show_format", showFormat);
                    }
                    if (!TextUtils.isEmpty(saveFormat)) {
                        json.put("save_format", saveFormat);
                    }
                    break;
                case TYPE_GPS:
                    // GPS cells may use all three data keys plus srid.
                    if (!TextUtils.isEmpty(dataKey2)) {
                        json.put("data_key2", dataKey2);
                    }
                    if (!TextUtils.isEmpty(dataKey3)) {
                        json.put("data_key3", dataKey3);
                    }
                    if (!TextUtils.isEmpty(srid)) {
                        json.put("srid", srid);
                    }
                    break;
                case TYPE_LINE:
                    // Only nonzero values are written. An ARGB color with alpha 0x80 or above is
                    // a negative int and is written too.
                    if (bgColor != 0) {
                        json.put("bg_color", colorToHex(bgColor));
                    }
                    break;
                case TYPE_CUSTOM_VIEW:
                    if (!TextUtils.isEmpty(viewId)) {
                        json.put("view_id", viewId);
                    }
                    break;
                case TYPE_GROUP:
                    // A null or empty group list writes no group key.
                    if (groupCells != null && groupCells.size() > 0) {
                        json.put("group", groupToJson());
                    }
                    break;
                default:
                    break;
            }

            //扩展字段
            json.put("is_extend_field", isExtendField() ? "是" : "否");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public void setExtendField(boolean extendField) {
        this.extendField = extendField;
    }

    public void setDataKey(String dataKey) {
        this.dataKey = dataKey;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public String getDataKey() {
        return dataKey;
    }

    public void setMaxLen(int maxLen) {
        this.maxLen = maxLen;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getDecimalDigits() {
        return decimalDigits;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setOffValue(String offValue) {
        this.offValue = offValue;
    }

    public void setOnValue(String onValue) {
        this.onValue = onValue;
    }

    public void setParentField(String parentField) {
        this.parentField = parentField;
    }

    public void setSaveFormat(String saveFormat) {
        this.saveFormat = saveFormat;
    }

    public int getHeight() {
        return height;
    }

    public String getHint() {
        return hint;
    }

    /**
     * Returns onValue when initOn is set, otherwise offValue; the result is null when that value
     * was never set.
     */
    public String getActiveValue() {
        return initOn ? onValue : offValue;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public List<OptionItem> getOptions() {
        return options;
    }

    public String getOffValue() {
        return offValue;
    }

    @Override
    public String toString() {
        // Debug text of most fields; label shows as the default object text, since CellLabel does
        // not override toString.
        return "MzCell{" +
                "type=" + type +
                ", style=" + style +
                ", title='" + title + '\'' +
                ", hint='" + hint + '\'' +
                ", state=" + state +
                ", dataKey='" + dataKey + '\'' +
                ", dataKey2='" + dataKey2 + '\'' +
                ", dataKey3='" + dataKey3 + '\'' +
                ", srid='" + srid + '\'' +
                ", maxLen=" + maxLen +
                ", range='" + range + '\'' +
                ", unit='" + unit + '\'' +
                ", decimalDigits=" + decimalDigits +
                ", height=" + height +
                ", isShowTitle=" + showTitle +
                ", showFormat='" + showFormat + '\'' +
                ", saveFormat='" + saveFormat + '\'' +
                ", initState='" + initStateText() + '\'' +
                ", offValue='" + offValue + '\'' +
                ", onValue='" + onValue + '\'' +
                ", dictionaryKey='" + dictionaryKey + '\'' +
                ", content='" + content + '\'' +
                ", bgColor=" + bgColor +
                ", textColor=" + textColor +
                ", textSize=" + textSize +
                ", count=" + count +
                ", viewId='" + viewId + '\'' +
                ", label=" + label +
                ", errorHandling=" + errorHandling +
                '}';
    }

    public String getOnValue() {
        return onValue;
    }

    public FormCell getLinkedCell() {
        return linkedCell;
    }

    public String getParentField() {
        return parentField;
    }

    public RangeRule getRange() {
        return range;
    }

    public String getSaveFormat() {
        return saveFormat;
    }

    public String getShowFormat() {
        return showFormat;
    }

    /**
     * enabled starts true and extendField and locked false; style, hint and state are stored as
     * given.
     */
    public FormCell(int type, int style, String title, String hint, int state, String dataKey) {
        this.type = type;
        this.style = style;
        this.title = title;
        this.hint = hint;
        this.state = state;
        this.dataKey = dataKey;

        // A null or empty title is replaced by dataKey, so the JSON title falls back to the key.
        if (TextUtils.isEmpty(title)) {
            this.title = dataKey;
        }
        enabled = true;
        extendField = false;
        locked = false;
    }

    /**
     * Splits the ARGB int into bytes and writes # plus alpha, red, green and blue as two lowercase
     * hex digits each, e.g. 0xFF336699 gives "#ff336699" and 0x0000000A gives "#0000000a". The
     * 0xFF masks drop the sign bits that >> copies in from a negative color.
     */
    public static String colorToHex(int color) {
        int alpha = (color >> 24) & 0xFF; //透明度
        int red = (color >> 16) & 0xFF; //红
        int green = (color >> 8) & 0xFF; //绿
        int blue = (color) & 0xFF;       //蓝
        return "#" + toHexPair(alpha) +
                toHexPair(red) +
                toHexPair(green) +
                toHexPair(blue);
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setDictionaryKey(String dictionaryKey) {
        this.dictionaryKey = dictionaryKey;
    }

    public String getDataKey3() {
        return dataKey3;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    /**
     * Falls back to dataKey when no dictionary key is set, e.g. dataKey "level" with an empty
     * dictionaryKey resolves to "level".
     */
    public String resolveDictionaryKey() {
        return TextUtils.isEmpty(dictionaryKey) ? dataKey : dictionaryKey;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public String getErrorHandling() {
        return errorHandling;
    }

    public FieldType getRule() {
        return rule;
    }

    public List<SingleSelectCell> getGroupCells() {
        return groupCells;
    }

    public void setShowFormat(String showFormat) {
        this.showFormat = showFormat;
    }

    public void setSrid(String srid) {
        this.srid = srid;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public CellLabel getLabel() {
        return label;
    }

    public int getMaxLen() {
        return maxLen;
    }

    public void setViewId(String viewId) {
        this.viewId = viewId;
    }

    // region Private

    private static String toHexPair(int value) {
        String hex = Integer.toHexString(value);
        if (hex.length() == 0) {
            hex = "00";
        } else if (hex.length() == 1) {
            hex = "0" + hex;
        }
        return hex;
    }

    // endregion

    public void setRange(RangeRule range) {
        this.range = range;
    }

    /**
     * Sets each option's hint to this cell's dataKey at call time; a later setDataKey does not
     * re-run this loop, so set the key first. A null list is stored without changes.
     */
    public void setOptions(List<OptionItem> options) {
        if(options != null) {
            for (OptionItem item: options) {
                item.setHint(dataKey);
            }
        }
        this.options = options;
    }

    public void setDecimalDigits(int decimalDigits) {
        this.decimalDigits = decimalDigits;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public String getDataKey2() {
        return dataKey2;
    }

    public void setHelpText(String helpText) {
        this.helpText = helpText;
    }

    /**
     * Reads a key that may carry a flag after a comma, ASCII or full-width: "name，2" or "name, 2"
     * stores keyName "name" and turns multiLine on, while "name,3" stores just "name". Without a
     * comma the key is kept untrimmed. This only ever turns multiLine on, never off.
     */
    public void setKeyWithFlag(String key) {
        keyName = key;
        if(key != null) {
            // Normalizes the full-width comma so both comma forms split alike.
            key = key.replace("，", ",");
        }
        if(key != null && key.contains(",")) {      // 如果key字段包含了附加信息，进行参数分解
            String[] components = key.split(",");
            keyName = components[0].trim();         // 第一个参数是key
            if (components.length > 1) {            // 参数个数大于1时，对不同参数进行处理
                if(components[1].trim().equals("2")) {
                    multiLine = true;
                }
            }
        }
    }

    public void setErrorHandling(String errorHandling) {
        this.errorHandling = errorHandling;
    }

    public String getHelpText() {
        return helpText;
    }

    public String getKeyName() {
        return keyName;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDataKey2(String dataKey2) {
        this.dataKey2 = dataKey2;
    }

    public void setDataKey3(String dataKey3) {
        this.dataKey3 = dataKey3;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    /**
     * The list is stored as passed; toJson writes it only when non-empty.
     */
    public void setGroupCells(List<SingleSelectCell> groupCells) {
        this.groupCells = groupCells;
    }

    public void setInitOn(boolean initOn) {
        this.initOn = initOn;
    }

    /**
     * Private so that parentCell is only set from setLinkedCell on the other cell.
     */
    private void setParentCell(FormCell parentCell) {
        this.parentCell = parentCell;
    }

    /**
     * Links both ways by making this cell the linked cell's parent. Replacing the link or passing
     * null leaves the former linked cell's parentCell pointing here.
     */
    public void setLinkedCell(FormCell linkedCell) {
        this.linkedCell = linkedCell;
        if (linkedCell != null) {
            linkedCell.setParentCell(this);
        }
    }

    public FormCell getParentCell() {
        return parentCell;
    }

    public void setLabel(CellLabel label) {
        this.label = label;
    }

    public void setRule(FieldType rule) {
        this.rule = rule;
    }

    public String getDictionaryKey() {
        return dictionaryKey;
    }
}
