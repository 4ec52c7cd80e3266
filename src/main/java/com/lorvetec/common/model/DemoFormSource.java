package com.lorvetec.common.model;

import android.content.Context;

import com.lorvetec.common.dict.MemoryDictCache;
import com.lorvetec.common.dict.source.DictSourceRegistry;
import com.lorvetec.common.form.AppBootstrap;
import com.lorvetec.common.form.cell.FormDefinition;
import com.lorvetec.common.util.FormJsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The demo screen's form (assets/forms/new_form_demo.json, a cell of each kind) with the memory
 * dictionaries, registered with AppBootstrap by prepare.
 */
public class DemoFormSource {
    private static final String FORM_FILE = "forms/new_form_demo.json";
    private String formId;

    /**
     * Reads and registers the form; the form id stays null when the file can't be read or parsed.
     */
    public void prepare(Context context) {
        try (InputStream in = context.getAssets().open(FORM_FILE)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            FormDefinition form = FormJsonParser.parseForm(out.toString("UTF-8"));
            if (form != null) {
                // the demo's dictionaries are those the home screen put in the memory cache
                DictSourceRegistry dictionaries = new DictSourceRegistry();
                dictionaries.registerCodeTable(MemoryDictCache.getInstance());
                form.setAdjunctModel(dictionaries);
                AppBootstrap.getInstance().registerForm(form);
                formId = form.getFormId();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getFormId() {
        return formId;
    }
}
