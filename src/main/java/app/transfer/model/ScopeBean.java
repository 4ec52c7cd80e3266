/*
 * Holds one download scope (a region) of a scheme: its level, code, id, name and the JSON object
 * it came from. The values are fixed by the constructor. getScopeJson returns the stored
 * JSONObject itself, so changes made to it show through this bean.
 */
package app.transfer.model;

import org.json.JSONObject;

/**
 * 方案的一个下载范围（政区）：层级、代码、ID、名称与服务器返回的 json
 */
public class ScopeBean {
    private int level;
    private String scopeCode;
    private String scopeID;
    private String scopeName;
    private JSONObject scopeJson;

    public ScopeBean(int level, String scopeCode, String scopeID, String scopeName, JSONObject scopeJson) {
        this.level = level;
        this.scopeCode = scopeCode;
        this.scopeID = scopeID;
        this.scopeName = scopeName;
        this.scopeJson = scopeJson;
    }

    public int getLevel() {
        return level;
    }

    public String getScopeCode() {
        return scopeCode;
    }

    public String getScopeId() {
        return scopeID;
    }

    public String getScopeName() {
        return scopeName;
    }

    public JSONObject getScopeJson() {
        return scopeJson;
    }
}
