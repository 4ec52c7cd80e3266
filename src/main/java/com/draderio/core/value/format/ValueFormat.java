package com.draderio.core.value.format;

/**
 * How a field's value is shown and entered.
 */
public enum ValueFormat {
    UniValueFormatText, UniValueFormatInt, UniValueFormatDouble, UniValueFormatDate, UniValueFormatTime,
    UniValueFormatDateAndTime, UniValueFormatLevelDictionary, UniValueFormatNoLevelDictionary,
    UniValueFormatLayoutDictionary;

    /** The text size values are shown in, once a list sets it. */
    private float size;

    /** The format a list shows values in when a field names none: plain text. */
    public static ValueFormat create() {
        return UniValueFormatText;
    }

    public void setSize(float size) {
        this.size = size;
    }
}
