/*
 * Shows a grid of quick-entry strings and reports choices through HistoryListener. The grid lists
 * the caller's items first, then the values HistoryStore keeps under a key. setHistory must be
 * called before the grid shows anything. The adapter's two callbacks go different ways: one
 * records a value and may confirm through onConfirmClick, the other is passed to
 * HistoryListener.onDelete. When keepOpen is false the confirm button is hidden, and one choice
 * confirms and closes the panel. The clear button deletes the stored history for the current key
 * and rebuilds the grid from the caller's items alone.
 */
package com.lorvetec.common.dialog;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.R;
import com.lorvetec.common.adapter2.StringChoiceAdapter;

import java.util.ArrayList;
import java.util.List;

public class HistoryInputPanel extends BasePanelDialog implements StringChoiceAdapter.OnChoiceSelectListener {

    private final RecyclerView listView;
    private StringChoiceAdapter adapter;
    
    private String panelKey;
    private String historyKey;
    private List<String> historyItems;
    private HistoryListener historyListener;
    /**
     * Value last recorded through onChoiceDeselected. onConfirmClick hands this to the listener,
     * and it stays null until a choice is made.
     */
    private String selectedValue;
    private boolean keepOpen = false;

    public HistoryInputPanel(Context context, String panelKey, String title, boolean keepOpen) {
        super(context);
        this.keepOpen = keepOpen;
        // Without keepOpen every choice confirms at once, so a separate confirm button would have
        // nothing to do.
        if (!keepOpen) {
            confirmButton.setVisibility(View.GONE);
        }
        this.panelKey = panelKey;
        setTitleText("快速录入（" + title + "）");
        listView = findViewById(R.id.lv_list_view_multiple_choice_panel);
        // The clear button is optional; it is wired only when the layout contains it.
        View clearButton = findViewById(R.id.im_btn_clear_history_input_panel);
        GridLayoutManager layoutManager = new GridLayoutManager(context, columnCount(context));
        listView.addItemDecoration(new SpacingDecoration(context));
        listView.setLayoutManager(layoutManager);
        adapter = new StringChoiceAdapter(context, keepOpen);
        adapter.setListener(this);
        listView.setAdapter(adapter);
        if (clearButton != null) {
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearHistory();
                }
            });
        }
    }

    /**
     * Columns are the screen width in dp divided by 200, and never fewer than 2. For example, 1080
     * px at density 3 is 360 dp, which gives 1 and is raised to 2. 2560 px at density 2 is 1280
     * dp, which gives 6.
     */
    public static int columnCount(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return Math.max(2, (int) (dm.widthPixels / dm.density / 200));
    }

    /**
     * Uses the key given to setHistory, so it acts on the intended file only after that call.
     */
    private void clearHistory() {
        HistoryStore.getInstance().deleteHistory(historyKey);
        refreshItems();
        if (historyListener != null) {
            historyListener.onClear();
        }
    }

    /**
     * Reads the history file again on each call, so the grid always matches what the store holds
     * now.
     */
    private void refreshItems() {
        List<String> items = mergeHistory(historyItems, historyKey);
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.panel_history_input_panel_layout;
    }

    @Override
    public void onConfirmClick() {
        if (historyListener != null) {
            // The listener returns true to keep the panel open, and only a false result dismisses
            // it. With no listener set, the panel simply closes.
            boolean handled = !historyListener.onSelect(panelKey, this.selectedValue);
            if (handled) {
                dismiss();
            }
        } else {
            dismiss();
        }
    }

    public void setListener(HistoryListener listener) {
        this.historyListener = listener;
    }

    public void setHistory(List<String> items, String key) {
        this.historyItems = items;
        this.historyKey = key;
        refreshItems();
    }
    
    /**
     * Caller items come first in their own order, followed by stored history values not already
     * present. For items [a, b] and history [b, c] the result is [a, b, c].
     */
    public static List<String> mergeHistory(List<String> items, String key) {
        List<String> history = HistoryStore.getInstance().loadHistory(key);
        return mergeUnique(items, history);
    }

    private static List<String> mergeUnique(List<String> items, List<String> history) {
        List<String> values = new ArrayList<String>();
        int i;
        if (items != null) {
            for (i = 0; i < items.size(); i++) {
                values.add(items.get(i));
            }
        }
        if (history != null) {
            for (i = 0; i < history.size(); i++) {
                String item = history.get(i);
                // Each history value is checked against the list as it grows, so duplicates inside
                // history are dropped. Duplicates inside the caller's items are kept.
                if (values.contains(item)) {
                    continue;
                }
                values.add(item);
            }
        }
        return values;
    }

    @Override
    public boolean onChoiceDeselected(String item) {
        // This callback records the value as the selection. When the panel does not stay open, it
        // also confirms straight away.
        selectedValue = item;
        if (!keepOpen) {
            onConfirmClick();
        }
        return false;
    }

    @Override
    public boolean onChoiceSelected(String item) {
        if (historyListener != null) {
            // The request is passed to the listener and its result goes back to the adapter. With
            // no listener set, false is returned.
            return historyListener.onDelete(panelKey, item);
        }
        return false;
    }

    public static interface HistoryListener {

        public void onClear();

        public boolean onSelect(String panelKey, String value);

        public boolean onDelete(String panelKey, String value);
    }
}
