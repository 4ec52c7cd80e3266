/*
 * Shows query results as a multi-column expandable list with a fixed heading row and either a page
 * footer or pull-to-refresh. Every constructor registers a pre-draw hook that builds the heading
 * once, sizes each visible column from the measured width, then wires the footer or pull refresh
 * according to loadMode. Page buttons and pull refresh recount the table's records for the current
 * keyword, move currentPage within 0..pageCount, query that page through the table's TableInfo and
 * hand the result to adapterListener. The data source, table name, page counters and edit mode are
 * shared fields that these paths read and rewrite. The footer is wired only when the data source
 * already holds a first record at the time of the first draw.
 */
package com.draderio.mapzone.widget.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.draderio.R;
import com.draderio.core.action.ActionListener;
import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.QueryResult;
import com.draderio.core.data.table.TableInfo;
import com.draderio.library.PullToRefreshBase;
import com.draderio.library.PullToRefreshExpandableListView;
import com.calvira.dradavo.task2.SafeClickListener;

/**
 * 列表控件（ListView），支持多列列表展示及记录的翻页查看。
 * <p>
 * 分页加载模式下，列表控件下会显示页尾，即首页、上一页、当前总页数、下一页和尾页，点击对应的按钮，即可显示相应页的记录到列表中。
 */
public class MZListview extends LinearLayout implements PagedListContract {

    /**
     * 标题栏内容
     */
    private LinearLayout headingRow;
    /**
     * Becomes true after the first full run of updateHeading; later pre-draw passes then skip the
     * heading cells, the footer listeners and the pull refresh setup.
     */
    private boolean headerBuilt;
    /*
     * 列表当前页码、每页记录数、总页数、记录总数、表名称、排序字段、查询关键字。
     */
    public int pageCount;
    /**
     * An empty string means no table is known. getTotalCount calls equals on it, so it must never
     * be null. initFooter and getNextData set it from the first record's table name.
     */
    public String table = "";
    private int defaultRecordCount = 1;
    /**
     * Number of rows onAddRecord asks addRecords to append on each tap of the add button.
     */
    private int addRecordCount = 1;
    /**
     * getPageCount divides by this value, so it must stay above zero.
     */
    private int pageSize = 10;
    /**
     * Zero-based page on screen; the page helpers keep it within 0..pageCount.
     */
    private int currentPage;
    /**
     * Cached by the pre-draw listener. measuredFlag marks that a measurement was taken, and a zero
     * width is measured again on the next pass.
     */
    private int measuredWidth = 0;
    private boolean measuredFlag = false;
    /**
     * -1 until the first count; each recount replaces it with the number of the table's records
     * that match keyword.
     */
    public int totalCount = -1;
    /**
     * updateHeading uses this to choose between the page footer and pull refresh.
     */
    private LoadMode loadMode = LoadMode.LoadMode_Page;
    private PullToRefreshExpandableListView refreshView;
    private String fieldName;
    /**
     * Passed to every page query and also to the record count, so the page totals match what the
     * queries return.
     */
    private String keyword = "";
    /**
     * When false, heading cells get the fixed default width even after the view has been measured.
     */
    private boolean autoFitColumns = true;
    /**
     * Starts closed; setEditModeOpen can switch it to open but never back.
     */
    public EditMode editMode = EditMode.EditModeClose;
    private Context context;
    private QueryResult dataSource;
    /**
     * In initFooter, shows the add button instead of the page footer while edit mode is closed,
     * and also shows it while edit mode is open.
     */
    public boolean addMoreButtonShow = false;
    private Button addRecordButton;
    /**
     * Receives each new page through setData and the added row through selectItem. The page and
     * refresh handlers call it without a null check, so it must be set before they fire.
     */
    private MZListViewListener.ExpandableAdapter adapterListener;

    /**
     * Source of new rows for the add button; onAddRecord does nothing while it is null.
     */
    private PageProvider rowProvider;
    private boolean expandChildClick = true;
    /*
     * 面板监听
     */
    private PannelListener pannelListener;

    /**
     * Set only by the two-argument constructor; the other constructors leave it null.
     */
    private ActionListener actionListener;


    /**
     * Every constructor registers the pre-draw hook, which builds the heading and footer once the
     * view is drawn.
     */
    public MZListview(Context context) {
        super(context);
        this.context = context;
        registerPreDraw();
    }

    /**
     * 添加主调父类监听
     *
     * @param paramAdapterUniform
     */
    public MZListview(Context context, ActionListener paramAdapterUniform) {
        super(context);
        this.context = context;
        this.actionListener = paramAdapterUniform;
        registerPreDraw();
    }

    public MZListview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        registerPreDraw();
    }

    public MZListview(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        registerPreDraw();
    }

    /**
     * 翻页按钮的监听器；
     * <p>
     * 按钮的监听事件 重置查询页面table信息 获取总数 计算总页数 查询当前页 判断点击按钮翻页
     */
    public SafeClickListener pageClickListener = new SafeClickListener() {

        // Recounts first, so the previous and next bounds checks and the last-page index use the
        // table as it is now. For example, 25 records at 10 per page make the end button load page
        // 2. An id that matches none of the four buttons runs no query and only refreshes the page
        // text.
        @Override
        public void onClick_try(View v) throws Exception {
            // initFooter sets table before it attaches this listener, so the lookup uses the first
            // record's table.
            TableInfo tableInfo = ConfigManager.getInstance().getTableInfo(table);
            totalCount = getTotalCount(); //获取记录总数
            pageCount = getPageCount(); //获取总页数
            if (v.getId() == R.id.listview_home_page_button) { //首页
                currentPage = 0;
                dataSource = tableInfo.query(fieldName, keyword, pageSize, currentPage);
            }
            if (v.getId() == R.id.listview_previous_page_button) { //上一页
                currentPage = getPrePage();
                dataSource = tableInfo.query(fieldName, keyword, pageSize, currentPage);
            }
            if (v.getId() == R.id.listview_next_page_button) { //下一页
                currentPage = getNextPage();
                dataSource = tableInfo.query(fieldName, keyword, pageSize, currentPage);
            }
            if (v.getId() == R.id.listview_end_page_button) { //尾页
                currentPage = getPageCount();
                dataSource = tableInfo.query(fieldName, keyword, pageSize, currentPage);
            }
            // updatePageText counts the records again before it writes the label; the loaded page
            // then goes to the adapter.
            updatePageText(currentPage);
            adapterListener.setData(dataSource);
        }
    };

    /**
     * 获取下一页的信息
     */
    private void getNextData() {

        // The data source must be non-null, since its first record supplies the table name. On the
        // last page getNextPage leaves currentPage unchanged, so the same page is queried again.
        if (dataSource.getRecord(0) != null) {
            table = dataSource.getRecord(0).getTableName(); //设置表名称

            TableInfo tableInfo = ConfigManager.getInstance().getTableInfo(table);

            // Counting must come before getNextPage, because hasNextPage reads the bound that
            // getPageCount derives from this total.
            totalCount = getTotalCount(); //获取记录总数

            pageCount = getPageCount(); //获取总页数

            currentPage = getNextPage();

            dataSource = tableInfo.query(fieldName, keyword, pageSize, currentPage);

        }
    }

    /**
     * 获取下一页是否为可用页 可用则当前页+1
     *
     * @return 当前页:currentPage或者currentPage+1
     */
    private int getNextPage() {

        if (hasNextPage())
            currentPage = currentPage + 1;

        return currentPage;
    }

    /**
     * 根据记录总数和每页记录数计算最后一页的页码（从0开始）
     *
     * @return 最后一页的页码
     */
    private int getPageCount() {
        // Returns 0 without changing the pageCount field when the total is zero or the stored
        // value is negative, so an empty table has the single page index 0.
        if (this.pageCount < 0 || totalCount == 0) //总页数小于0或记录总数为0时返回0页
        {
            return 0;
        }
        // An exact multiple needs one less: 20 records at 10 per page give 20/10-1 = 1 (pages 0
        // and 1), while 25 give 25/10 = 2 (pages 0 to 2).
        if (totalCount % pageSize == 0) {
            this.pageCount = totalCount / pageSize - 1;
        } else {
            this.pageCount = totalCount / pageSize;
        }
        return this.pageCount;
    }

    /**
     * 获取上一页是否为可用页 可用则当前页-1
     *
     * @return 若存在返回当前页currentPage-1，不存在为currentPage
     */
    private int getPrePage() {
        if (hasPrePage()) {
            currentPage = currentPage - 1;
        }
        return currentPage;
    }

    /**
     * 获取当前表的记录总数量 表名不为空，则对该表进行值查询
     *
     * @return
     */
    private int getTotalCount() {
        // The count is filtered by keyword, the same keyword the page queries use.
        if (table.equals("")) //没有该表，则返回记录数为0；
        {
            totalCount = 0;
        } else {
            totalCount = ConfigManager
                    .getInstance().getTableInfo(table).count(keyword);
        }
        return totalCount;
    }

    public ActionListener getActionListener() {
        return actionListener;
    }

    /**
     * 获取每次添加的记录数量
     *
     * @return
     */
    public int getAddListViewRecord() {
        return addRecordCount;
    }

    public int getColumnCount() {
        // Counts every returned field, hidden ones included; getShowFieldColumnCount narrows the
        // count to visible fields.
        if (dataSource == null) {
            return 0;
        } else {
            return dataSource.getColumnCount(); // 查询返回字段的列数
        }
    }

    /**
     * 获取默认记录数
     *
     * @return
     */
    public int getDefalutListViewRecord() {
        return defaultRecordCount;
    }

    /**
     * 获取默认的列宽，列宽自适应；
     * <p>
     * 自适应时用测量到的该控件宽度平均分配给可见的列。
     *
     * @return
     */
    protected int getDefaultColumnWidth() {
        // Reads the measured width again on each call and overwrites the value cached by the
        // pre-draw listener.
        measuredWidth = this.getMeasuredWidth(); //获取测量到的该控件宽度
        if (autoFitColumns && measuredWidth != 0) {
            int fieldColumnCount = this.getShowFieldColumnCount(); //获取字段列数，该列数去除了不可见的字段
            // Example: 1080 pixels over 4 visible columns gives 270 per column; integer division
            // drops any remainder.
            return measuredWidth / fieldColumnCount; //测量宽度计算字段平均宽度
        }
        return (int) ListViewDefaults.DEFAULT_COLUMN_WIDTH;
    }

    public EditMode getEditMode() {
        return editMode;
    }

    public int getPageSize() {
        return pageSize;
    }

    public PannelListener getPannelListener() {
        return pannelListener;
    }


    /**
     * 选中的组（行）位置
     */
    private int selectGroupPosition = 0;

    public int getSelectGroupPosition() {
        return selectGroupPosition;
    }

    /**
     * 获取可见的列数，遍历所有字段，每找到一个可见字段，showColumnCount加一。
     *
     * @return
     */
    public int getShowFieldColumnCount() {
        if (dataSource == null) {
            return 0;
        } else {
            final int fieldCount = getColumnCount(); // 查询返回字段的列数
            int showColumnCount = 0; // 显示的字段数
            for (int i = 0; i < fieldCount; i++) { //查询字段可见，则显示列+1
                if (dataSource.isColumnVisible(i)) {
                    showColumnCount++;
                }
            }
            return showColumnCount;
        }
    }

    public void setMZListViewListener(MZListViewListener listener) {

    }

    public void setActionIsOpen(boolean isOpen) {
    }

    public void setAddListViewRecord(int addListViewRecord) {
        this.addRecordCount = addListViewRecord;
    }

    /**
     * 设置是否显示添加按钮
     *
     * @param isMoreBtnShow
     */
    public void setAddMoreButtonShow(boolean isMoreBtnShow) {
        this.addMoreButtonShow = isMoreBtnShow;

    }

    /**
     * 自适应列宽
     *
     * @param isAutoFit
     */
    public void setAutoFitColumns(boolean isAutoFit) {
        autoFitColumns = isAutoFit;

    }

    public void setDefalutListViewRecord(int defalutListViewRecord) {
        this.defaultRecordCount = defalutListViewRecord;
    }

    public void setEditModeOpen(boolean isChecked) {
        // false leaves the mode as it is.
        if (isChecked) {
            this.editMode = EditMode.EditModeOpen;
        }

    }

    /**
     * 设置列表视图的子视图是否可以点击
     *
     * @param isChildClick true为可点击
     */
    public void setExpandableListViewChildClick(boolean isChildClick) {
        this.expandChildClick = isChildClick;

    }


    public void setLoadMode(LoadMode loadMode) {
        this.loadMode = loadMode;
    }

    /**
     * 设置每页记录数，默认为10。
     *
     * @param pageSize 页展示的记录数量
     */
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * 设置浮动面板监听器
     *
     * @param pannelListener 浮动面板处理监听器
     */
    public void setPannelListener(PannelListener pannelListener) {
        this.pannelListener = pannelListener;
    }

    /**
     * 设置当前选择的组（行）的位置
     *
     * @param selectGroupPosition
     */

    public void setSelectGroupPosition(int selectGroupPosition) {
        this.selectGroupPosition = selectGroupPosition;
    }

    public void setSelectItemExist(boolean isSelectItemExist) {

    }

    /**
     * 判断下一页是否为可用页
     *
     * @return 下一页可用时为true
     */
    private boolean hasNextPage() {
        // Compares with the last zero-based index: with pageCount 2, page 1 can advance but page 2
        // cannot.
        return currentPage + 1 <= getPageCount();
    }

    private void registerPreDraw() {
        // Nothing in this class removes the listener, so it runs before every frame.
        ViewTreeObserver observer = this.getViewTreeObserver(); //获取视图树观察者
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                // A width of zero is measured again, so a pass that runs before layout does not
                // leave the cached width at zero.
                if (!measuredFlag || measuredWidth == 0) { //若未测量或测量为0 则测量后获取宽度
                    measuredWidth = MZListview.this.getMeasuredWidth();
                    measuredFlag = true;
                }
                // After its first full run updateHeading returns at once, so repeated frames only
                // look up the heading row again.
                MZListview.this.updateHeading();
                // Returning true lets the frame go on to draw.
                return true;
            }
        });
    }

    /**
     * 初始化页脚。
     * <p>
     * 编辑模式关闭时，若显示添加按钮则初始化添加按钮，否则初始化翻页栏；
     * <p>
     * 编辑模式打开且显示添加按钮时，初始化添加按钮。
     */
    private void initFooter() {
        // Without a data source or a first record no footer is shown and table is not set, so the
        // page buttons stay unwired.
        if (dataSource == null || dataSource.getRecord(0) == null) {
            return;
        }
        // The table name is taken before the page buttons are wired, because the page listener
        // looks up this table.
        table = dataSource.getRecord(0).getTableName(); //获取表名称

        if (editMode == EditMode.EditModeClose) { //编辑模式关闭
            // 显示添加按钮时，将添加按钮设置为可见并监听点击
            if (isAddMoreButtonShow()) {
                this.findViewById(R.id.add_record_btn).setVisibility(LinearLayout.VISIBLE);
                addRecordButton = (Button) this.findViewById(R.id.add_record_btn);
                addRecordButton.setOnClickListener(new SafeClickListener() {
                    @Override
                    public void onClick_try(View v) throws Exception {
                        MZListview.this.onAddRecord();
                    }
                });
            }
            // 否则在列表最后显示翻页栏
            else {
                this.findViewById(R.id.footer_row).setVisibility(LinearLayout.VISIBLE);
                // All buttons are looked up before updatePageText, which writes into
                // currentTotalPage.
                homePageButton = (Button) this.findViewById(R.id.listview_home_page_button);
                previousPageButton = (Button) this.findViewById(R.id.listview_previous_page_button);
                currentTotalPage = (Button) this.findViewById(R.id.listview_current_total_page);
                nextPageButton = (Button) this.findViewById(R.id.listview_next_page_button);
                endPageButton = (Button) this.findViewById(R.id.listview_end_page_button);
                updatePageText(currentPage);
                homePageButton.setOnClickListener(pageClickListener);
                previousPageButton.setOnClickListener(pageClickListener);
                nextPageButton.setOnClickListener(pageClickListener);
                endPageButton.setOnClickListener(pageClickListener);
            }
        }

        // 如果编辑时，是否显示添加按钮
        if (editMode == EditMode.EditModeOpen && isAddMoreButtonShow()) {
            // With edit mode open and the add button off, no footer control is shown.
            this.findViewById(R.id.add_record_btn).setVisibility(LinearLayout.VISIBLE);
            addRecordButton = (Button) this.findViewById(R.id.add_record_btn);
            addRecordButton.setOnClickListener(new SafeClickListener() {
                @Override
                public void onClick_try(View v) throws Exception {
                    MZListview.this.onAddRecord();
                }
            });
        }
    }

    private void initPullRefresh() {
        // Nothing here builds the pull list, so without one there is nothing to wire.
        if (refreshView == null) {
            return;
        }
        // Each pull loads the next page into dataSource and hands it to the adapter; on the last
        // page the same page is loaded again.
        refreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ExpandableListView> pullView) {
                MZListview.this.getNextData();
                adapterListener.setData(dataSource);
            }
        });
    }

    /**
     * 构建标题行，并按加载模式初始化页脚或下拉刷新；标题行只构建一次。
     */
    private void updateHeading() {
        // Looked up on every pre-draw pass. A child with the heading_row id must exist by the
        // first pass, since the code below uses it without a null check.
        headingRow = (LinearLayout) this.findViewById(R.id.heading_row); //获取固定顶部标题
        if (headerBuilt) {
            return; //标题已构建
        }

        // Clears any existing cells before one cell is added for each visible column.
        headingRow.removeAllViews(); //删除所有数据
        // With no data source getColumnCount returns 0, so no cells are added, but the footer or
        // pull refresh setup and headerBuilt still run.
        for (int i = 0; i < getColumnCount(); i++) { //遍历所有列

            if (dataSource.isColumnVisible(i)) { //该列为显示状态时

                ListCellView headingCell = new ListCellView(this.context); //获取控件
                headingCell.setTileSize(ListCellView.TileSize.TileSizeH1); //SIZE类型
                headingCell.setText(getHeaderText(i));//获取第i列的列名
                // Every heading cell gets the same width from getDefaultColumnWidth.
                headingCell.setWidth(getDefaultColumnWidth()); //获取默认的列宽
                headingCell.setTextAlign(Gravity.CENTER); //标题居中
                headingRow.addView(headingCell); //将所有的标题加入标题行LinearLayout中，以实现标题固定
            }
        }

        //加载模式为 LoadMode_Page时，初始化页脚；内部会对各按钮进行监听
        if (loadMode == LoadMode.LoadMode_Page) {
            initFooter();
        }

        //其他加载模式时，隐藏底部栏并初始化下拉刷新
        else {
            this.findViewById(R.id.bottom_ll).setVisibility(View.GONE);
            initPullRefresh();
        }
        // Set even when the footer or pull refresh had nothing to wire, so neither is tried again
        // on later frames.
        headerBuilt = true;
    }

    private void onAddRecord() {
        if (rowProvider != null) {
            // Example: 10 rows and a step of 1 leave 11 rows, so row index 10, the new last row,
            // is selected.
            dataSource = addRecords(dataSource, rowProvider, getAddListViewRecord());
            adapterListener.selectItem(dataSource.getRowCount() - 1);
        }
    }

    /**
     * 判断上一页是否为可用页
     *
     * @return
     */
    private boolean hasPrePage() {
        // Page 0 is the first page, so going back stops there.
        return currentPage - 1 >= 0;
    }

    public boolean isAddMoreButtonShow() {
        return addMoreButtonShow;
    }

    private Button homePageButton;
    private Button previousPageButton;
    private Button currentTotalPage;
    private Button nextPageButton;
    private Button endPageButton;

    public enum EditMode {
        // 编辑模式 打开
        EditModeOpen,
        // 编辑模式 关闭
        EditModeClose
    }

    /**
     * Only LoadMode_Page builds the footer; every other value hides the bottom bar and wires pull
     * refresh to the pull list, when there is one.
     */
    public enum LoadMode {
        //分页加载
        LoadMode_Page,
        //下拉刷新
        LoadMode_Pull,
        //无加载模式
        LoadMode_None
    }

    /**
     * 获取该表格第col列的标题
     */
    private String getHeaderText(int col) {
        if (dataSource == null) {
            return null;
        } else {
            return dataSource.getColumnName(col);
        }
    }

    /**
     * The parameter shadows the field. The label shows one-based numbers: page 0 with last index 2
     * reads 1/3, and an empty table reads 1/1. currentTotalPage must already be looked up, as
     * initFooter does.
     */
    private void updatePageText(int currentPage) {
        totalCount = getTotalCount();

        pageCount = getPageCount();

        currentTotalPage.setText((currentPage + 1) + "/" + (pageCount + 1));
    }

    /**
     * Appends to the passed QueryResult and returns that same object. On each pass the provider is
     * asked for its count again after the previous addRow, and the record at that index is
     * fetched. A temp of 0 or less adds nothing.
     */
    public QueryResult addRecords(QueryResult dataSource, PageProvider provider, int temp) {
        for (int i = 0; i < temp; i++) {
            CheckErrorRecord record = provider.getRecord(provider.count(dataSource));
            dataSource.addRow(record);
        }
        return dataSource;
    }

    /**
     * addRecords uses the result of count as the row index it passes to getRecord.
     */
    public interface PageProvider {

        /**
         * 获取结果集的记录数
         *
         * @param dataSource
         * @return
         */
        public int count(QueryResult dataSource);

        /**
         * 获取第row行的记录；
         *
         * @return
         */
        public CheckErrorRecord getRecord(int row);
    }

}
