/*
 * Pages through the results of a query on one table. data holds the current page, whose first
 * record sits at the absolute index queryBean.offset. getDataRow turns an absolute index into a
 * record: it checks the cache first, and if the index is outside the current page it moves one
 * page back or forward, reloading with LIMIT/OFFSET. The page moves by changing queryBean.offset
 * itself, so the change is shared with anything else that holds that queryBean. Titles come from
 * the table's field info.
 */
package cn.dradavo.mapzone.bean;

import android.util.SparseArray;

import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.FieldInfo;
import com.draderio.core.data.table.TableInfo;
import com.draderio.mapzone.data.provider.DataProvider;
import com.draderio.mapzone.widget.query.QueryWidget;

import java.util.ArrayList;
import java.util.LinkedList;

public class QueryData {
    public ArrayList<CheckErrorRecord> data = new ArrayList<>();
    /**
     * Keyed by absolute index, not by position within the page.
     */
    public SparseArray<CheckErrorRecord> cache = new SparseArray<>();

    /**
     * 缓存的索引，超过一页时移除最早的
     */
    private LinkedList<Integer> cacheIndexs = new LinkedList<>();

    public int position = -1;// 实际地物的位置

    public QueryWidget.QueryBean queryBean;

    private int pageSize;

    public QueryData(ArrayList<CheckErrorRecord> data, int position,
                     QueryWidget.QueryBean queryBean) {
        super();
        this.data = data;
        // position is made absolute: position 3 with offset 20 is stored as 23.
        this.position = position + queryBean.offset;
        this.queryBean = queryBean;
        this.pageSize = this.queryBean.pageSize;
    }

    private void addCache(int index, CheckErrorRecord row) {
        cache.put(index, row);
        cacheIndexs.add(index);
        if (cacheIndexs.size() > pageSize) {
            int i = cacheIndexs.remove(0);
            cache.remove(i);

        }

    }

    private String[] createTitles(String tableId, String[] fields) {

        TableInfo ti = ConfigManager.getInstance().findTableInfo(tableId);
        if (ti == null) {
            // With no table info, the raw field names serve as titles.
            return fields;
        }
        String[] titles = new String[fields.length];
        for (int i = 0; i < titles.length; i++) {
            FieldInfo fi = ti.getField(fields[i]);
            if (fi == null) {
                titles[i] = fields[i];
            } else {
                // A field with known info is titled by that FieldInfo's toString.
                titles[i] = fi.toString();
            }
        }
        return titles;

    }

    /**
     * 前一页
     */
    private void lastPager() {

        // Clamped at zero: offset 10 with pageSize 20 goes back to 0, not -10.
        queryBean.offset = Math.max(queryBean.offset - queryBean.pageSize, 0);
        data = loadData();

    }

    private ArrayList<CheckErrorRecord> loadData() {
        // With pageSize 20 and offset 40 this yields " LIMIT 20 OFFSET 40", passed as the last
        // argument to provider.query.
        String filterSql = " LIMIT " + java.lang.Integer.toString(queryBean.pageSize)
                + " OFFSET " + java.lang.Integer.toString(queryBean.offset);
        TableInfo ti = ConfigManager.getInstance().getTableInfo(
                (queryBean.tableId));
        // An unknown table gives an empty page, so getDataRow then returns null for any index not
        // already cached.
        if (ti == null) {
            return new ArrayList<CheckErrorRecord>();
        }

        DataProvider provider = ti.getDataProvider();
        return provider.query(queryBean.tableId, queryBean.filter, queryBean.orderBy,
                "", filterSql).getRecords();

    }

    /**
     * 后一页
     */
    private void nextPager() {

        // Steps by the pageSize captured in the constructor, while lastPager steps by
        // queryBean.pageSize.
        queryBean.offset = queryBean.offset + pageSize;
        data = loadData();
    }

    public CheckErrorRecord getCurrentData() {
        return getDataRow(position);
    }

    /**
     * 跟据索引获取对应的地物
     *
     * @param index 实际位置
     * @return
     */
    public CheckErrorRecord getDataRow(int index) {
        CheckErrorRecord row = null;

        row = cache.get(index);
        if (row != null) {
            return row;
        }
        // 向前
        if (index < queryBean.offset) {

            // Only one page is stepped per call. With offset 0 and pageSize 20, index 45 loads
            // offset 20, gives i = 25 and returns null unless that page has more than 25 rows.
            this.lastPager();

        }
        // 向后
        else if (index > queryBean.offset + queryBean.pageSize - 1) {

            this.nextPager();

        }
        // Converts the absolute index to a position in the loaded page, for example 23 - 20 = 3.
        int i = index - queryBean.offset;
        if (i >= 0 && i < data.size()) {
            row = data.get(i);
            // Loaded rows are kept in the cache, so a later request for the same index skips both
            // the page check and the load.
            cache.put(index, row);
        }

        return row;
    }

    public String[] getTitles() {
        // Fields are split on commas with no trimming, so "a, b" gives " b" as the second name.
        return createTitles(queryBean.tableId,
                (queryBean.fields.split(",")));

    }

    public String[] showFields() {
        return queryBean.fields.split(",");
    }

}
