/*
 * Stores a picture record tied to an xh_event_num, with a path-like name and an int type, and can
 * reduce that name to its last path segment.
 */
package com.zallabex.zmnmodule.bean;

import java.io.File;
import java.io.Serializable;

public class XhEventPicture implements Serializable {
    private String xh_event_num;
    private String xh_event_picture_name;
    private int xh_event_picture_type;

    /**
     * File.getName keeps only the text after the last separator, so "a/b/c.jpg" gives "c.jpg"; a
     * null name makes the File constructor throw NullPointerException.
     */
    public String getName() {
        return new File(getXh_event_picture_name()).getName();
    }

    public String getXh_event_num() {
        return xh_event_num;
    }

    public String getXh_event_picture_name() {
        return xh_event_picture_name;
    }

    public int getXh_event_picture_type() {
        return xh_event_picture_type;
    }

    public void setXh_event_num(String xh_event_num) {
        this.xh_event_num = xh_event_num;
    }

    public void setXh_event_picture_name(String xh_event_picture_name) {
        this.xh_event_picture_name = xh_event_picture_name;
    }

    public void setXh_event_picture_type(int xh_event_picture_type) {
        this.xh_event_picture_type = xh_event_picture_type;
    }
}
