/*
 * Serializable holder that pairs a coordinate text with a label and exposes both only through
 * getters.
 */
package cn.dradavo.mapzone.fragment;

import java.io.Serializable;

public class CoordinateEntry implements Serializable {
    private String text;
    private String label;

    public String getLabel() {
        return this.label;
    }

    public String getText() {
        return this.text;
    }

    public CoordinateEntry() {
    }

    public CoordinateEntry(String text, String label, int index, String unit) {
        this.text = text;
        // The label must be non-null, because toLowerCase is called on it, and it is always stored
        // lower-cased.
        this.label = label.toLowerCase();
    }
}
