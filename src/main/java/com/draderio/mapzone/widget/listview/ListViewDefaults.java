package com.draderio.mapzone.widget.listview;

/**
 * Sizes the list widgets fall back to before they are measured.
 */
class ListViewDefaults {

    /** A column's width in pixels while the list has no measured width. */
    static final float DEFAULT_COLUMN_WIDTH = 200f;
}
