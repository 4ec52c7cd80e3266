package com.lorvetec.common.model;

import com.lorvetec.common.form.cell.FormCell;

import java.util.List;

/**
 * A saved field template: its id, the form it belongs to, its owner, its name and order, and the
 * fields it holds.
 */
public class FieldSource {
    private String id;
    private String formId;
    private String userId;
    private String templateName;
    private int order;
    private List<FormCell> fields;

    public FieldSource(String id, String formId, String userId, String templateName, int order) {
        this.id = id;
        this.formId = formId;
        this.userId = userId;
        this.templateName = templateName;
        this.order = order;
    }

    public String getId() {
        return id;
    }

    public String getFormId() {
        return formId;
    }

    public String getUserId() {
        return userId;
    }

    public String getTemplateName() {
        return templateName;
    }

    public int getOrder() {
        return order;
    }

    public List<FormCell> getFields() {
        return fields;
    }

    public void setFields(List<FormCell> fields) {
        this.fields = fields;
    }
}
