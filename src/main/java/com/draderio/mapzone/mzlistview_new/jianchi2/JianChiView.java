/*
 * A titled table for the counting screen. Rows come from a numeric range and each column pairs a
 * value with one of the config's items, plus a leading label column. The title bar has three rows:
 * value headers that each span their item columns, per-column headers, and a row of column sums.
 * The view listens to its own adapter, so every value change refreshes the sum for that column.
 * Settings are turned into row codes and value names by applySettings, which passes them to
 * refresh.
 */
package com.draderio.mapzone.mzlistview_new.jianchi2;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draderio.R;
import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.FieldInfo;
import com.draderio.core.data.table.TableInfo;
import com.draderio.mapzone.mzlistview_new.ListRow;
import com.draderio.mapzone.mzlistview_new.ListSummaryView;
import com.draderio.mapzone.mzlistview_new.jianchi.JianChiSettings;
import cn.dradavo.mapzone.adapter.BaseListAdapter;
import com.draderio.mapzone.mzlistview_new.titled.TitledListView;
import com.calvira.dradavo.task2.SafeClickListener;

import java.util.ArrayList;
import java.util.List;

public class JianChiView extends TitledListView implements JianChiListener {

    private JianChiListener listener;
    private final JianChiConfig config;
    private TextView[] titleCountViews;

    public JianChiView(Context context, JianChiConfig config) {
        // The adapter and title model are created here and given to the base class, so getAdapter
        // and getTitleModel return these same instances.
        super(context, new JianChiTitleModel(context), new JianChiAdapter(context, config));
        this.config = config;

        JianChiTitleModel titleModel = getTitleModel();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Title row 0 is 60 density-independent pixels high, for example 120 px at a density of
        // 2.0.
        titleModel.setRowHeight(0, (int) (60 * dm.density));
        titleModel.setField(lookupCategory(config));
    }

    public void setListener(JianChiListener listener) {
        this.listener = listener;
        // Adds the listener directly to the adapter. setListAdapter also adds the stored listener
        // when an adapter is attached later.
        getAdapter().addListener(listener);
    }

    public void setValues(List<String> values) {
        getAdapter().setValues(values);

        List<JianChiItem> categories = config.getItems();
        if (categories != null && categories.size() > 0) {
            // one column per value and item, plus the first column
            int columnCount = values.size() * categories.size() + 1;
            titleModel.setColumnCount(columnCount);
        }
    }

    public JianChiAdapter getAdapter() {
        return (JianChiAdapter) super.getListAdapter();
    }

    @Override
    public List<ListRow> getRows() {
        // Removes the first entry from the base class's rows, so callers get only the rows that
        // follow it.
        List<ListRow> rows = super.getRows();
        rows.remove(0);
        return rows;
    }

    @Override
    public void setListAdapter(BaseListAdapter adapter) {
        super.setListAdapter(adapter);
        JianChiAdapter jianChiAdapter = (JianChiAdapter) adapter;

        if (listener != null) {
            jianChiAdapter.addListener(listener);
        }
        // Registers this view so that onValueChanged keeps the sum row up to date.
        jianChiAdapter.addListener((JianChiListener) this);
    }

    /**
     * titleCountViews must already exist, so setupTitleBar has to run first. A sum of zero or less
     * is shown as empty text and not as "0".
     */
    private void updateTitleCount(int categoryIndex) {
        int count = getAdapter().getColumnSum(categoryIndex);
        TextView textView = titleCountViews[categoryIndex];
        String countText = count <= 0 ? "" : Integer.toString(count);
        textView.setText(countText);
    }

    /**
     * Looks up the table named in the config and returns its field, or null when the table is not
     * found.
     */
    private FieldInfo lookupCategory(JianChiConfig config) {
        TableInfo table = ConfigManager.getInstance().getTable(config.getTableName());
        if (table != null) {
            return table.getField(config.getFieldName());
        }
        return null;
    }

    /**
     * Clears the data, then sets the rows, then the columns, then resizes the summary view so its
     * width matches the new number of values.
     */
    public void refresh(List<String> codes, List<String> names) {
        clearData();
        setItems(codes);
        setValues(names);
        if (summaryView != null) {
            summaryView.setContentWidth(calculateWidth(names.size()));
        }
    }

    @Override
    public void setSummaryView(ListSummaryView view) {
        JianChiAdapter adapter = getAdapter();
        if (adapter != null) {
            view.setContentWidth(calculateWidth(adapter.getValues().size()));
        }
        super.setSummaryView(view);
    }

    /**
     * Counts 100 units for each item of each value, plus 100 for the label column when there is at
     * least one value, then scales by the screen density and caps the result at the screen width.
     * For example, 2 items, 3 values and a density of 2.0 give (200 * 3 + 100) * 2 = 1400 px,
     * capped at 1080 on a 1080 px wide screen.
     */
    private int calculateWidth(int codeSize) {
        codeSize = Math.max(0, codeSize);
        int categorySize = config.getItems().size();

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int maxWidth = dm.widthPixels;
        int width = (categorySize * 100) * codeSize + (codeSize > 0 ? 100 : 0);
        int pixWidth = (int) (width * dm.density);

        return Math.min(maxWidth, pixWidth);
    }

    public void setItems(List<String> list) {
        getAdapter().setItems(list);
        titleModel.setRowCount(list.size());
    }

    public void applySettings(JianChiSettings settings) {
        if (settings.isEmpty()) {
            return;
        }
        // Bounds and step give the row codes with both ends included: 6 to 12 by 2 gives "6", "8",
        // "10", "12". The comma-separated categories become the values, one column group each.
        List<String> codes = rangeToList(settings.getLowerBound(), settings.getUpperBound(), settings.getStep());
        List<String> categories = splitToList(settings.getCategories());
        this.refresh(codes, categories);
    }

    private List<String> splitToList(String str) {
        List<String> list = new ArrayList<>();
        // String.split drops trailing empty pieces, so "a,b," gives two entries but "a,,b" gives
        // three, the middle one empty.
        String[] strList = str.split(",");
        for (String s : strList) {
            list.add(s);
        }
        return list;
    }

    private List<String> rangeToList(int lowerBound, int upperBound, int step) {
        List<String> list = new ArrayList<>();
        int current = lowerBound;
        while (current <= upperBound) {
            String s = Integer.toString(current);
            list.add(s);

            current += step;
        }
        return list;
    }

    @Override
    public void createTitleBar(LinearLayout layout, SafeClickListener listener) {
        try {
            LayoutInflater inflater = LayoutInflater.from(layout.getContext());
            // Inflated with attachToRoot set to true, so the returned root is the given layout and
            // the lookups search inside it. Any exception is printed, which can leave the title
            // bar partly built.
            View root = inflater.inflate(R.layout.jian_chi_view_title_bar, layout, true);

            LinearLayout lay2 = root.findViewById(R.id.sz_title_jian_chi_view);
            // Title row 0 has one cell for the label column plus one per value. Its widths come
            // from createCellLayoutParams.
            super.fillTitleRow(lay2, 0, this.getAdapter().getValues().size() + 1, listener);

            LinearLayout lay3 = root.findViewById(R.id.dclx_title_jian_chi_view);
            super.fillTitleRow(lay3, 1, getTitleModel().getColumnCount(), listener);

            LinearLayout lay4 = root.findViewById(R.id.zs_sum_title_jian_chi_view);
            setupTitleBar(lay4);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupTitleBar(LinearLayout layout) {
        layout.removeAllViews();
        layout.setBackgroundColor(titleBackgroundColor);
        // Right padding of one divider width, matching the left margin each cell gets.
        layout.setPadding(0, 0, dividerWidth, 0);

        int colCount = getTitleModel().getColumnCount();
        // Holds one TextView per column, indexed the same as the adapter's columns. It is rebuilt
        // each time the title bar is created.
        this.titleCountViews = new TextView[colCount];

        for (int col = 0; col < colCount; col++) {
            TextView textView = createTitleCell(2, col, titleTextColor, null);
            layout.addView(textView);

            titleCountViews[col] = textView;
        }
    }

    @Override
    public LinearLayout.LayoutParams createCellLayoutParams(int row, int col) {
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1;
        // Each value header in row 0 gets a weight equal to the item count, so it is exactly as
        // wide as the item columns beneath it. With 2 items, a header has weight 2 above two cells
        // of weight 1.
        if (row == 0 && col > 0) {
            layoutParams.weight = config.getItems().size();
        }

        // The left margin leaves a gap of one divider width between cells, and the background
        // shows through it.
        layoutParams.setMargins(dividerWidth, 0, 0, 0);
        return layoutParams;
    }

    @Override
    public void onValueChanged(String code, String value, ListRow RowView) {
        int col = RowView.getColumn();
        updateTitleCount(col);
    }

    @Override
    public void onCheckError(CheckErrorRecord checkErrorRecord) {
        // Do nothing
    }

    @Override
    public void updateAllTitles() {
        super.updateAllTitles();

        // Starts at 1 because column 0 holds labels and its sum cell stays empty.
        int categoryCount = getTitleModel().getColumnCount();
        for (int i = 1; i < categoryCount; i++) {
            updateTitleCount(i);
        }
    }
}
