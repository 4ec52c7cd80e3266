/*
 * Builds a native field description through setters; FieldListImpl reads it back with getFieldInfo
 * and adds it to the list that is passed to layer creation.
 */
package workspace.mapzone;

import com.lorvetec.api.spatialdatabase.mzFieldInfo;

import workspace.model.FieldDef;

public class FieldDefImpl extends FieldDef {

    /**
     * Each definition owns its native field info from construction, so every setter writes
     * straight into it.
     */
    private mzFieldInfo fieldInfo = new mzFieldInfo();

    public FieldDefImpl() {
    }

    public void setName(String name) {
        fieldInfo.setName(name);
    }

    public void setAlias(String alias) {
        fieldInfo.setAlias(alias);
    }

    public void setDigits(int len2) {
        fieldInfo.setPrecision(len2);
    }

    public void setLength(int len) {
        fieldInfo.setLength(len);
    }

    public void setPrecision(int precision) {
        fieldInfo.setType(precision);
    }

    public void setNullable(boolean bCanEmpty) {
        fieldInfo.setNullable(bCanEmpty);
    }

    public mzFieldInfo getFieldInfo() {
        return fieldInfo;
    }
}
