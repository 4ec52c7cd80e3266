/*
 * Callbacks through which a choice adapter reports an entry being confirmed or selected, each with
 * its selected state.
 */
package com.lorvetec.common.dialog;

import com.lorvetec.common.dict.DictEntry;

public interface ItemSelectListener {

    /**
     * 表格列表单条记录确认选中时回调该函数
     */
    public boolean onItemConfirm(DictEntry dict, boolean selected);

    /**
     * 表格列表单条记录被选中时回调该函数
     */
    public boolean onItemSelected(DictEntry dict, boolean selected);
}
