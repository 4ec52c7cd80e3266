/*
 * Resolves a cell's dictionary through a DictLookup and follows cascades. For a cell with a linked
 * parent, the parent's dictionary is resolved first in the same way. The parent's current form
 * value is then translated to an entry key, and that key becomes the parent code for the cell's
 * own lookup. Results arrive only through the callback. The code-table methods keep nothing.
 */
package com.lorvetec.common.f.validation;

import android.text.TextUtils;

import com.lorvetec.common.dict.DictData;
import com.lorvetec.common.dict.DictEntry;
import com.lorvetec.common.dict.source.DictSource;
import com.lorvetec.common.form.cell.FormCell;
import com.lorvetec.common.form.cell.FormModel;

public class ParentFieldResolver implements DictResolver {

    private DictLookup dictProvider;

    public ParentFieldResolver(DictLookup dictProvider) {
        this.dictProvider = dictProvider;
    }

    @Override
    public DictSource getCodeTable(String formCode) {
        return null;
    }

    @Override
    public boolean registerCodeTable(DictSource dictionaries) {

        return false;
    }


    @Override
    public boolean resolveParentValue(FormCell cell, FormModel form, ResultCallback<DictData> callback) {
        // Each level recurses once more, so the chain of linked cells must end; the top cell is
        // looked up with an empty parent code.
        if (cell.hasLinkedCell()) {
            // 先取父级联字段的字典，再用父级的code查当前字段的字典
            resolveParentValue(cell.getLinkedCell(), form, new ResultCallback<DictData>() {
                @Override
                public void onSuccess(DictData entity) {
                    FormCell parentCell = cell.getLinkedCell();
                    String value = form.getValue(parentCell.getDataKey());
                    if (TextUtils.isEmpty(value)) {
                        callback.onError("父级联字段【" + parentCell.getTitle() + "】没有值。");
                        return;
                    }
                    DictEntry entry = entity.getEntry(value);
                    if (entry == null) {
                        callback.onError("父级联字段【" + parentCell.getTitle() + "】翻译code失败。");
                        return;
                    }
                    // For example, a parent value "A" whose entry has key "01" makes this cell's
                    // lookup use parent code "01".
                    String parentCode = entry.getKey();
                    lookupDictionary("", cell.resolveDictionaryKey(), parentCode, callback);
                }

                @Override
                public void onError(String errorMessage) {
                    FormCell parentCell = cell.getLinkedCell();
                    // A failure at any higher level is replaced by this message, which names only
                    // the immediate parent, so the earlier text is lost.
                    callback.onError("父级联字段【" + parentCell.getTitle() + "】没获取到字典。");
                }
            });
        } else {
            lookupDictionary("", cell.resolveDictionaryKey(), "", callback);
        }
        // The result comes through the callback, not this return value.
        return false;
    }

    public boolean lookupDictionary(String tag, String key, String parentCode, ResultCallback<DictData> callback) {
        DictData dictData = dictProvider.findDictionary(key, parentCode);
        if (dictData != null) {
            callback.onSuccess(dictData);
        } else {
            String text = "获取" + key + "字典失败";
            // The parent code is appended to the message only when it is non-empty, as for
            // cascaded cells.
            if (!TextUtils.isEmpty(parentCode)) {
                text += ",父级节点的值等于" + parentCode;
            }
            callback.onError(text);
        }
        return true;
    }
}
