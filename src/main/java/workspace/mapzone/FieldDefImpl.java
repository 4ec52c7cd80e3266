package workspace.mapzone;

import com.lorvetec.api.spatialdatabase.mzFieldInfo;

import workspace.model.FieldDef;

public class FieldDefImpl extends FieldDef {

    /**
     * One native field info per definition; getFieldInfo returns this same object, so later setter
     * calls still act on it.
     */
    private mzFieldInfo fieldInfo = new mzFieldInfo();

    public FieldDefImpl() {
    }

    public void setName(String name) {
        fieldInfo.a(name);
    }

    public void setAlias(String alias) {
        fieldInfo.b(alias);
    }

    public void setDigits(int len2) {
        fieldInfo.c(len2);
    }

    public void setLength(int len) {
        fieldInfo.a(len);
    }

    public void setPrecision(int precision) {
        fieldInfo.b(precision);
    }

    public void setNullable(boolean bCanEmpty) {
        fieldInfo.a(bCanEmpty);
    }

    public mzFieldInfo getFieldInfo() {
        return fieldInfo;
    }
}
