/*
 * Shows a fuzzy-search panel: the text in the box is split into space-separated keywords that are
 * matched with LIKE against the configured search fields of each configured table, and matching
 * records are listed through a per-table display template with the keywords highlighted. Each edit
 * clears the state and runs queryData, which builds and caches one where clause and field list per
 * table and loads the first page; scrolling to the last row appends further pages using that
 * cache. The results list, displayTemplates, whereClauses and searchFields are shared by
 * queryData, the scroll listener and ResultAdapter, which renders straight from results. Tapping a
 * result that has geometry opens its attributes and locates it on the map.
 */
package cn.dradavo.mapzone.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.base.data.table.LayerFieldSet;
import com.draderio.core.data.table.TableInfo;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.error.StartupTask;
import com.calvira.dradavo.task2.ItemClickListener;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.view.DialogHelper;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("ValidFragment")
public class FuzzySearchFragment extends BaseFragment {
    /**
     * Host activity, set in onCreateBody and used by the tasks, listeners and adapter.
     */
    private BaseMainActivity activity;
    private View rootView;

    private EditText searchEditText;

    /**
     * Loaded records of all tables in table order; the adapter and the click and scroll handlers
     * all index into it, so its positions are the list's row positions.
     */
    private ArrayList<CheckErrorRecord> results = new ArrayList<CheckErrorRecord>();
    private ListView resultListView;
    private ResultAdapter resultAdapter;
    /**
     * Display template per table name, filled by queryData and read by ResultAdapter for every
     * row.
     */
    private Map<String, String> displayTemplates = new HashMap<>();

    // 必要参数
    private String keyword;// 输入框中的字符
    private String hint = "";// 搜索框的提示
    /**
     * Rows per page; 0 means the first load runs without a LIMIT.
     */
    private int pageSize = 0;
    private String tableNames = "";// 模糊查询配置的图层
    /**
     * Grows by pageSize on each page request; pageSize + offset is the row total a request aims
     * for.
     */
    private int offset = 0;

    /**
     * Cached where clause and search field list per table, built in queryData and reused by scroll
     * paging.
     */
    private Map<String, String> whereClauses = new HashMap<>();
    private Map<String, String> searchFields = new HashMap<>();

    /**
     * Set when a page request returns fewer rows than it aimed for; later scrolls then do nothing
     * until the text changes.
     */
    private boolean allLoaded = false;

    /**
     * Registers with the application stack on construction; onStartBody and the cancel button
     * remove it again.
     */
    public FuzzySearchFragment() {
        MapzoneApplication.getInstance().addToStack(this);
    }

    /**
     * Runs in a StartupTask: for each configured table it reads the display template and search
     * fields, builds and caches the where clause, queries the first page, and finally binds a
     * fresh ResultAdapter. With an empty keyword no table is touched and the adapter shows the
     * results the text watcher has just cleared.
     */
    private void queryData() {
        new StartupTask(activity) {

            @Override
            public void run_try(final Context context) throws Exception {
                setActionInfo("查询数据");

                // Comma-separated table names from the project config, in the order results are
                // loaded and paged.
                String[] tableNameArr = tableNames.split(",");

                if (!TextUtils.isEmpty(keyword)) {
                    for (int i = 0; i < tableNameArr.length; i++) {
                        String tableName = tableNameArr[i];
                        TableInfo tableInfo = ConfigManager.getInstance()
                                .getTableInfo(tableName);

                        LayerFieldSet fields = tableInfo.getLayerFields();

                        // 加载结果显示模板
                        String displayTemlate = fields.getDisplayTemplate();
                        // A table without a template or without search fields shows a message and
                        // ends the loop, so later tables are neither cached nor queried.
                        if (TextUtils.isEmpty(displayTemlate)) {
                            DialogHelper.getInstance().showMessage(activity, "请到高级配置文件中配置" + tableName + "的模糊查询的结果显示语句");
                            break;
                        } else
                            displayTemplates.put(tableName, displayTemlate);

                        // 检索被查询字段
                        String searchFieldStr = fields.getSearchFields();
                        if (TextUtils.isEmpty(searchFieldStr)) {
                            DialogHelper.getInstance().showMessage(activity, "请到高级配置文件中配置" + tableName + "的模糊查询的被查询字段");
                            break;
                        }

                        // 构建查询语句
                        String[] fieldss = searchFieldStr.split(",");// 各个字段

                        String whereClause = "";

                        // Keywords are split on single spaces and empty pieces from repeated
                        // spaces are skipped. Each keyword becomes one bracketed group ORing a
                        // LIKE over every field, and groups are ANDed, so every keyword must match
                        // some field. E.g. keyword "ab cd" with fields NAME,CODE gives (name like
                        // '%ab%' or code like '%ab%' ) and (name like '%cd%' or code like '%cd%'
                        // ).
                        List<String> keywordArr = Arrays.asList(keyword.split(" "));
                        for (int j = 0; j < keywordArr.size(); j++) {
                            String string = keywordArr.get(j);
                            if (!TextUtils.isEmpty(string)) {
                                string = string.trim();
                                // 转义单引号，避免破坏查询语句
                                string = string.replace("'", "''");
                                if (!TextUtils.isEmpty(whereClause)) {
                                    whereClause = whereClause + " and ";
                                }
                                // With one field the group opens and closes on the same term;
                                // otherwise the first term opens the bracket and the last term
                                // closes it.
                                if (fieldss.length > 0) {
                                    for (int k = 0; k < fieldss.length; k++) {
                                        String field = fieldss[k].toLowerCase();
                                        if (fieldss.length == 1) {
                                            whereClause = whereClause + "(" + field + " like '%"
                                                    + string + "%' )";
                                        } else {
                                            if (k == 0) {
                                                whereClause = whereClause + "(" + field + " like '%"
                                                        + string + "%'";
                                            } else if (k == fieldss.length - 1) {
                                                whereClause = whereClause + " or " + field
                                                        + " like '%" + string + "%' )";
                                            } else {
                                                whereClause = whereClause + " or " + field
                                                        + " like '%" + string + "%' ";
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        whereClauses.put(tableName, whereClause);
                        searchFields.put(tableName, searchFieldStr);

                        // A table is queried only while the running total is below pageSize, or
                        // always when pageSize is 0. Each table contributes at most pageSize rows.
                        if (pageSize == 0 || results.size() < pageSize) {
                            ArrayList<CheckErrorRecord> result = new ArrayList<>();
                            if (pageSize != 0) {
                                // E.g. pageSize 20: table A returns 15, so table B is still
                                // queried with LIMIT 20 and may bring the total to 35, after which
                                // any further table is skipped.
                                String clause = whereClause + " LIMIT " + pageSize + " OFFSET 0";
                                result = tableInfo.query(searchFieldStr, clause).getRecords();
                            } else {
                                result = tableInfo.query(searchFieldStr, whereClause)
                                        .getRecords();
                            }
                            results.addAll(result);
                        }
                    }
                }

                // 创建适配器
                resultAdapter = new ResultAdapter();

                // 绑定适配器
                resultListView.setAdapter(resultAdapter);
            }
        };
    }

    /**
     * Reads the table list, hint and page size from the project config; pageSize stays 0 when the
     * value is empty or 0, and a non-numeric value makes parseInt throw NumberFormatException.
     */
    private void loadConfig() {
        tableNames = ConfigManager.getInstance().getProjectConfig().getTableNames();
        hint = ConfigManager.getInstance().getProjectConfig().getHint();

        String page = ConfigManager.getInstance().getProjectConfig().getPageSize();
        if (!TextUtils.isEmpty(page) && Integer.parseInt(page) != 0) {
            pageSize = Integer.parseInt(page);
        }
    }

    /**
     * Counts the loaded records of one table; used as the OFFSET when paging resumes in that
     * table, so the query continues right after its loaded rows.
     */
    private int countLoadedRows(String tableName) {
        int count = 0;
        for (CheckErrorRecord record : results) {
            if (tableName.equals(record.getTableName())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Wires the search box, the cancel and clear buttons, result clicks and scroll paging; it uses
     * hint from loadConfig and activity from onCreateBody.
     */
    @SuppressLint("NewApi")
    private void initViews() {
        searchEditText = (EditText) rootView.findViewById(R.id.query_dic_select_et);
        if (!TextUtils.isEmpty(hint)) {
            searchEditText.setHint(hint);
        }
        resultListView = (ListView) rootView.findViewById(R.id.query_dictionary_select_lv);
        LinearLayout cancelLayout = (LinearLayout) rootView.findViewById(R.id.fuzzy_search_cancel);
        cancelLayout.setOnClickListener(new SafeClickListener() {

            @Override
            public void onClick_try(View v) throws Exception {
                // Removes this fragment with commitAllowingStateLoss, so the commit is not
                // rejected if the activity state was already saved, then drops it from the
                // application stack.
                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                ft.remove(FuzzySearchFragment.this);
                ft.commitAllowingStateLoss();

                MapzoneApplication.getInstance().removeFromStack(FuzzySearchFragment.this);
            }
        });

        resultListView.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick_try(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes results directly; records without geometry are ignored.
                CheckErrorRecord record = results.get(position);
                if (record.getGeometry() != null) {
                    // 查询弹出属性界面
                    activity.showAttributeView(record.getTableName(), record.getRecordId(), "1");
                    MapzoneApplication.getInstance().getGeoMap()
                            .locateRecord(record.getTableName(), record.getRecordId());
                }
            }
        });

        resultListView.setOnScrollChangeListener(new View.OnScrollChangeListener() {

            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX,
                    int oldScrollY) {

                // Paging runs only when the last visible row is the last loaded record; -1 means
                // no row is laid out yet.
                if (allLoaded) {
                    return;
                }

                int lastVisiblePosition = resultListView.getLastVisiblePosition();

                if (lastVisiblePosition == -1) {
                    return;
                }

                // Each page request aims for pageSize + offset rows in total. E.g. pageSize 20
                // with 20 rows from table A: offset becomes 20 and the goal 40; A is queried with
                // LIMIT 20 OFFSET 20 and returns 12, giving 32; the next table gets LIMIT 8 OFFSET
                // 0, returns 8, reaches 40, and the loop stops.
                if (lastVisiblePosition + 1 == results.size()) {
                    // 到底部
                    offset += pageSize;

                    // Paging resumes at the table of the last loaded record. That table continues
                    // after the rows already loaded from it, and later tables start from their first row.
                    String tableName = results.get(results.size() - 1).getTableName();// 上一个分页的图层名

                    List<String> tableNameList = Arrays
                            .asList(tableNames.split(","));
                    // Position of that table in the configured list; the loop below starts there.
                    int index = tableNameList.indexOf(tableName);

                    if (!TextUtils.isEmpty(keyword)) {
                        for (int i = index; i < tableNameList.size(); i++) {
                            String table = tableNameList.get(i);
                            TableInfo tableInfo = ConfigManager.getInstance()
                                    .getTableInfo(table);

                            String whereClause = whereClauses.get(table);
                            String searchFieldStr = searchFields.get(table);
                            // A table with no cached clause was never reached by queryData, so
                            // paging stops at it.
                            if (whereClause == null || searchFieldStr == null) {
                                break;
                            }
                            if (tableName.equals(table)) {
                                String clause = whereClause + " LIMIT " + pageSize + " OFFSET " + countLoadedRows(table);

                                ArrayList<CheckErrorRecord> result = tableInfo.query(searchFieldStr, clause)
                                        .getRecords();

                                results.addAll(result);

                                if (results.size() >= pageSize + offset) {
                                    break;
                                }
                            } else {
                                // Later tables are asked only for the rows still missing to reach
                                // the goal.
                                String clause = whereClause + " LIMIT " + (pageSize + offset - results.size())
                                        + " OFFSET 0";

                                ArrayList<CheckErrorRecord> result = tableInfo.query(searchFieldStr, clause).getRecords();
                                results.addAll(result);
                                if (results.size() >= pageSize + offset) {
                                    break;
                                }
                            }
                        }

                        // Falling short of the goal marks the search as exhausted.
                        if (results.size() < pageSize + offset) {
                            allLoaded = true;
                        }
                    }

                    // Notifies the adapter even when nothing was added, since the same results
                    // list backs it.
                    resultAdapter.notifyDataSetChanged();

                }
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit restarts the search: paging state and results are reset before
                // queryData rebuilds the clauses and the first page.
                offset = 0;
                allLoaded = false;
                results.clear();
                keyword = searchEditText.getText().toString();
                queryData();
            }
        });

        LinearLayout clearImageButton = (LinearLayout) rootView.findViewById(R.id.query_dic_clear);
        clearImageButton.setOnClickListener(new SafeClickListener() {

            @Override
            public void onClick_try(View v) throws Exception {
                // Clearing the text fires afterTextChanged, which empties the results through the
                // same path.
                searchEditText.setText("");
            }
        });
    }

    @Override
    public void onCreateBody(Bundle savedInstanceState) {
        super.onCreateBody(savedInstanceState);
        activity = (BaseMainActivity) getActivity();
    }

    @Override
    public void onStartBody() throws Exception {
        // Removes itself from the application stack once started, undoing the constructor's
        // registration.
        MapzoneApplication.getInstance().removeFromStack(this);
        super.onStartBody();
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fuzzy_search_pop, parent, false);

        // loadConfig runs before initViews, which applies the configured hint.
        loadConfig();
        initViews();

        int width = activity.getResources()
                .getDimensionPixelSize(R.dimen.fuzzy_search_width);
        // Panel size comes from one dimension: the height is 1.5 times the width, e.g. 400 px wide
        // gives 600 px high.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, (int) (width * 1.5));
        rootView.setLayoutParams(lp);

        return rootView;
    }

    /**
     * Renders each result as a row: fills the table's display template with the record's field
     * values and table title, then highlights the keywords. It reads results, displayTemplates and
     * keyword from the fragment.
     */
    private class ResultAdapter extends BaseAdapter {
        private LinearLayout.LayoutParams lp;

        public ResultAdapter() {
            float dim = activity.getResources()
                    .getDimension(R.dimen.fuzzy_search_item_height);
            // Row height from a dimension, shared by every row.
            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) dim);
        }

        @Override
        public int getCount() {
            return results.size();
        }

        @Override
        public Object getItem(int position) {
            return results.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = View.inflate(activity, R.layout.fuzzy_search_item, null);
            LinearLayout layout = (LinearLayout) itemView.findViewById(R.id.fuzzy_search_ll);
            // Even and odd rows alternate between two background selectors.
            if (position % 2 == 0) {
                layout.setBackgroundResource(R.drawable.query_result_selector1);
            } else {
                layout.setBackgroundResource(R.drawable.query_result_selector2);
            }
            layout.setLayoutParams(lp);

            if (results.size() > position) {

                CheckErrorRecord recordInfo = results.get(position);

                String tableName = recordInfo.getTableName();// 图层名
                // The template is lowercased first, so a #field# placeholder matches only when the
                // record's field name is lowercase too.
                String temlate = displayTemplates.get(tableName).toLowerCase();

                int fieldCount = recordInfo.getFieldCount();

                // 替换字段值
                for (int i = 0; i < fieldCount; i++) {
                    String fieldName = recordInfo.getFieldName(i);

                    // Each placeholder found is replaced at all its occurrences with the field's
                    // value.
                    if (temlate.contains("#" + fieldName + "#")) {
                        String fieldValue = recordInfo.getFieldValue(fieldName);
                        temlate = temlate.replace("#" + fieldName + "#", fieldValue);
                    }
                }

                // #table_name# is replaced only at its first occurrence, with the table's title;
                // 12 is the length of "#table_name#".
                if (temlate.contains("#table_name#")) {
                    TableInfo tableInfo = ConfigManager.getInstance()
                            .getTableInfo(tableName);

                    String shortName = tableInfo.getTitle();
                    StringBuilder builder = new StringBuilder(temlate);
                    int start = temlate.indexOf("#table_name#");
                    builder.replace(start, start + 12, shortName);
                    temlate = builder.toString();
                }

                // 绘制布局
                TextView tv = new TextView(activity);
                if (!temlate.isEmpty()) {
                    // Highlighting works on a lowercased copy, so matching ignores case and the
                    // shown text, title and values included, is lowercase.
                    String lowerCaseStr = temlate.toLowerCase();
                    SpannableString spannableStr = new SpannableString(lowerCaseStr);

                    List<String> keywordArr = Arrays.asList(keyword.split(" "));
                    for (int i = 0; i < keywordArr.size(); i++) {
                        String string = keywordArr.get(i);
                        if (!TextUtils.isEmpty(string)) {
                            string = string.trim();
                            String lowerCaseKey = string.toLowerCase();
                            // Each occurrence of each keyword gets a red bold span: the first from
                            // indexOf, the rest by searching again from one past the previous
                            // start. E.g. text abcab with keyword ab gives spans 0 to 2 and 3 to
                            // 5.
                            if (lowerCaseStr.contains(lowerCaseKey)) {
                                int start = lowerCaseStr.indexOf(lowerCaseKey);
                                //设置第一次找到的字符串前景色
                                if (start >= 0) {
                                    spannableStr
                                            .setSpan(new ForegroundColorSpan(
                                                            Color.parseColor("#FA6B6B")), start,
                                                    start + string.length(),
                                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                                    spannableStr.setSpan(new StyleSpan(Typeface.BOLD), start,
                                            start + string.length(),
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    while (start != (-1)) {
                                        start = lowerCaseStr.indexOf(lowerCaseKey, start + 1);
                                        if (start > 0) {
                                            spannableStr
                                                    .setSpan(new ForegroundColorSpan(Color
                                                                    .parseColor("#FA6B6B")),
                                                            start,
                                                            start + string.length(),
                                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                                            spannableStr.setSpan(new StyleSpan(Typeface.BOLD),
                                                    start,
                                                    start + string.length(),
                                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    tv.setText(spannableStr);
                }
                // When the filled template is empty the row holds an empty TextView.
                layout.addView(tv);
            }
            return itemView;
        }

    }

}
