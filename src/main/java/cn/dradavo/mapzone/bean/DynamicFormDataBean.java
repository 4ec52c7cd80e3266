/*
 * Lets a form read and write one database row. A field whose id matches a key of the row's own
 * JSON, ignoring case, is a base field and goes straight to the row. Any other field is kept
 * inside the row's c_data column as JSON of the form {"data":{...}}. setValue writes the value,
 * stamps the editing user and time, and saves the row in one step. save() itself does nothing and
 * returns false.
 */
package cn.dradavo.mapzone.bean;

import android.text.TextUtils;

import cn.dradavo.mapzoneloginmodule.LoginInfo;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.lorvetec.common.form.cell.FormModel;
import com.lorvetec.common.f.validation.CodeListCallback;
import com.draderio.core.data.table.CheckErrorRecord;
import com.calvira.dradavo.common.DateUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 动态表单数据实体类
 */
public class DynamicFormDataBean implements FormModel {

    private CheckErrorRecord dataRow;
    private List<String> baseFields;
    /**
     * 扩展字段数据，简化处理数据结构如下：{"data":{...}}
     */
    private JSONObject extendData;

    public DynamicFormDataBean(CheckErrorRecord dataRow) {
        this.dataRow = dataRow;
        // Geometry is dropped from the row's JSON before the key list is built, so it never counts
        // as a base field.
        this.dataRow.getJson().remove("geometry");
        initData(dataRow);
    }

    private List<String> getBaseFields(CheckErrorRecord dataRow) {
        List<String> fields = new ArrayList<>();
        Iterator<String> iterator = dataRow.getJson().keys();
        while (iterator.hasNext()) {
            // Keys are trimmed and upper-cased, so "c_name" is stored as "C_NAME" and
            // getValue("C_Name") finds it. Lookups upper-case the id but do not trim it.
            fields.add(iterator.next().trim().toUpperCase());
        }
        return fields;
    }

    private void initData(CheckErrorRecord dataRow) {
        baseFields = getBaseFields(dataRow);
        // An empty or unparsable c_data leaves an empty object, so every extended read then
        // returns "".
        String extend = dataRow.getField("c_data");
        if (TextUtils.isEmpty(extend)) {
            extendData = new JSONObject();
        } else {
            try {
                extendData = new JSONObject(extend);
            } catch (JSONException e) {
                e.printStackTrace();
                extendData = new JSONObject();
            }
        }
    }

    public CheckErrorRecord getDataRow() {
        return dataRow;
    }

    @Override
    public CodeListCallback getAdjunctModel() {
        return null;
    }

    public String getTableId() {
        return null;
    }

    @Override
    public String getValue(String fieldId) {
        if (TextUtils.isEmpty(fieldId)) return "";
        String value = "";
        if (baseFields.contains(fieldId.toUpperCase())) {
            value = dataRow.getField(fieldId);
        } else {
            if (extendData.has("data")) {
                try {
                    // A missing "data" key or field id throws, is caught, and leaves the value as
                    // "".
                    value = extendData.getJSONObject("data").getString(fieldId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return value;
    }

    @Override
    public boolean save() {
        return false;
    }

    @Override
    public boolean setValue(String fieldId, String value) {
        if (TextUtils.isEmpty(fieldId)) return false;
        boolean result = false;
        if (baseFields.contains(fieldId.toUpperCase())) {
            // result is only set here, so a write to an extended field returns false even when it
            // is stored.
            result = dataRow.setField(fieldId, value);
        } else {
            try {
                // Creates the "data" object on the first extended write, then writes the whole
                // extension JSON back to c_data.
                JSONObject data = extendData.has("data") ? extendData.getJSONObject("data") : new JSONObject();
                data.put(fieldId, value);
                extendData.put("data", data);
                dataRow.setField("c_data", extendData.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        LoginInfo info = LoginSet.userLogin.getLoginInfo();
        if (info != null) {
            dataRow.setField("update_userid", info.getUserID());
            dataRow.setField("c_update_username", info.getUserName());
        }
        dataRow.setField("update_date", DateUtils.getNowString());
        // Each call saves the row, including the stamp fields, whether the field was a base field
        // or an extended one.
        dataRow.saveRecord();
        return result;
    }
}
