package com.draderio.core.data.autofill;

import com.draderio.core.config.bean.FillConfig;

/**
 * A fill given as text: the content and how it is used (fillType 0 as it is).
 */
public class FillContent implements FillConfig {

    private String content = "";
    private int fillType;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getFillType() {
        return fillType;
    }

    public void setFillType(int fillType) {
        this.fillType = fillType;
    }
}
