package com.draderio.core.config.bean;

import com.draderio.data.structure.fill.FillSettings;

/**
 * A field filled in from the feature of another layer under the record: that layer and its field.
 */
public class CrossLayerConfig extends FillSettings {

    public String getLayerName() {
        return getTableName();
    }
}
