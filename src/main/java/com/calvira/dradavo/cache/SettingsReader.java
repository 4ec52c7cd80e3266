package com.calvira.dradavo.cache;

public interface SettingsReader {
    /**
     * 从Settings中读取
     * @param name 名称
     * @param defaultValue 值
     * @return 读取结果
     */
    float getFloat(String name, float defaultValue);

    /**
     * Boolean counterpart of getFloat, with defaultValue as the fallback argument.
     */
    boolean getBoolean(String name, boolean defaultValue);
}
