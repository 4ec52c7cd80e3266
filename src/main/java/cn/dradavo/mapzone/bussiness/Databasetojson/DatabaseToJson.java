/*
 * Generates fallback form layouts for configured tables and registers them with AppBootstrap.
 * create walks every table from ConfigManager, skipping dictionary tables, tables without fields
 * and tables that already have a form. For each remaining table it builds a one-page form whose
 * cells follow the visible fields, and dictionary fields sharing a group name collapse into one
 * group cell. saveJson2File instead takes prepared beans, round-trips each through Gson JSON into
 * a form and registers it on a background thread.
 */
package cn.dradavo.mapzone.bussiness.Databasetojson;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.lorvetec.common.form.AppBootstrap;
import com.lorvetec.common.form.cell.FormCell;
import com.lorvetec.common.form.cell.FormTab;
import com.lorvetec.common.form.cell.SingleSelectCell;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.FieldInfo;
import com.draderio.core.data.table.TableInfo;
import com.draderio.core.form.model.FormDefinition;
import com.lorvetec.common.util.FormJsonParser;
import com.draderio.core.value.format.ValueFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DatabaseToJson {

    private static final String TAG = "DatabaseToJson";
    private static final String LANDSCAPE = "-LANDSCAPE";
    private static final String PORTRAIT = "-PORTRAIT";
    private static final String SIDE = "-SIDE";

    /**
     * 检查表的有效性
     */
    private static boolean checkTable(TableInfo bean) {
        // Rejects null tables and tables whose config names dictionary codes or names.
        if (bean == null || isDictionaryTable(bean)) {
            return false;
        }

        // A table that already has a form under its own name or its portrait name is left alone.
        if (!enableCreate(bean.getName())) {
            return false;
        }

        // no filed
        ArrayList<FieldInfo> fields = bean.getFields();
        if (fields == null || fields.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * 创建form表单
     */
    public static final void create() {
        ArrayList<TableInfo> sources = ConfigManager.getInstance().getTables();
        if (sources != null && !sources.isEmpty()) {
            for (TableInfo tableBean : sources) {
                if (!checkTable(tableBean)) {
                    continue;
                }
                com.lorvetec.common.form.cell.FormDefinition form = createFormByTable(tableBean);
                if (form != null) {
                    AppBootstrap.getInstance().addFormDefinition(form);
                }

            }
        }
    }

    /**
     * 创建form中的一些组件
     */
    private static com.lorvetec.common.form.cell.FormDefinition createFormByTable(TableInfo bean) {
        com.lorvetec.common.form.cell.FormDefinition form = new com.lorvetec.common.form.cell.FormDefinition(1, bean.getName(), bean.getAliasName(), 1, 0);

        List<String> groupKeys = new ArrayList<String>();
        ArrayList<FieldInfo> fields = bean.getFields();

        List<FormCell> cells = new ArrayList<FormCell>();

        for (FieldInfo field : fields) {
            if (field == null || !field.visible) {
                continue;
            }

            // group
            String groupName = field.getGroupName();
            // Only the first visible field of a group makes a cell; later fields of the same group
            // are skipped via groupKeys.
            if (!TextUtils.isEmpty(groupName) && groupKeys.contains(groupName)) {
                continue;
            }

            int type = getStructFieldType(field);
            // Group cells take two spaces, all others one.
            int space = type == FormCell.TYPE_GROUP ? 2 : 1;

            FormCell cell = new FormCell(type, space, field.alias, "", 0, field.name);
            cell.setMaxLen(field.length);
            cell.setDecimalDigits(field.decimalDigits);

            initDateTimeFormat(cell);
            // Selection cells look up their dictionary by the field name.
            if (cell.isSelectionType()) {
                cell.setDictionaryKey(field.name);
            }

            if (!TextUtils.isEmpty(groupName)) {
                // A group with fewer than two fields falls back to a plain single-selection cell
                // for this field; otherwise the group cell lists every field of the group.
                List<SingleSelectCell> groupCells = mergeGroupChild(fields, groupName);
                if (groupCells == null) {
                    cell = new FormCell(FormCell.TYPE_SINGLE_SELECTION, 1, field.alias, "", 0, field.name);
                    cell.setDictionaryKey(field.name);
                } else {
                    cell.setGroupCells(groupCells);
                }
                // The group name is recorded in both cases, so no other field of that group adds a
                // cell.
                groupKeys.add(groupName);
            }

            cells.add(cell);
        }

        // Every generated form has exactly one page, named after the table and titled with its
        // alias.
        FormTab page = new FormTab(bean.getName(), bean.getName(), bean.getAliasName(), cells);
        form.addPage(page);
        return form;
    }

    /**
     * 返回是否创建
     */
    public static final boolean enableCreate(String formName) {

        // Only the plain name is checked in AppBootstrap and only the portrait name in
        // ConfigManager; creation is allowed just when both lookups find nothing.
        com.lorvetec.common.form.cell.FormDefinition unifiedForm = AppBootstrap.getInstance().getForm(formName);

        FormDefinition formDefinition = ConfigManager.getInstance().getFormDefinition(formName + PORTRAIT);

        return unifiedForm == null && formDefinition == null;
    }

    private static int getStructFieldType(FieldInfo field) {
        // Dictionary fields become single-selection cells, or group cells when they carry a group
        // name, whatever their value format.
        if (field.hasDictionary()) {
            return TextUtils.isEmpty(field.getGroupName()) ? FormCell.TYPE_SINGLE_SELECTION : FormCell.TYPE_GROUP;
        }
        int structType = 0;
        ValueFormat fieldType = field.getValueFormat();

        switch (fieldType) {
            case UniValueFormatInt:
                structType = FormCell.TYPE_INT;
                break;
            case UniValueFormatDouble:
                structType = FormCell.TYPE_DOUBLE;
                break;
            case UniValueFormatText:
                // Example: a text field of length 500 becomes long text, while one of length 50
                // keeps type 0, as do formats not listed.
                if (field.length > 300) {
                    structType = FormCell.TYPE_LONG_TEXT;
                }
                break;
            case UniValueFormatDate:
                structType = FormCell.TYPE_DATE;
                break;
            case UniValueFormatTime:
                structType = FormCell.TYPE_TIME;
                break;
            case UniValueFormatDateAndTime:
                structType = FormCell.TYPE_DATE_TIME;
                break;
            default:
                break;

        }
        return structType;
    }

    /**
     * 初始化日期数字的格式
     */
    public static final void initDateTimeFormat(FormCell cell) {

        // Each temporal type gets a display pattern with Chinese unit characters and a separate
        // storage pattern; other types are left unchanged.
        int type = cell.getType();
        if (type == FormCell.TYPE_DATE) {
            cell.setShowFormat("yyyy年M月d日");
            cell.setSaveFormat("yyyy-MM-dd");
        } else if (type == FormCell.TYPE_TIME) {
            cell.setShowFormat("HH点mm分ss秒");
            cell.setSaveFormat("HH:mm:ss");
        } else if (type == FormCell.TYPE_DATE_TIME) {
            cell.setShowFormat("yyyy年M月d日HH点mm分ss秒");
            cell.setSaveFormat("yyyy-MM-dd HH:mm:ss");
        }
    }

    /**
     * 返回是否成字典表
     */
    private static final Boolean isDictionaryTable(TableInfo table) {

        // Returns null for a null table; checkTable tests for null first, so that case is never
        // unboxed there.
        if (table == null) {
            return null;
        }
        String[] dictFields = table.getConfig().getDictionaryCodes();
        // A table counts as a dictionary when the first entry of its code list, or failing that of
        // its name list, is non-empty.
        if (dictFields != null && dictFields.length > 0 && !"".equals(dictFields[0])) {
            return true;
        }
        dictFields = table.getConfig().getDictionaryNames();
        if (dictFields != null && dictFields.length > 0 && !"".equals(dictFields[0])) {
            return true;
        }
        return false;
    }

    /**
     * 返回合并组孩子项
     */
    private static final List<SingleSelectCell> mergeGroupChild(
            ArrayList<FieldInfo> fields, String groupName) {
        List<FieldInfo> children = new ArrayList<FieldInfo>();
        // All fields of the group are collected, including hidden ones, since visibility is not
        // checked here.
        for (FieldInfo child : fields) {
            String name = child.getGroupName();
            if (!TextUtils.isEmpty(name) && groupName.equals(name)) {
                children.add(child);
            }
        }

        if (children.size() <= 1) {
            return null;
        }
        Collections.sort(children, new Comparator<FieldInfo>() {
            @Override
            public int compare(FieldInfo lhs, FieldInfo rhs) {
                // OrderNo
                return lhs.relationIndex - rhs.relationIndex;
            }
        });

        List<SingleSelectCell> groupCells = new ArrayList<SingleSelectCell>();
        for (FieldInfo item : children) {
            groupCells.add(new SingleSelectCell(item.alias, item.name, item.name));
        }
        return groupCells;
    }

    /**
     * 输出Json至内存
     */
    public static final void saveJson2File(final List<DatabaseToJsonBean> list) {

        if (list == null || list.isEmpty()) {
            return;
        }

        // Work runs on a new thread, so the method returns before any form is registered and
        // callers get no completion signal.
        new Thread(new Runnable() {

            @Override
            public void run() {

                if (list != null) {
                    for (DatabaseToJsonBean formBean : list) {
                        Gson gson = new Gson();
                        String json = gson.toJson(formBean);
                        // Each bean is serialized with Gson and parsed back into a form; the log
                        // reports failure when parsing yields null.
                        com.lorvetec.common.form.cell.FormDefinition parsed = FormJsonParser.parseForm(json);
                        AppBootstrap.getInstance().registerForm(parsed);
                        boolean closed = parsed != null;

                        Log.d("保存到内存:", "表结构：" + formBean.getForm_id() + "保存结果:" + (closed ? "成功" : "失败"));
                    }
                }
            }
        }).start();
    }
}
