/*
 * Builds the JSON body of a sync request: the session token plus an array of table entries, each
 * mapping a table name to rows grouped by action name. The token is read once, when the object is
 * created. Rows added through a JsonTable after table() still appear in toString(), because the
 * entry placed in tables holds that same rows object.
 */
package com.zallabex.zmnmodule.track;

import com.zallabex.zmnmodule.login2.UserSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同步请求体：token 加上按表分组、按操作归类的数据行
 */

public class SyncRequest {

    private JSONObject requestBody = new JSONObject();
    private String token = UserSession.getInstance().getToken();

    private JSONArray tables = new JSONArray();

    /**
     * One table entry; rows maps each action name to a JSONArray of row objects.
     */
    class JsonTable {
        String tableName;

        JSONObject rows = new JSONObject();


        public JsonTable(String str) {
            tableName = str;
        }

        public JSONObject toJson() {
            try {
                return new JSONObject().put(tableName, rows);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        public void addJsonRow(String action, String values) {
            try {
                JSONObject json = new JSONObject(values);
                // getRowArray throws and logs when the action has no array yet, then returns a new
                // empty one; put returns that same array, so the row is stored under the action
                // either way.
                JSONArray array = getRowArray(action);
                rows.put(action, array.put(json));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public void addRow(String action, JSONObject row) {
            try {
                JSONArray array = getRowArray(action);
                rows.put(action, array.put(row));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private JSONArray getRowArray(String action) {
            try {
                return rows.getJSONArray(action);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return new JSONArray();
        }

    }

    public SyncRequest() {
        super();
        try {
            requestBody.put("token", token);
            requestBody.put("tables", tables);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call adds a new entry, so naming the same table twice (for example through repeated
     * addRow calls) yields two separate entries.
     */
    public JsonTable table(String tableName) {
        JsonTable table = new JsonTable(tableName);
        tables.put(table.toJson());
        return table;
    }

    @Override
    public String toString() {
        return requestBody.toString();
    }

    public void addRow(String tableName, String action, String values) {
        table(tableName).addJsonRow(action, values);
    }

    public void deleteAttachment(String guid, String fileName) {
        JSONObject values = new JSONObject();
        try {
            values.put("FJ_NAME", fileName);
            values.put("GUID", guid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        table("xh_shijian_fj_tb").addRow("delete", values);
    }

}
