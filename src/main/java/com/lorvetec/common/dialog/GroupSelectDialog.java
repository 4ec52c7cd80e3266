/*
 * Walks the user through cascading selections, one SingleSelectCell per tab, where each level's
 * entries are loaded in the context of the earlier ones. Setting a non-null SelectionListener
 * opens level 0. showGroup checks that every earlier level has a value, installs a new
 * MultiChoiceAdapter and asks the DictResolver for entries. Results come back through
 * ItemLoadCallback and are posted to the list view, where they are dropped if the user has moved
 * to another level. Picking an entry stores it, clears all deeper levels and advances, and the
 * dialog dismisses after the last level. selectedIndex is the shared state that the tabs, the
 * adapter callbacks and the load callbacks all read.
 */
package com.lorvetec.common.dialog;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.lorvetec.common.R;
import com.lorvetec.common.dict.DictData;
import com.lorvetec.common.dict.DictEntry;
import com.lorvetec.common.adapter2.MultiChoiceAdapter;
import com.lorvetec.common.form.cell.FormModel;
import com.lorvetec.common.form.cell.SingleSelectCell;
import com.lorvetec.common.f.validation.DictResolver;
import com.lorvetec.common.f.validation.ResultCallback;
import com.calvira.dradavo.task2.TabSelectListener;

import java.util.List;

public class GroupSelectDialog<T> extends BasePanelDialog implements ItemSelectListener {

    private SelectionListener selectionListener;
    private final List<SingleSelectCell> items;
    private final TabLayout tabLayout;
    private MultiChoiceAdapter adapter;
    /**
     * Index of the level being shown; it can point past a level that failed its earlier-level
     * check.
     */
    private int selectedIndex;

    /**
     * Passed unchanged to every load, including retries.
     */
    private FormModel typeFilter;
    private DictResolver loader;
    final RecyclerView recyclerView;
    private final TextView errorView;

    public GroupSelectDialog(Context context, List<SingleSelectCell> items, FormModel filter) {
        super(context);
        this.items = items;
        typeFilter = filter;

        tabLayout = findViewById(R.id.tl_table_layout_base_grou_panel);
        rebuildTabs();

        recyclerView = findViewById(R.id.lv_list_view_multiple_choice_panel);
        errorView = findViewById(R.id.tv_show_error_group_panel_layout);
        // Grid columns follow computeSpanCount.
        GridLayoutManager manager = new GridLayoutManager(context, computeSpanCount());
        recyclerView.addItemDecoration(new SpacingDecoration(context));
        recyclerView.setLayoutManager(manager);
        // 无需确定按钮
        confirmButton.setVisibility(View.GONE);
        tabLayout.addOnTabSelectedListener(tabSelectedListener);
    }

    private TabSelectListener tabSelectedListener = new TabSelectListener() {
        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            int i = tab.getPosition();
            showGroup(i);
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    private void showGroup(int level) {
        // Out-of-range levels are ignored and leave the current state unchanged.
        if (level >= items.size()) {
            // 超出范围直接返回
            return;
        }
        // Set before the check, so if level 2 is requested while level 1 is empty, selectedIndex
        // becomes 2 and the error names level 1's title.
        selectedIndex = level;
        for (int i = 0; i < selectedIndex; i++) {
            SingleSelectCell item = items.get(i);
            if (item.isValueEmpty()) {
                showError("请先选择" + item.getTitle());
                return;
            }
        }
        SingleSelectCell item = items.get(level);
        errorView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        // A new adapter for each level, preselecting the cell's current value code.
        adapter = new MultiChoiceAdapter(getContext(), true);
        adapter.setSelectionListener(this);
        adapter.setSelectedKey(item.getValueCode());
        recyclerView.setAdapter(adapter);
        loadItems(item, typeFilter);
    }

    final void showError(String message) {
        recyclerView.setVisibility(View.INVISIBLE);
        errorView.setVisibility(View.VISIBLE);
        errorView.setText(message);
    }

    /**
     * 根据屏幕宽度动态计算列数
     */
    private int computeSpanCount() {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        // 一个单元格固定最小宽度，确保文本内容可能正确展示而不会因为布局规则将文字挤换行
        // 此处设置为200dp
        float span = 200f;
        int singleWidth = (int) (dm.density * span);
        // Fits as many 200dp columns as the width allows, with at least 2: 1080px at density 3
        // gives 1080/600 = 1, so 2; 2560px at density 2 gives 2560/400 = 6.
        return Math.max(2, dm.widthPixels / singleWidth);
    }

    private void rebuildTabs() {
        // The listener is detached during the rebuild so that adding a tab as selected does not
        // call showGroup.
        tabLayout.removeOnTabSelectedListener(tabSelectedListener);
        tabLayout.removeAllTabs();
        int count = items.size();
        for (int i = 0; i < count; i++) {
            SingleSelectCell item = items.get(i);
            boolean selected = selectedIndex == i;
            TabLayout.Tab tab = tabLayout.newTab();
            String title;
            // Filled levels show their chosen value text, and empty ones show their title.
            if (item.isValueEmpty()) {
                title = item.getTitle();
            } else {
                title = item.getValueText();
            }
            tab.setText(title);
            tabLayout.addTab(tab, selected);
        }
        tabLayout.addOnTabSelectedListener(tabSelectedListener);
    }

    @Override
    protected void initViews() {
        super.initViews();
        cancelButton.setText("关闭");
    }

    /**
     * 显示结果
     */
    private void applyResult(DictData result) {
        adapter.setItems(result.getEntries());
        adapter.notifyDataSetChanged();
    }

    private void loadItems(SingleSelectCell item, FormModel obj) {
        // Without a loader no request is made, and the list stays empty.
        if (loader == null) {
            return;
        }
        loader.resolveParentValue(item, obj, new ItemLoadCallback(item, obj));
    }

    public void setLoader(DictResolver loader) {
        this.loader = loader;
    }

    @Override
    public boolean onItemSelected(DictEntry entry, boolean isSelect) {
        if (selectionListener != null) {
            SingleSelectCell item = items.get(selectedIndex);
            return selectionListener.onItemConfirmed(item, items);
        }
        return false;
    }

    @Override
    public boolean onItemConfirm(DictEntry item, boolean selected) {
        // Deselecting clears this level and every deeper one; selecting stores the entry and
        // clears only the deeper levels.
        SingleSelectCell select = items.get(selectedIndex);
        select.setValueSource(selected ? item : null);
        if (selected) {
            TabLayout.Tab tab = tabLayout.getTabAt(selectedIndex);
            tab.setText(item.toString());
            // 将对应的子级全部清空
            int toClear = selectedIndex + 1, total = items.size();
            for (int i = toClear; i < total; i++) {
                SingleSelectCell cell = items.get(i);
                cell.setValueSource((DictEntry) null);
            }
            if (selectionListener != null) {
                selectionListener.onItemSelected(select, items);
            }
            // The last level was just filled, so the dialog closes instead of advancing.
            if (selectedIndex + 1 == items.size()) {
                // 如果选择结束，触发关闭事件
                dismiss();
                return false;
            }
            // Advancing, rebuilding the tabs and showing the next level keep the selected tab
            // equal to selectedIndex.
            selectedIndex++;
            rebuildTabs();
            showGroup(selectedIndex);
        } else {
            // 更新状态
            for (int i = selectedIndex; i < items.size(); i++) {
                SingleSelectCell cell = items.get(i);
                cell.setValueSource((DictEntry) null);
            }
            rebuildTabs();
            return false;
        }
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.panel_base_group_panel_layout;
    }

    @Override
    public void onConfirmClick() {

    }


    public interface SelectionListener {
        boolean onItemSelected(SingleSelectCell sender, List<SingleSelectCell> items);

        boolean onItemConfirmed(SingleSelectCell sender, List<SingleSelectCell> items);
    }

    public void setSelectionListener(SelectionListener listener) {
        selectionListener = listener;
        if (listener != null) {
            showGroup(0);
        }
    }

    @Override
    protected int computeHeight(DisplayMetrics metrics) {
        // Takes half the screen height, replacing the base clamp.
        return metrics.heightPixels / 2;
    }

    /**
     * Keeps the cell and model of one request so that a retry repeats the same request. Both
     * outcomes are posted to recyclerView so the UI is updated on that view's thread.
     */
    class ItemLoadCallback implements ResultCallback<DictData> {

        final SingleSelectCell cell;
        final FormModel model;

        ItemLoadCallback(SingleSelectCell cell, FormModel model) {
            this.cell = cell;
            this.model = model;
        }

        @Override
        public void onSuccess(DictData result) {
            // 切换到ui线程更新UI
            recyclerView.post(new SuccessTask(this, result));
        }

        @Override
        public void onError(String error) {
            recyclerView.post(new ErrorTask(this, error));
        }

        class ErrorTask implements Runnable {

            final ItemLoadCallback callback;
            final String message;

            ErrorTask(ItemLoadCallback callback, String message) {
                this.callback = callback;
                this.message = message;
            }

            @Override
            public void run() {
                // 未达到 3 次时重新加载，否则显示错误
                if (callback.cell != items.get(selectedIndex)) {
                    return;
                }
                // Reloads while the counter's returned value is below 3; reaching 3 shows the
                // error instead. The counter is reset to 0 on every success.
                int level = callback.cell.nextCounter();
                if (level >= 3) {
                    // 失败了，已经超过重试范围
                    showError(callback.cell.getTitle() + "获取字典失败：" + message);
                } else {
                    loadItems(callback.cell, callback.model);
                }
            }
        }

        class SuccessTask implements Runnable {
            final ItemLoadCallback callback;
            final DictData result;

            SuccessTask(ItemLoadCallback callback, DictData result) {
                this.callback = callback;
                this.result = result;
            }

            @Override
            public void run() {
                // The reset happens before the level check, so a stale success also clears the
                // cell's retry count.
                callback.cell.setCounter(0);
                if (callback.cell != items.get(selectedIndex)) {
                    return;
                }
                // An empty result shows the error text but is still given to the adapter, which
                // clears any old items.
                if (result.isEmpty()) {
                    showError("未获取到 " + callback.cell.getTitle() + " 相关的字典项");
                } else {
                    result.sort();
                }
                applyResult(result);
            }
        }
    }
}
