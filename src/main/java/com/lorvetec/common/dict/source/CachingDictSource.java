/*
 * Serves dictionaries fetched from a remote URL through DictRemoteLoader. Each result is kept in
 * the inherited name-keyed cache, whose limit here is 500, so repeated requests for the same key
 * skip the network.
 */
package com.lorvetec.common.dict.source;

import android.text.TextUtils;

import com.lorvetec.common.dict.DictData;
import com.lorvetec.common.dict.remote.DictRemoteLoader;
import com.lorvetec.common.f.validation.ResultCallback;
import com.lorvetec.common.form.cell.FormCell;
import com.lorvetec.common.form.cell.FormModel;
import com.calvira.dradavo.task2.TaskCallback;

public class CachingDictSource extends DictSourceCache {

    private final String remoteUrl;

    public CachingDictSource(String name, String remoteUrl) {
        super(name);
        this.remoteUrl = remoteUrl;
        setCapacity(500);
    }

    @Override
    public void load(FormCell cell, FormModel form, final ResultCallback<DictData> callback) {
        String dictName = cell.resolveDictionaryKey();
        String linkedValue = "";
        if (null != form && cell.hasLinkedCell()) {
            linkedValue = form.getValue(cell.getParentField());
        }
        // The key is the linked parent field's value when there is one, otherwise the cell's
        // dictionary key. Example: a child cell whose parent field holds "11" asks for the
        // children of "11".
        if (TextUtils.isEmpty(linkedValue)) {
            linkedValue = dictName;
        }
        final String key = linkedValue;
        DictData cachedDict = getDict(key);
        if (cachedDict != null) {
            callback.onSuccess(cachedDict);
            return;
        }
        DictRemoteLoader.fetchChildren(remoteUrl, key, new TaskCallback<DictData>() {
            @Override
            protected void process(int code, String message, DictData result) throws Exception {
                if (code == 0) {
                    // Caching before the callback relies on the DictData name equalling the
                    // requested key, which fetchChildren sets.
                    cacheDict(result);
                    callback.onSuccess(result);
                } else {
                    callback.onError(message);
                }
            }
        });
    }
}
