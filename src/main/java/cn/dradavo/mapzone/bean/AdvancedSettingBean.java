package cn.dradavo.mapzone.bean;

/**
 * One field of the layer in the advanced-setting editor: its name, the alias shown for it, and
 * whether the edited text uses it ("[name]").
 */
public class AdvancedSettingBean {
    private String fieldName;
    private String fieldAliasName;
    private boolean select;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldAliasName() {
        return fieldAliasName;
    }

    public void setFieldAliasName(String fieldAliasName) {
        this.fieldAliasName = fieldAliasName;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
