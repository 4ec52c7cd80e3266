package com.lorvetec.common.core.manager;

import com.lorvetec.common.formview.view.MzFormView;

import java.util.HashMap;
import java.util.Map;

/**
 * The forms loaded in this process, by form id.
 */
public class FormManager {
    private static FormManager instance;
    private final Map<String, MzFormView.FormInfo> forms = new HashMap<String, MzFormView.FormInfo>();

    private FormManager() {
    }

    public static synchronized FormManager getInstance() {
        if (instance == null) {
            instance = new FormManager();
        }
        return instance;
    }

    /**
     * A later form with the same id replaces the earlier one.
     */
    public synchronized void putFormInfo(MzFormView.FormInfo formInfo) {
        forms.put(formInfo.getFormId(), formInfo);
    }

    /**
     * Null when no form with this id was put.
     */
    public synchronized MzFormView.FormInfo getFormInfo(String formId) {
        return formId == null ? null : forms.get(formId);
    }
}
