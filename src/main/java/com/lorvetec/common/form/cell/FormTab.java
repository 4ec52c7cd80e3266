/*
 * Holds the cells of one form tab and finds them by data key regardless of case. The constructor
 * builds that index once from each cell's dataKey, dataKey2 and dataKey3 and from the data keys of
 * group sub-cells, so later changes to the list don't reach it. An optional FormDataSource, set
 * with setDataSource, supplies form-level data; most getters return null or fall back to the tab's
 * own values while none is set. toJson writes the tab id, its title and each cell's JSON.
 */
package com.lorvetec.common.form.cell;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lorvetec.common.form.section.FormSection;
import com.lorvetec.common.f.validation.DictResolver;

public class FormTab {
    private String title;
    private String tabId;
    private String tabCode;
    private List<FormCell> widgets;
    private HashMap<String, FormCell> widgetMap;
    private FormDataSource dataSource;
    private boolean editable;

    /**
     * Later cells replace earlier ones on a shared key, ignoring case: a group sub-cell keyed
     * "Area" met after a cell keyed "area" wins. One cell can appear under up to three keys.
     */
    private HashMap<String, FormCell> buildWidgetMap(List<FormCell> widgets) {
        HashMap<String, FormCell> map = new HashMap<>();
        for (FormCell widget: widgets) {
            String key = widget.getDataKey();
            if(!TextUtils.isEmpty(key)) {
                map.put(key.toLowerCase(), widget);
            }
            key = widget.getDataKey2();
            if(!TextUtils.isEmpty(key)) {
                map.put(key.toLowerCase(), widget);
            }
            key = widget.getDataKey3();
            if(!TextUtils.isEmpty(key)) {
                map.put(key.toLowerCase(), widget);
            }
            // 取字段分组中的字段
            List<SingleSelectCell> cells = widget.getGroupCells();
            if(cells == null || cells.isEmpty()) continue;
            for (FormCell cell: cells) {
                key = cell.getDataKey();
                if(TextUtils.isEmpty(key)) continue;
                map.put(key.toLowerCase(), cell);
            }
        }
        return map;
    }

    /**
     * A null key is looked up as the empty string, which is never stored, so it returns null.
     */
    public FormCell findWidget(String key) {
        String k = key == null ? "" : key;
        return widgetMap.get(k.toLowerCase());
    }

    /**
     * Requires a data source set with setDataSource beforehand.
     */
    public FieldGroup getFieldGroup(String groupKey) {
        return dataSource.getField(groupKey);
    }

    /**
     * Copies the list but shares the cells; the data source and editable flag are not carried
     * over, and the copy gets its own index.
     */
    @Override
    public FormTab clone() {
        List<FormCell> clonedWidgets = new ArrayList<>();
        for (FormCell widget : this.widgets) {
            clonedWidgets.add(widget);
        }
        return new FormTab(title, tabId, tabCode, clonedWidgets);
    }

    public FormTab() {
        this("", "", "", new ArrayList<>());
    }

    public FormTab(List<FormCell> widgets) {
        this("", "", "", widgets);
    }

    /**
     * The list is kept as passed, not copied, and indexed right away.
     */
    public FormTab(String title, String id, String code, List<FormCell> widgets) {
        this.title = title;
        this.tabId = id;
        this.tabCode = code;
        this.widgets = widgets;
        this.widgetMap = buildWidgetMap(widgets);
    }

    public void setDataSource(FormDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public List<FormCell> getWidgets() {
        return widgets;
    }

    public String getCode() {
        return tabCode;
    }

    /**
     * The id of the form the tab belongs to, or the tab's own id while it belongs to none.
     */
    public String getFormId() {
        return dataSource == null ? tabId : dataSource.getFormId();
    }

    public FormCell getSourceWidget(String dataKey) {
        if(dataSource == null) return null;
        return dataSource.findElement(dataKey);
    }

    /**
     * Whether the tab's form saves only on submit; a tab of no form saves each change.
     */
    public boolean isSubmitSave() {
        return dataSource != null && dataSource.isSubmitSave();
    }

    public DictResolver getSourceInfo() {
        if(dataSource == null) return null;
        return dataSource.getAdjunctModel();
    }

    public List<String> getSourceKeys(String srcName) {
        if(dataSource == null) return null;
        return dataSource.getOptions(srcName);
    }

    public List<FormSection> getSectionInfos() {
        if(dataSource == null) return null;
        return dataSource.getSections();
    }

    /**
     * Prefers the form name from the data source when non-empty, else the tab title.
     */
    public String getDisplayTitle() {
        String temp = title;
        if(dataSource != null) {
            String t = dataSource.getFormName();
            if(!TextUtils.isEmpty(t)) {
                temp = t;
            }
        }
        return temp;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * Removes the first cell whose dataKey matches, ignoring case; dataKey2, dataKey3 and group
     * sub-cells aren't matched, key must not be null, and the index still maps the removed key.
     */
    public FormCell removeWidget(String key) {
        if(widgets != null) {
            for (int i = 0; i < widgets.size(); i++) {
                if (key.equalsIgnoreCase(widgets.get(i).getDataKey())) {
                    return widgets.remove(i);
                }
            }
        }
        return null;
    }

    /**
     * Returns -1 when nothing matches, also for a null key; cells with an empty key are skipped.
     */
    public int indexOfWidget(String key) {
        for (int i = 0; i < widgets.size(); i++) {
            String tmpKey = widgets.get(i).getDataKey();
            if(!TextUtils.isEmpty(tmpKey) && tmpKey.equalsIgnoreCase(key)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A null or empty list yields an empty array.
     */
    public JSONArray toJsonArray() {
        JSONArray array = new JSONArray();
        if(widgets != null && widgets.size() > 0) {
            for (FormCell widget : widgets) {
                array.put(widget.toJson());
            }
        }
        return array;
    }

    /**
     * The tab title goes under tab_name; the tab code is not written.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("tab_id", tabId);
            json.put("tab_name", title);
            json.put("widgets", toJsonArray());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public boolean isEditable() {
        return editable;
    }
}
