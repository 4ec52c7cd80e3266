package cn.dradavo.mapzone.fragment;

/**
 * The form of a child table's record in the details screens' sidebar: the sidebar form opened by
 * a key value and the name of the key field (or comma lists of both) instead of the table's own
 * primary key.
 */
public class DataFragment extends SidebarFormFragment {

    public static DataFragment createDataFragment(String tableName, String pkValue, String pkName, int containerId) {
        DataFragment fragment = new DataFragment();
        fragment.setTableName(tableName);
        fragment.setPrimaryKeyValue(pkValue);
        fragment.setContainerId(containerId);
        // Set after the table, whose configured key it replaces.
        fragment.setPrimaryKeyName(pkName);
        return fragment;
    }
}
