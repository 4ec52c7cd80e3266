package com.draderio.base.data.table;

import com.draderio.core.data.model.ParentRelation;
import com.draderio.core.data.table.DataRow;

/**
 * A parent-child relation as the form screens name it: the parent's field(s), the child's
 * relation fields and the value that links a parent record to its children.
 */
public class RelationField extends ParentRelation {

    public RelationField(String parentKeyFields, String childKeyFields, String relationType) {
        super(parentKeyFields, childKeyFields, relationType);
    }

    public String getFieldName() {
        return getParentKeyFields();
    }

    public String getRelationFields() {
        return getChildKeyFields();
    }

    public String getRelationValue(DataRow parent) {
        return getParentKeyValue(parent);
    }
}
