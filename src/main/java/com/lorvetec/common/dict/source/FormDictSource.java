/*
 * Registers as the in-memory source named "FORM", the registry's default source name.
 */
package com.lorvetec.common.dict.source;

/**
 * 表单字典，使用表单的自定义的字典列表的字典解析器。
 *
 */
public class FormDictSource extends MemoryDictSource {
    public FormDictSource() {
        super("FORM");
    }
}
