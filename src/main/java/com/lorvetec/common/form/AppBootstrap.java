package com.lorvetec.common.form;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lorvetec.common.activity.FormActivity;
import com.lorvetec.common.form.cell.FormDefinition;

import java.util.HashMap;

/**
 * The process-wide register of form definitions, by form id or table name (case ignored).
 */
public class AppBootstrap {
    private static final AppBootstrap instance = new AppBootstrap();
    private final HashMap<String, FormDefinition> forms = new HashMap<>();
    private Context context;

    private AppBootstrap() {
    }

    public static AppBootstrap getInstance() {
        return instance;
    }

    /**
     * The key a form of the table is registered under.
     */
    public static String buildFormKey(String tableName) {
        return tableName == null ? "" : tableName.trim().toUpperCase();
    }

    /**
     * Opens the registered form in a FormActivity.
     */
    public static void startForm(Context context, String title, String formId) {
        Intent intent = new Intent(context, FormActivity.class);
        intent.putExtra("formId", formId);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    public void init(Context context) {
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    public synchronized void registerForm(FormDefinition form) {
        if (form != null && !TextUtils.isEmpty(form.getFormId())) {
            forms.put(buildFormKey(form.getFormId()), form);
        }
    }

    public void addFormDefinition(FormDefinition form) {
        registerForm(form);
    }

    public synchronized FormDefinition getForm(String formId) {
        return forms.get(buildFormKey(formId));
    }

    public FormDefinition getFormDefinition(String key) {
        return getForm(key);
    }
}
