package cn.dradavo.mapzone.bean;

/** A table's (or field's) name and the alias shown for it. */
public class TableNameBean {
    private String tableName;
    private String tableAliasName;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getTableAliasName() {
        return tableAliasName;
    }

    public void setTableAliasName(String tableAliasName) {
        this.tableAliasName = tableAliasName;
    }
}
