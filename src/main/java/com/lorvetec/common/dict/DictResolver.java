package com.lorvetec.common.dict;

import com.lorvetec.common.dict.source.DictSource;

/**
 * 字典解析器。
 *
 */
public interface DictResolver {

    /**
     * 解析指定名称的字典。
     *
     * @return 字典来源。
     */
    DictSource resolve(String dictName, String linkedValue);
}
