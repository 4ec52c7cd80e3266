package com.draderio.data.core.bean;

import com.draderio.core.config.bean.FillConfig;

import java.io.Serializable;

/**
 * One field's automatic fill: the field, the kind of fill (fillType) and its settings.
 */
public class AutoFillBean implements Serializable {

    private String fieldName = "";
    private int fillType;
    private FillConfig fillConfig;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public int getFillType() {
        return fillType;
    }

    public void setFillType(int fillType) {
        this.fillType = fillType;
    }

    public FillConfig getFillConfig() {
        return fillConfig;
    }

    public void setFillConfig(FillConfig fillConfig) {
        this.fillConfig = fillConfig;
    }

    /** A fill without a field or without settings can't be used. */
    public boolean hasError() {
        return fieldName == null || fieldName.isEmpty() || fillConfig == null;
    }

    @Override
    public String toString() {
        return fieldName;
    }
}
