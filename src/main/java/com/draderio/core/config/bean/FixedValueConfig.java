package com.draderio.core.config.bean;

import com.draderio.core.data.autofill.FillContent;

/**
 * A field filled in with a fixed value: the content.
 */
public class FixedValueConfig extends FillContent {

    public String getValue() {
        return getContent();
    }
}
