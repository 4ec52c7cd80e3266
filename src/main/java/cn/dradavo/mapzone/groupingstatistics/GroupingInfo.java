package cn.dradavo.mapzone.groupingstatistics;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What a grouped statistics of a table is made of: the fields it groups by, the fields it sums,
 * and the filter of the records it counts. Passed between the statistics screens as an extra.
 */
public class GroupingInfo implements Serializable {
    private final String tableName;
    private ArrayList<String> groupingFields = new ArrayList<>();
    private ArrayList<String> statisticsFields = new ArrayList<>();
    private String filterSql = "";
    private boolean useAbsolutePath;

    public GroupingInfo(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public ArrayList<String> getGroupingFields() {
        return groupingFields;
    }

    public void setGroupingFields(ArrayList<String> groupingFields) {
        this.groupingFields = groupingFields;
    }

    public ArrayList<String> getStatisticsFields() {
        return statisticsFields;
    }

    public void setStatisticsFields(ArrayList<String> statisticsFields) {
        this.statisticsFields = statisticsFields;
    }

    public String getFilterSql() {
        return filterSql;
    }

    public void setFilterSql(String filterSql) {
        this.filterSql = filterSql;
    }

    /** The table is named by its full path when the statistics run. */
    public void setUseAbsolutePath(boolean useAbsolutePath) {
        this.useAbsolutePath = useAbsolutePath;
    }

    /** The name of the saved analysis these statistics run. */
    private String analyzeName;
    /** Whether a total row of each summed field follows the groups. */
    private boolean showTotal;

    public void setAnalyzeName(String analyzeName) {
        this.analyzeName = analyzeName;
    }

    public boolean isShowTotal() {
        return showTotal;
    }

    public void setShowTotal(boolean showTotal) {
        this.showTotal = showTotal;
    }
}
