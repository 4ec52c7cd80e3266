/*
 * Satisfies LegacyFormProvider and FormFieldSource without supplying anything, whatever arguments
 * arrive, null included. Each lookup returns null, both boolean answers are false, and the
 * listener and binding methods do nothing. A caller that uses a returned list, loader, model,
 * config, id, name or view without a null check fails with a NullPointerException.
 */
package cn.dradavo.mapzone.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lorvetec.common.f.callback.FormHost;
import com.lorvetec.common.f.callback.FormLoader;
import com.lorvetec.common.f.provider.LegacyFormProvider;
import com.lorvetec.common.f.validation.DictResolver;
import com.lorvetec.common.form.cell.FormCell;
import com.lorvetec.common.form.cell.FormModel;
import com.lorvetec.common.formview.view.MzFormView;
import com.lorvetec.common.model.FormConfig;
import com.lorvetec.common.model.FormItem;

import java.util.List;

import cn.dradavo.mapzone.common.form.TabItem;

/**
 * 图层表单的提供者：表单、字段和水印都取表本身的设置（各项答空），附件单元格按表单ID找到它。
 */
public class LayerFormProvider extends LegacyFormProvider implements FormFieldSource {

    @Override
    public List<TabItem> getFormFields(String tableName) {
        // Returns null, not an empty list, for any table name.
        return null;
    }

    @Override
    public void attachListener(String column, DictResolver resolver) {
    }

    @Override
    public FormLoader createFormLoader(String layerName, String recordId) {
        return null;
    }

    @Override
    public List<FormItem> getLayers(String layerId) {
        return null;
    }

    @Override
    public FormModel getForm2(String tag, String layer) {
        return null;
    }

    @Override
    public String getFormId(String tag) {
        return null;
    }

    @Override
    public boolean applyLayer(MzFormView view, FormItem item) {
        // Returns false for every view and item; neither argument is read.
        return false;
    }

    @Override
    public FormConfig getConfig() {
        return null;
    }

    @Override
    public String getProviderName() {
        return null;
    }

    @Override
    public View createFieldView(Context context, ViewGroup parent, FormCell cell) {
        // No view is created, and parent is left unchanged.
        return null;
    }

    @Override
    public void bindFieldView(View cellView, FormCell cell, FormModel values) {
    }

    @Override
    public void applyHostValue(FormHost formView, String key, String value) {
    }

    @Override
    public boolean validateHost(FormHost formView, String key, String value) {
        // Returns false for any key and value, since neither is read.
        return false;
    }

    @Override
    public void bindHost(FormHost formView, FormModel dataBean) {
    }
}
