package com.draderio.core.value.format;

/**
 * How a field's value is shown and entered.
 */
public enum ValueFormat {
    UniValueFormatText, UniValueFormatInt, UniValueFormatDouble, UniValueFormatDate, UniValueFormatTime,
    UniValueFormatDateAndTime, UniValueFormatLevelDictionary, UniValueFormatNoLevelDictionary,
    UniValueFormatLayoutDictionary
}
