/*
 * Shows one row per check error record, with one equal-width text cell per column name. Cells are
 * built once when a row view is inflated, and each later bind fills them by formatting the
 * record's values through a shared CheckErrorRecord for the rule's table. The caller sets the
 * column names before rows are first drawn, replaces the records with setRecords, and then
 * notifies the list itself.
 */
package com.draderio.mapzone.checkrule.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draderio.R;
import com.draderio.core.check.CheckRule;
import com.draderio.core.data.table.CheckErrorRecord;

import java.util.ArrayList;

public class CheckRuleErrorAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<CheckErrorRecord> errorRecords = new ArrayList<CheckErrorRecord>();

    private String[] columnNames = new String[0];

    private String tableName;

    /**
     * One formatter reused for every cell: a value is copied into it, then read back as display
     * text by getFieldText.
     */
    private CheckErrorRecord recordFormatter;

    private LinearLayout.LayoutParams cellLayoutParams;

    public CheckRuleErrorAdapter(Context context, CheckRule checkRule) {
        super();

        this.context = context;
        this.tableName = checkRule.getTableName();
        this.recordFormatter = new CheckErrorRecord(tableName);

        // Zero width with weight 1 splits the row evenly across the columns; this one params
        // instance is shared by every cell.
        this.cellLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        cellLayoutParams.weight = 1;

    }

    private void fillRow(LinearLayout llFields, CheckErrorRecord record) {
        String fieldName;
        // A recycled row keeps the cells it was inflated with, so the smaller of the two counts
        // bounds the loop: with 5 names and 3 cells, only the first 3 columns are filled.
        int columnCount = Math.min(columnNames.length, llFields.getChildCount());
        for (int i = 0; i < columnCount; i++) {
            TextView tvField = (TextView) llFields.getChildAt(i);
            fieldName = columnNames[i];

            String fieldValue = record.getValue(fieldName);
            recordFormatter.setValue(fieldName, fieldValue);
            fieldValue = recordFormatter.getFieldText(fieldName);
            tvField.setText(fieldValue);
        }
    }

    @Override
    public int getCount() {
        return errorRecords.size();
    }

    @Override
    public Object getItem(int position) {
        return errorRecords.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_listview_check_rule_error_list, parent, false);
            LinearLayout llFields = (LinearLayout) convertView.findViewById(R.id.ll_fields_check_error_item);
            // Cells are added only on inflation, using the column count at that moment.
            addCellViews(llFields);
        }

        CheckErrorRecord record = errorRecords.get(position);

        LinearLayout llFields = (LinearLayout) convertView.findViewById(R.id.ll_fields_check_error_item);
        fillRow(llFields, record);

        return convertView;
    }

    private void addCellViews(LinearLayout llFields) {
        for (int i = 0, len = columnNames.length; i < len; i++) {
            llFields.addView(createCellView(), cellLayoutParams);
        }
    }

    private View createCellView() {
        TextView tv = new TextView(context);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv.setTextColor(Color.BLACK);
        tv.setMaxLines(1);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setGravity(Gravity.CENTER);

        return tv;
    }


    /**
     * Replaces the list reference; nothing redraws until the caller notifies the adapter.
     */
    public void setRecords(ArrayList<CheckErrorRecord> records) {
        this.errorRecords = records;

    }

    public void setColumnNames(String[] fields) {
        this.columnNames = fields;
    }

}
