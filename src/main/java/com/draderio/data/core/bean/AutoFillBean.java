package com.draderio.data.core.bean;

import android.text.TextUtils;

import com.draderio.core.config.bean.CrossLayerConfig;
import com.draderio.core.config.bean.FillConfig;
import com.draderio.core.config.bean.FixedValueConfig;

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

    /** A fill without a field, a kind or settings, a fixed fill without its value or a cross-layer fill without its layer and field can't be used. */
    public boolean hasError() {
        if (TextUtils.isEmpty(fieldName) || fillType == 0 || fillConfig == null) {
            return true;
        }
        if (fillConfig instanceof FixedValueConfig) {
            return TextUtils.isEmpty(((FixedValueConfig) fillConfig).getValue());
        }
        return fillConfig instanceof CrossLayerConfig && (TextUtils.isEmpty(((CrossLayerConfig) fillConfig).getLayerName())
                || TextUtils.isEmpty(((CrossLayerConfig) fillConfig).getFieldName()));
    }

    @Override
    public String toString() {
        return fieldName;
    }
}
