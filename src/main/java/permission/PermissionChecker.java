package permission;

/**
 * Decides whether the user may add records to a table.
 */
public interface PermissionChecker {
    boolean canAdd(String tableName);
}
