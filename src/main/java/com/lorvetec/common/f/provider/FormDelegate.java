/*
 * Callbacks a delegate supplies beyond the inherited cell callbacks: a loader for a record, a
 * layer's FormItems, a built form model, the tag-to-form-id mapping, applying a layer to the view,
 * and the config.
 */
package com.lorvetec.common.f.provider;

import android.app.Activity;

import com.lorvetec.common.f.callback.FormLoader;
import com.lorvetec.common.form.cell.FormModel;
import com.lorvetec.common.formview.view.MzFormView;
import com.lorvetec.common.model.FormConfig;
import com.lorvetec.common.model.FormItem;

import java.util.List;

public interface FormDelegate extends MzFormView.CellCallback {

    FormLoader createFormLoader(String layerName, String recordId);

    List<FormItem> getLayers(String layerId);

    FormModel getForm2(String tag, String layer);

    String getFormId(String tag);

    boolean applyLayer(MzFormView view, FormItem item);

    FormConfig getConfig();

    /**
     * Defaults to false; DelegateProvider.openForm never calls it.
     */
    default boolean openForm(Activity activity, FormModel formModel, MzFormView view) {
        return false;
    }
}
