/*
 * Keeps a data class's form definition stored in a database row. Adding one or more fields updates
 * the inherited model first. The detail form is then written back into the row's c_form_json and
 * c_metadata columns, the editing user and time are stamped, and the row is saved. The row is null
 * until setDataRow is called, so setDataRow must come before addField, addFields or save. The
 * class also holds a visibility flag, a renderer and a small colour palette for picking render
 * colours.
 */
package cn.dradavo.mapzone.bean;

import cn.dradavo.mapzoneloginmodule.LoginInfo;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.lorvetec.common.model.DataClassModel;
import com.lorvetec.common.form.cell.FormDefinition;
import com.lorvetec.common.form.cell.FormCell;
import com.lorvetec.common.form.cell.FormTab;
import com.draderio.core.data.table.CheckErrorRecord;
import com.calvira.dradavo.common.DateUtils;
import com.calvira.dradavo.common.ListUtils;

import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 数据类
 */
public class DataClassBean extends DataClassModel {

    /**
     * Null until setDataRow; updateBody and save dereference it.
     */
    private CheckErrorRecord dataRow;
    private boolean isVisible;

    /**
     * A new instance is visible by default; appId is set only after the super constructor has run.
     */
    public DataClassBean(String appId, String id, String title, String uuid, String c_class) {
        super(id, title, uuid, c_class);
        this.appId = appId;
        isVisible = true;
    }

    /**
     * Palette used by getRandomRenderColor; the number of entries sets the range of the random
     * index.
     */
    public static String[] DATA_CLASS_COLOR = new String[]{"#FF0000", "#00ff00", "#0000ff",
            "#ffff00"};

    /**
     * Marks every cell as an extended field, whatever the cell says. If a put fails, the partly
     * filled object is still returned, not null.
     */
    public static JSONObject cell2Json(FormCell cell) {
        JSONObject jb = new JSONObject();
        try {
            jb.put("type", cell.getType());
            jb.put("title", cell.getTitle());
            jb.put("data_key", cell.getDataKey());
            jb.put("is_extend_field", "是");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jb;
    }

    /**
     * 字段转为元数据，出错时返回null
     */
    private JSONObject cell2Metadata(FormCell cell) {
        JSONObject jb = new JSONObject();
        try {
            jb.put("fieldName", cell.getDataKey());
            jb.put("fieldaliasname", cell.getTitle());
            // getMetadataType maps the numeric type to a label; an unknown type becomes an empty
            // string.
            jb.put("fieldType", getMetadataType(cell.getType()));
            jb.put("is_extend_field", cell.isExtendField() ? "是" : "否");
            jb.put("range", "");
            jb.put("dictionary_key", cell.getDictionaryKey());
        } catch (JSONException e) {
            e.printStackTrace();
            // Null tells form2Metadata to leave this cell out of the array.
            jb = null;
        }
        return jb;
    }

    /**
     * 表单定义转为JSON字符串，无定义时返回空串
     */
    private String form2Json(FormDefinition formDef) {
        // If toJson yields null, the column is written as an empty string.
        JSONObject jb = formDef.toJson();
        return jb != null ? jb.toString() : "";
    }

    /**
     * 由表单第一页的字段生成元数据JSON数组，无字段时返回null
     * {"fieldName":"c_id","fieldaliasname":"编号","fieldType":"文本","is_extend_field":"是","range":"","dictionary_key":""}
     *
     * @param formDef
     * @return
     */
    private String form2Metadata(FormDefinition formDef) {
        // Only the first page is read; cells on any later page do not reach the metadata.
        FormTab tab = formDef.getPage(0);
        if (tab != null) {
            List<FormCell> cs = tab.getWidgets();
            if (ListUtils.isNullOrEmpty(cs)) {
                return null;
            }
            JSONArray jsonArray = new JSONArray();
            for (FormCell cell : cs) {
                JSONObject jb = cell2Metadata(cell);
                if (jb != null) {
                    jsonArray.put(jb);
                }
            }
            // If every cell fails to convert, this returns "[]" rather than null.
            return jsonArray.toString();
        }
        return null;
    }

    private RendererInf rendererInf;
    private String appId;

    public static String getRandomRenderColor() {
        Random random = new Random();
        // Uniform pick over the palette, for example index 2 of 4 gives "#0000ff"; a new Random is
        // built on each call.
        int result = random.nextInt(DATA_CLASS_COLOR.length);
        return DATA_CLASS_COLOR[result];
    }

    /**
     * 更新body
     */
    private void updateBody() {
        // detailsForm is inherited and already holds the cells just added, so both columns reflect
        // the new fields.
        String c_form_json = form2Json(detailsForm);
        dataRow.setField("c_form_json", c_form_json);
        String metaData = form2Metadata(detailsForm);
        dataRow.setField("c_metadata", metaData);
        // User id and name are stamped only when someone is logged in; the update date is set in
        // every case.
        LoginInfo info = LoginSet.userLogin.getLoginInfo();
        if (info != null) {
            dataRow.setField("update_userid", info.getUserID());
            dataRow.setField("c_update_username", info.getUserName());
        }
        dataRow.setField("update_date", DateUtils.getNowString());
        // Each addField or addFields call saves the row at once.
        dataRow.saveRecord();
    }

    @Override
    public void addField(FormCell cell) {
        // The superclass must add the cell first, or updateBody would serialize the form without
        // it.
        super.addField(cell);
        updateBody();
    }

    @Override
    public void addFields(List<FormCell> cells) {
        super.addFields(cells);
        updateBody();
    }

    public CheckErrorRecord getDataRow() {
        return dataRow;
    }

    public RendererInf getRendererInf() {
        return rendererInf;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void save() {
        dataRow.saveRecord();
    }

    public void setDataRow(CheckErrorRecord row) {
        dataRow = row;
    }

    public void setRendererInf(RendererInf inf) {
        rendererInf = inf;
    }

    public void setVisible(boolean isVisible) {
        this.isVisible = isVisible;
    }

    /**
     * Only three types get a label; type 0 is matched as a literal and means text.
     */
    private String getMetadataType(int fieldType) {
        switch (fieldType) {
            case 0:
                return "文本";
            case FormCell.TYPE_DOUBLE:
                return "数值";
            case FormCell.TYPE_DATE:
                return "时间";
            default:
                return "";
        }
    }

}
