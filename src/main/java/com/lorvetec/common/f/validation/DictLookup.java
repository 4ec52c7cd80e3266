/*
 * Synchronous lookup that returns dictionary data, or null, by name and parent value.
 */
package com.lorvetec.common.f.validation;

import com.lorvetec.common.dict.DictData;

public interface DictLookup {
    /**
     * 根据码表名称和父级联value值查询字典数据
     */
    DictData findDictionary(String tag, String parentValue);
}
