package com.lorvetec.common.model;

import com.lorvetec.common.form.cell.FieldType;
import com.lorvetec.common.form.cell.FormDefinition;
import com.lorvetec.common.form.cell.FormModel;

/**
 * Fills a record's computed fields (area, retrieved values) by a field's rule before the record
 * opens; the host application supplies it.
 */
public abstract class DynamicValueSaver {
    /**
     * @return true when a value of the record was changed
     */
    public abstract boolean apply(FormDefinition form, FieldType rule, FormModel record);
}
