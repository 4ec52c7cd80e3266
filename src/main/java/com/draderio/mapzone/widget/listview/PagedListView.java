/*
 * Holds one page of query results for a multi-column list and acts as the cell callback that reads
 * and writes single cell values in those records. A cell write updates the record, saves it and
 * notifies the adapter so the list redraws. The paging helpers recount the table's records, keep
 * currentPage within 0..pageCount and query the next page into dataSource. Column widths come from
 * the measured width, less the action menu width when that menu is shown, divided among the
 * visible columns. One default value format is shared by all instances and is set at class load
 * from the stored format size setting.
 */
package com.draderio.mapzone.widget.listview;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.draderio.R;
import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.QueryResult;
import com.draderio.core.data.table.TableInfo;
import com.draderio.core.settings.CheckSettings;
import com.draderio.core.view.cell.CellCallback;
import com.draderio.core.view.cell.CellInfo;
import com.draderio.core.value.format.ValueFormat;
import com.draderio.library.PullToRefreshBase;
import com.draderio.library.PullToRefreshExpandableListView;
import com.calvira.dradavo.common.AppSettings;

import java.util.Iterator;
import java.util.Map;

/**
 * 分页列表控件，支持多列列表展示、记录的翻页查看及单元格取值和赋值。
 */
public class PagedListView extends LinearLayout implements ListViewContract, CellCallback {

    private Context context;
    private ListViewListener listViewListener;
    /**
     * Zero-based; the page helpers keep it within 0..pageCount.
     */
    private int currentPage;
    /**
     * 初始化的空白记录行数
     */
    private int initBlankRows;
    /**
     * 每页记录数
     */
    private int pageSize;
    /**
     * Overwritten by getDefaultColumnWidth on each call.
     */
    private int allWidth;
    private PullToRefreshExpandableListView refreshView;
    private QueryResult dataSource;
    private ListViewAdapter adapter;
    /**
     * 默认的格式化参数
     */
    private static ValueFormat defaultValueFormat;
    /**
     * Zero-based index of the last page; getPageCount rewrites it from totalCount and pageSize.
     */
    public int pageCount;
    /**
     * 记录总数
     */
    public int totalCount;
    /**
     * Starts null. getTotalCount calls equals on it, which is why getNextData sets it from the
     * first record before counting.
     */
    public String table;
    /**
     * 每一次添加的行数
     */
    private int addNewRowsStep;
    public boolean addMoreButtonShow;
    /**
     * 列表页可编辑
     */
    public boolean editable;
    /**
     * 是否显示更多操作菜单
     */
    private boolean showMoreActionMenu;
    /**
     * 通过 key <value> 列的权重map，存储的是 key == columnName
     */
    Map<String, Integer> columnWeights;
    /**
     * 查询字段和查询关键字
     */
    private String fieldName;
    /**
     * Filters both the record count and the page queries; starts null.
     */
    private String keyword;
    /**
     * 平滑滚动
     */
    private Scroller scroller;

    /**
     * 清除默认的格式化参数
     */
    public static void resetDefaultValueFormat() {
        // After this, getDefaultValueFormat returns null until setDefaultValueFormatSize creates a
        // new format.
        defaultValueFormat = null;
    }

    private boolean hasPrePage() {
        return currentPage - 1 >= 0;
    }

    private boolean hasNextPage() {
        // getPageCount returns 0 while totalCount is 0, so an empty table never moves past page 0.
        return currentPage + 1 <= getPageCount();
    }

    /**
     * This constructor stores no context and sets no defaults, so pageSize starts at 0 and must be
     * set before getPageCount divides by it.
     */
    protected PagedListView(Context context) {
        super(context);
    }

    private int getDefaultColumnWidth() {
        allWidth = getAllWidth();
        // Example: 1000 pixels with the action menu hidden and 4 visible columns gives 250 per
        // column; a zero width falls back to the default constant.
        if (allWidth != 0) {
            int visibleFieldCount = getVisibleFieldCount();
            return allWidth / visibleFieldCount;
        } else {
            return (int) ListViewDefaults.DEFAULT_COLUMN_WIDTH;
        }
    }

    public static ValueFormat getDefaultValueFormat() {
        return defaultValueFormat;
    }

    private void getNextData() {

        // dataSource must hold a first record. On the last page currentPage stays the same and
        // that page is queried again.
        if (dataSource.getRecord(0) != null) {
            table = dataSource.getRecord(0).getTableName(); //设置表名称

            TableInfo tableInfo = ConfigManager.getInstance().findTableInfo(table);

            // Counting must come before getNextPage, because hasNextPage reads the bound derived
            // from this total.
            totalCount = getTotalCount(); //获取记录总数

            pageCount = getPageCount(); //获取总页数

            currentPage = getNextPage();

            dataSource = tableInfo.query(fieldName, keyword, pageSize, currentPage);

        }
    }

    private int getNextPage() {
        if (hasNextPage())
            currentPage = currentPage + 1;

        return currentPage;
    }

    private int getPageCount() {
        if (this.pageCount < 0 || totalCount == 0) //总页数小于0或记录总数为0时返回0页
        {
            return 0;
        }
        // 20 records at 10 per page give 20/10-1 = 1, while 25 give 25/10 = 2.
        if (totalCount % pageSize == 0) {
            this.pageCount = totalCount / pageSize - 1;
        } else {
            this.pageCount = totalCount / pageSize;
        }
        return this.pageCount;
    }

    private int getPrePage() {
        if (hasPrePage()) {
            currentPage = currentPage - 1;
        }
        return currentPage;
    }

    /**
     * 获取列的权重之和，通过循环遍历实现权重相加
     * <p>
     * 未设置权重的可见列按权重1计算
     *
     * @return 权重
     */
    private int getSumWeight() {
        // Each visible column without an entry counts as weight 1. Example: weights a=2 and b=3
        // with 5 visible columns give 5 + (5 - 2) = 8. columnWeights must be non-null, and each of
        // its keys is counted as a visible column.
        int total = 0;
        Iterator<String> iter = columnWeights.keySet().iterator();
        while (iter.hasNext()) {
            final String columnName = iter.next();
            final int weight = columnWeights.get(columnName);
            total += weight;
        }
        return total + (getVisibleFieldCount() - columnWeights.size()); // 默认的为1
    }

    private int getTotalCount() {
        // The count is filtered by keyword, the same filter the page queries use.
        if (table.equals("")) //没有该表，则返回记录数为0；
        {
            totalCount = 0;
        } else {
            totalCount = ConfigManager
                    .getInstance().findTableInfo(table).count(keyword);
        }
        return totalCount;
    }

    /**
     * 设置默认的格式化参数的字号尺寸
     *
     * @param size 字号尺寸
     */
    public static void setDefaultValueFormatSize(int size) {
        if (defaultValueFormat == null) {
            // Created on first use, so the size can be set before any format exists.
            defaultValueFormat = ValueFormat.create();
        }
        defaultValueFormat.setSize((float) size);
    }

    /**
     * 获取是否显示最后一个弹出菜单
     *
     * @return <code>true</code>：显示最后一个弹出菜单
     */
    public boolean isShowMoreActionMenu() {
        return showMoreActionMenu;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // computeScrollOffset advances the scroller and returns false once the animation ends,
        // which stops the scrolling; a null scroller skips all of it.
        if (scroller != null && scroller.computeScrollOffset()) {
            scrollTo(0, scroller.getCurrY());
            //要执行invalidate（）才能实现平滑移动
            postInvalidate();
        }
    }

    /**
     * 获取每次添加的行数
     *
     * @return
     */
    public int getAddNewRowsStep() {
        return addNewRowsStep;
    }

    /**
     * 获取总宽度；
     * <p>
     * 若显示更多操作菜单，那么减去菜单的宽度；
     *
     * @return 控件总宽度
     */
    public int getAllWidth() {
        if (this.isShowMoreActionMenu()) {
            // The menu width comes from the listview_action_width dimension and is cast to int,
            // which drops any fraction.
            return (int) (this.getMeasuredWidth() - getContext().getResources()
                    .getDimension(R.dimen.listview_action_width));
        } else {
            return this.getMeasuredWidth();
        }
    }

    public boolean getEditable()
    {
        return editable;
    }

    public int getFieldCount() {
        if (dataSource == null) {
            return 0;
        } else {
            return dataSource.getColumnCount(); // 查询返回字段的列数
        }
    }

    public int getInitBlankRows() {
        return initBlankRows;
    }

    public ListViewListener getListViewListener()
    {
        return listViewListener;
    }

    /**
     * 获取弹出菜单宽度。
     *
     * @return 弹出菜单宽度
     */
    public int getMoreActionWidth() {
        return (int) getContext().getResources().getDimension(R.dimen.listview_action_width);
    }

    public int getPageSize() {
        return pageSize;
    }


    public int getRowsPerPage() {
        return pageSize;
    }

    public String getTable() {
        return table;
    }

    /**
     * 获取可见的列数，遍历所有字段，每找到一个可见字段，showColumnCount加一。
     *
     * @return
     */
    public int getVisibleFieldCount() {
        if (dataSource == null) {
            return 0;
        } else {
            // 查询字段可见，则显示列+1
            int showColumnCount = 0;
            // getFieldCount is called again on every pass; each visible column adds one to the
            // count.
            for (int i = 0; i < getFieldCount(); i++) {
                if (dataSource.isColumnVisible(i)) {
                    showColumnCount++;
                }
            }
            return showColumnCount;
        }
    }

    /**
     * 设置是否显示最后一个弹出菜单，显示时总宽度会减去菜单的宽度。
     *
     * @param showMoreActionMenu <code>true</code>：当前的列表视图显示最后一个弹出菜单
     */
    public void setIsShowMoreActionMenu(boolean showMoreActionMenu)
    {
        this.showMoreActionMenu = showMoreActionMenu;
    }

    /**
     * 设置列表控件的监听器
     *
     * @param listViewListener 监听器
     */
    public void setListViewListener(ListViewListener listViewListener) {
        this.listViewListener = listViewListener;

    }

    public void setAddMoreButtonShow(boolean addMoreButtonShow) {
        this.addMoreButtonShow = addMoreButtonShow;
        // Turning the button off does not turn pull refresh back on.
        if (this.addMoreButtonShow && refreshView != null) {
            // 显示添加按钮时关闭下拉刷新
            refreshView.setMode(PullToRefreshBase.Mode.DISABLED);
        }
    }

    public void setAddNewRowsStep(int addNewRowsStep)
    {
        this.addNewRowsStep = addNewRowsStep;
    }

    public void setColumnsWith(float[] columnWeightStr)
    {
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setExpandableListViewChildClick(boolean isChildClick)
    {
    }

    public void setInitBlankRows(int initBlankRows)
    {
        this.initBlankRows = initBlankRows;
    }

    public void setItemSelectable(boolean selectable)
    {
    }

    public void setLoadMode(LoadModeType loadMode)
    {
    }

    public void setPageSize(int pagSize) {
        this.pageSize = pagSize;
    }

    public void setRowsPerPage(int rowsPerPage) {
        // setPageSize and setRowsPerPage write the same field.
        this.pageSize = rowsPerPage;
    }

    public void setSelectItem(int pos) {
        if (adapter != null) {
            adapter.selectItem(pos);
        }
    }

    @Override
    public void setCellValue(CellInfo cellInfo, String value) {
        // The row index addresses dataSource's record list directly, so it must lie within the
        // loaded page. The record is saved before the adapter is told to redraw.
        CheckErrorRecord record = dataSource.getRecords().get(cellInfo.getRowIndex());
        record.setValue(cellInfo.getFieldName(), value);
        record.save();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public CheckErrorRecord getRecord(String table, int rowIndex) {
        // The table argument is not used; rows always come from the loaded dataSource.
        return dataSource.getRecord(rowIndex);
    }

    @Override
    public String getCellText(CellInfo cell) {
        return getRecord(cell.getTableName(), cell.getRowIndex()).getValue(cell.getFieldName());
    }

    static {
        // Runs once at class load. A stored value of -1 marks an unset size and leaves
        // defaultValueFormat null.
        int format = AppSettings.getInstance().getInt(CheckSettings.FORMAT_SIZE_KEY, -1);
        if (format != -1) {
            PagedListView.setDefaultValueFormatSize(format);
        }
    }

    /**
     * 分页视图的加载模式
     */
    public enum LoadModeType {
        //分页加载
        LoadMode_Page,
        //下拉刷新
        LoadMode_Pull,
        //无加载模式
        LoadMode_None
    }
}
