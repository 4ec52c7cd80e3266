/*
 * Adapts a FormDelegate to the LegacyFormProvider type so that
 * FormProviderRegistry.registerDelegate can store it among legacy providers. Loader creation, form
 * building, form-id mapping, config, layers, field views and the three host operations are
 * forwarded unchanged to the wrapped delegate. The listener methods do nothing, getParams and
 * getProviderName return null, and openForm returns false. The edit check is inherited from
 * LegacyFormProvider and is given this wrapper, not the delegate.
 */
package com.lorvetec.common.f.provider;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lorvetec.common.f.callback.FormHost;
import com.lorvetec.common.f.callback.FormLoader;
import com.lorvetec.common.f.validation.DictResolver;
import com.lorvetec.common.form.cell.FormCell;
import com.lorvetec.common.form.cell.FormModel;
import com.lorvetec.common.form.cell.MediaItem;
import com.lorvetec.common.formview.view.MzFormView;
import com.lorvetec.common.model.FormConfig;
import com.lorvetec.common.model.FormItem;

import java.util.HashMap;
import java.util.List;

public class DelegateProvider extends LegacyFormProvider {
    /**
     * Assigned only by the constructor; a null delegate makes every forwarding method throw
     * NullPointerException, though the registry wraps only non-null delegates.
     */
    private FormDelegate delegate;

    public DelegateProvider(FormDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public FormLoader createFormLoader(String formId, String recordId) {
        return delegate.createFormLoader(formId, recordId);
    }

    @Override
    public FormModel getForm2(String s, String s1) {
        return delegate.getForm2(s, s1);
    }

    @Override
    public String getFormId(String s) {
        return delegate.getFormId(s);
    }

    @Override
    public FormConfig getConfig() {
        return delegate.getConfig();
    }

    @Override
    public HashMap<String, String> getParams() {
        // The delegate's own getParams is not consulted.
        return null;
    }

    @Override
    public List<FormItem> getLayers(String s) {
        return delegate.getLayers(s);
    }

    @Override
    public boolean applyLayer(MzFormView formView, FormItem item) {
        return delegate.applyLayer(formView, item);
    }

    @Override
    public View createFieldView(Context context, ViewGroup parent, FormCell cell) {
        return delegate.createFieldView(context, parent, cell);
    }

    @Override
    public void bindFieldView(View widget, FormCell cell, FormModel form) {
        delegate.bindFieldView(widget, cell, form);
    }

    @Override
    public void registerListener(MediaItem listener) {

    }

    @Override
    public void unregisterListener(MediaItem listener) {

    }

    @Override
    public void attachListener(String targetTag, DictResolver resolver) {

    }

    @Override
    public boolean validateHost(FormHost host, String columnKey, String columnValue) {
        return delegate.validateHost(host, columnKey, columnValue);
    }

    @Override
    public void applyHostValue(FormHost host, String columnKey, String columnValue) {
        delegate.applyHostValue(host, columnKey, columnValue);
    }

    @Override
    public void bindHost(FormHost host, FormModel data) {
        delegate.bindHost(host, data);
    }

    @Override
    public boolean openForm(Activity activity, FormModel form, MzFormView formView) {
        // FormDelegate.openForm is not called, so a delegate that overrides that default is
        // bypassed.
        return false;
    }

    @Override
    public String getProviderName() {
        return null;
    }
}
