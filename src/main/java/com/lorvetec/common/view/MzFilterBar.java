/*
 * A filter bar made of a single-line search box that fills the width. Its listener interface also
 * declares hooks for record clicks, row binding, dictionary building and filtering, but the bar
 * itself calls only onSearchCleared, after each edit that leaves the box empty.
 */
package com.lorvetec.common.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lorvetec.common.dict.DictData;
import com.lorvetec.common.model.WorkflowRecord;

import java.util.List;

/**
 * Search bar above a record list. Emptying its search text tells the listener.
 */
public class MzFilterBar extends LinearLayout {

    public interface FilterBarListener {

        void onRecordClick(WorkflowRecord record, List<WorkflowRecord> allRecords);

        void bindRecordView(ListItemDecorator item, WorkflowRecord rawData);

        DictData buildDictData(List<WorkflowRecord> records, String flowName);

        void filterRecords(List<WorkflowRecord> records, String flowName);

        void onSearchCleared();
    }

    private final EditText searchView;
    private FilterBarListener listener;

    public MzFilterBar(Context context) {
        this(context, null);
    }

    public MzFilterBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        searchView = new EditText(context);
        searchView.setHint("搜索");
        searchView.setSingleLine(true);
        addView(searchView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires on every edit that leaves the box empty, for example deleting the last
                // character or setting empty text; typing text calls nothing.
                if (s.length() == 0 && listener != null) {
                    listener.onSearchCleared();
                }
            }
        });
    }

    /**
     * Replaces any earlier listener; a listener set later misses clears made before it, and null
     * stops the notifications.
     */
    public void setFilterBarListen(FilterBarListener listener) {
        this.listener = listener;
    }
}
