package com.draderio.data.structure.fill;

import com.draderio.core.config.bean.FillConfig;

/**
 * A fill that takes its value from a field of another table, by a rule.
 */
public class FillSettings implements FillConfig {

    private String tableName = "";
    private String fieldName = "";
    private int ruleType;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public int getRuleType() {
        return ruleType;
    }

    public void setRuleType(int ruleType) {
        this.ruleType = ruleType;
    }
}
