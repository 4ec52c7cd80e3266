package cn.dradavo.mapzone.bean;

/**
 * A parent record on the way back from a child form: its table, the key field and value that
 * select it, and the relation it was opened by (0 one-to-one, 1 one-to-many).
 */
public class ParentTableBean {
    private final String parentPrimaryKeyFieldName;
    private final String parentPrimaryKeyValue;
    private final String parentTableName;
    private final int relationType;

    public ParentTableBean(String parentPrimaryKeyFieldName, String parentPrimaryKeyValue, String parentTableName,
            int relationType) {
        this.parentPrimaryKeyFieldName = parentPrimaryKeyFieldName;
        this.parentPrimaryKeyValue = parentPrimaryKeyValue;
        this.parentTableName = parentTableName;
        this.relationType = relationType;
    }

    public String getParentPrimaryKeyFieldName() {
        return parentPrimaryKeyFieldName;
    }

    public String getParentPrimaryKeyValue() {
        return parentPrimaryKeyValue;
    }

    public String getParentTableName() {
        return parentTableName;
    }
}
