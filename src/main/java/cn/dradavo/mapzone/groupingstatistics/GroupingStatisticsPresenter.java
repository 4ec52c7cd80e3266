/*
 * Builds one SQL query from a GroupingInfo and draws its result as rows of text views in the
 * container. showStatistics clears the container, looks up the table through ConfigManager, and
 * aliases every grouping field and then every summed field as c0, c1 and so on in column order. It
 * then reads each result cell back by that alias, under a header row made of the fields' display
 * names.
 */
package cn.dradavo.mapzone.groupingstatistics;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.FieldInfo;
import com.draderio.core.data.table.QueryResult;
import com.draderio.core.data.table.TableInfo;

import java.util.ArrayList;

/**
 * Shows a grouped statistics as a table in the given view: one row per group of the grouping
 * fields' values, with the sum of each statistics field, from the table's records that pass the
 * filter.
 */
public class GroupingStatisticsPresenter {
    private final ViewGroup container;

    public GroupingStatisticsPresenter(ViewGroup container) {
        this.container = container;
    }

    public void showStatistics(GroupingInfo info) {
        // The container is cleared first, so an unknown table or empty field lists leave an empty
        // view instead of the previous result.
        container.removeAllViews();
        TableInfo table = ConfigManager.getInstance().getTable(info.getTableName());
        if (table == null) {
            return;
        }
        ArrayList<String> groups = info.getGroupingFields();
        ArrayList<String> sums = info.getStatisticsFields();
        ArrayList<String> headers = new ArrayList<>();
        StringBuilder select = new StringBuilder();
        for (int i = 0; i < groups.size(); i++) {
            // Columns are aliased by position: with groups [A, B] and sums [S], the query selects
            // A AS c0, B AS c1 and SUM(CAST(S AS REAL)) AS c2. The read loop below depends on this
            // order matching headers.
            select.append(select.length() == 0 ? "" : ", ").append(groups.get(i)).append(" AS c").append(i);
            headers.add(displayName(table, groups.get(i)));
        }
        for (int i = 0; i < sums.size(); i++) {
            // Casting to REAL makes values stored as text add up as numbers.
            select.append(select.length() == 0 ? "" : ", ").append("SUM(CAST(").append(sums.get(i))
                .append(" AS REAL)) AS c").append(groups.size() + i);
            headers.add(displayName(table, sums.get(i)));
        }
        if (select.length() == 0) {
            return;
        }
        StringBuilder sql = new StringBuilder("SELECT ").append(select).append(" FROM ").append(info.getTableName());
        if (!TextUtils.isEmpty(info.getFilterSql())) {
            sql.append(" WHERE ").append(info.getFilterSql());
        }
        // Without grouping fields there is no GROUP BY, so the query returns a single row of sums
        // over all filtered records.
        if (!groups.isEmpty()) {
            String by = TextUtils.join(", ", groups);
            sql.append(" GROUP BY ").append(by).append(" ORDER BY ").append(by);
        }
        QueryResult result = table.getDataSource().executeQuery(sql.toString());
        container.addView(row(headers));
        for (int r = 0; r < result.getCount(); r++) {
            CheckErrorRecord record = result.getRecord(r);
            ArrayList<String> cells = new ArrayList<>();
            for (int c = 0; c < headers.size(); c++) {
                String value = record.getValue("c" + c);
                // A null result value, such as a null group value, shows as an empty cell.
                cells.add(value == null ? "" : value);
            }
            container.addView(row(cells));
        }
    }

    private static String displayName(TableInfo table, String fieldName) {
        FieldInfo field = table.getField(fieldName);
        // Falls back to the raw field name when the table has no such field or the field's display
        // name is empty.
        return field == null || TextUtils.isEmpty(field.displayName) ? fieldName : field.displayName;
    }

    private LinearLayout row(ArrayList<String> cells) {
        Context context = container.getContext();
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Outside a fixed width (the result page's side scroll) each cell is as wide as the widest one.
        row.setMeasureWithLargestChildEnabled(true);
        for (String cell : cells) {
            TextView text = new TextView(context);
            text.setText(cell);
            text.setPadding(8, 8, 8, 8);
            // Zero width with weight 1 splits the row's width equally among its cells.
            row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        return row;
    }
}
