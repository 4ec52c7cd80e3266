package com.lorvetec.common.form;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.TableInfo;
import com.lorvetec.common.activity.FormActivity;
import com.lorvetec.common.core.manager.FormManager;
import com.lorvetec.common.f.validation.ParentFieldResolver;
import com.lorvetec.common.form.cell.FormDefinition;
import com.lorvetec.common.formview.view.MzFormView;
import com.lorvetec.common.model.FormLoadListener;
import com.lorvetec.common.util.FormJsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import cn.dradavo.mapzone.common.TableCache;

/**
 * The process-wide register of form definitions, by form id or table name (case ignored).
 */
public class AppBootstrap {
    private static final AppBootstrap instance = new AppBootstrap();
    private final HashMap<String, FormDefinition> forms = new HashMap<>();
    private Context context;
    private String formPath;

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

    /**
     * The form folder last loaded, or null before any.
     */
    public String getFormPath() {
        return formPath;
    }

    /**
     * Registers each form file (*.json) of the project's form folder; a file that can't be read
     * or parsed is told to the listener.
     */
    public void loadLayerForms(Context context, String path, FormLoadListener listener) {
        File[] files = TextUtils.isEmpty(path) ? null : new File(path).listFiles();
        if (files == null) {
            return;
        }
        formPath = path;
        for (File file : files) {
            if (!file.getName().toLowerCase().endsWith(".json")) {
                continue;
            }
            try {
                String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                FormDefinition form = FormJsonParser.parse(json, listener);
                if (form != null) {
                    // the form of a layer (its id is the table's name) lists its fields' project dictionaries
                    form.setAdjunctModel(new ParentFieldResolver((field, parent) -> {
                        TableInfo table = ConfigManager.getInstance().getTableInfo(form.getFormId());
                        return TableCache.buildCacheFromTable(table == null ? null : table.getField(field));
                    }));
                }
                registerForm(form);
                if (form != null && !TextUtils.isEmpty(form.getFormId())) {
                    FormManager.getInstance().putFormInfo(new MzFormView.FormInfo(form.getFormId(), path));
                }
            } catch (IOException e) {
                listener.addPending(file.getName(), 0, "表单读取失败：" + e.getMessage());
            }
        }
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

    /**
     * Registers the forms of a settings file of the app's assets (a form JSON); nothing when the
     * app ships no such file.
     */
    public void loadSettings(Context context, String assetPath) {
        init(context);
        try (java.io.InputStream in = context.getAssets().open(assetPath)) {
            java.io.ByteArrayOutputStream text = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
            registerForm(FormJsonParser.parseForm(text.toString("UTF-8")));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
