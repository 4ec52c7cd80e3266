/*
 * Receives the result of loading a dictionary for a SwitchCellView: on success it stores the
 * dictionary on the view and posts a DictionaryLoadedRunnable, and on failure it posts an
 * ErrorMessageRunnable carrying the message.
 */
package com.lorvetec.common.formview.view;

import com.lorvetec.common.dict.DictData;
import com.lorvetec.common.f.validation.ResultCallback;

/**
 * 字典加载回调，结果通过 post 交给视图处理
 */
class DictionaryCallback implements ResultCallback<DictData> {
    final SwitchCellView owner;
    final String text;
    DictionaryCallback(SwitchCellView owner, String text) {
        this.owner = owner;
        this.text = text;
    }
    @Override
    public void onSuccess(DictData data) {
        owner.setDictionary(data);
        owner.post(new DictionaryLoadedRunnable(this));
    }

    @Override
    public void onError(String message) {
        owner.post(new ErrorMessageRunnable(this, message));
    }

}
