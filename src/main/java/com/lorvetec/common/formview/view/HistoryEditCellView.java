/*
 * Provides a text cell that remembers entries for each form and field and offers them again
 * through a history panel. With style 3 or 4 the value is typed in place: each edit reports input,
 * checks the length and schedules a save three seconds later, and losing focus saves at once.
 * Other styles show text and open a PickerDialog on tap. Every save goes through onHide, which
 * commits only after a change, reports it to the listener, stores it in HistoryStore and refreshes
 * the history icon. When the cell is locked the value is rendered as HTML, and richText keeps its
 * source for getText.
 */
package com.lorvetec.common.formview.view;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvetec.common.R;
import com.lorvetec.common.dialog.HistoryInputPanel;
import com.lorvetec.common.dialog.HistoryStore;
import com.lorvetec.common.form.cell.FormCell;
import com.lorvetec.common.form.cell.OptionItem;
import com.lorvetec.common.util.PickerDialog;
import com.calvira.dradavo.view.CommonButton;
import com.calvira.dradavo.error.ContextTask;
import com.calvira.dradavo.task2.SafeClickListener;

import java.util.List;

/**
 * 带历史记录编辑功能的选择器
 */
public class HistoryEditCellView extends BaseFormCell {

    private LinearLayout menuLayout;
    /**
     * Preset values merged with stored history, both for the panel and for deciding whether the
     * icon shows.
     */
    private List<String> commonValues;
    /**
     * Holds the HTML source for locked cells, because the view only holds the rendered text.
     */
    private String richText;
    /**
     * Delay in milliseconds between the last keystroke and the automatic save.
     */
    private int saveDelay = 3 * 1000;
    /**
     * Built on first use and reused; each showAt passes the current text.
     */
    private PickerDialog pickerDialog;
    /**
     * Set by typing or picking, and cleared only after onHide commits successfully, so a rejected
     * value is retried on the next onHide.
     */
    private boolean valueChanged;

    public HistoryEditCellView(Context context, int style) {
        super(context, style);
        initListeners();
    }

    /**
     * History is kept per form and field. For example, form id "a" and data key "b" give "a-b".
     */
    private String getHistoryKey() {
        return this.formId + "-" + cell.getDataKey();
    }

    private void initListeners() {
        if (valueIcon != null)
            valueIcon.setOnClickListener(iconClickListener);
        menuLayout = (LinearLayout) findViewById(R.id.ll_cell_menu_layout_cell_view);
        // Styles 3 and 4 edit in place and save on focus loss or after the delay; other styles
        // open the picker when the row is tapped.
        if (style == 4 || style == 3) {
            valueView.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    onFocusChanged(hasFocus);
                }
            });
            valueView.addTextChangedListener(textWatcher);
            buildTitleHtml();
        } else {
            findViewById(R.id.ll_content_cell_view_layout).setOnClickListener(textClickListener);
        }
    }

    private boolean hasHistory() {
        List<String> dataList = HistoryInputPanel.mergeHistory(this.commonValues, getHistoryKey());
        return dataList != null && !dataList.isEmpty();
    }

    private void refreshMenuVisibility() {
        // hasHistory runs on a background executor, and the visibility change is posted back to
        // the view's thread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Without history the icon is GONE while the option menu is shown; otherwise it is
                // INVISIBLE and keeps its space.
                final int defaultVisibility = menuShown ? View.GONE : View.INVISIBLE;
                final boolean hasHistory = hasHistory();
                post(new Runnable() {
                    @Override
                    public void run() {
                        valueIcon.setVisibility(hasHistory ? View.VISIBLE : defaultVisibility);
                    }
                });

            }
        });
    }

    private void showPicker() {
        if (pickerDialog == null) {
            pickerDialog = new PickerDialog(getContext(), this.style, getText(), getTitle());
            pickerDialog.bindCell(this.cell, new PickerDialog.OnPickListener() {
                @Override
                public void onPick(String dateTimeFormat, String displayText) {
                    // A pick marks the value changed and commits it at once through onHide.
                    setValue(dateTimeFormat);
                    valueChanged = true;
                    onHide();
                }
            });
        }
        pickerDialog.showAt(valueView, Gravity.BOTTOM, 0, 0, getText());
    }

    protected void buildTitleHtml() {
        valueView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A null event is not consumed, so default handling goes on.
                if (event == null)
                    return false;

                // 拦截回车键
                if (KeyEvent.KEYCODE_ENTER == event.getKeyCode()) {
                    // Consuming Enter stops its default handling in the edit text.
                    return true;
                }

                return false;
            }
        });
    }

    @Override
    public void getInputFocus() {
        // Only the horizontal edit style takes focus here.
        if (style == 3) {
            valueView.setFocusable(true);
            valueView.setFocusableInTouchMode(true);
            valueView.requestFocus();
        }
    }

    @Override
    protected int getLayoutId() {
        if (style == 2) {
            return R.layout.view_edit_cell_view_layout_v;
        } else if (style == 3) {
            return R.layout.view_edit_cell_view_layout_h_edit_text;
        } else if (style == 4) {
            return R.layout.view_edit_cell_view_layout_v_edit_text;
        } else {
            return R.layout.view_edit_cell_view_layout_h_text_view;
        }
    }

    @Override
    public String getText() {
        // Locked cells return the stored HTML source rather than the rendered text.
        if (cell != null && cell.isLocked())
            return richText;
        return super.getText();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels a pending delayed save so it does not run after the view leaves the window.
        removeCallbacks(saveRunnable);
        super.onDetachedFromWindow();
    }

    private boolean menuShown;

    @Override
    public void setCell(FormCell cell) {
        super.setCell(cell);
        int height = cell.getHeight();

        if (height > 0) {
            valueView.getLayoutParams().height = (int) (height * getResources().getDisplayMetrics().density);
        } else if (height == -2) {
            valueView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            valueView.setMinHeight((int) (48 * getResources().getDisplayMetrics().density));
        }
        refreshMenuVisibility();
    }

    public void setCommonValues(List<String> commonValues) {
        this.commonValues = commonValues;
        refreshMenuVisibility();
    }

    @Override
    public void setText(String format) {
        if (this.cell != null && this.cell.isLocked()) {
            this.richText = format;
            // Locked text is parsed as HTML for display, and richText keeps the source.
            valueView.setText(Html.fromHtml(format));
        } else {
            this.richText = "";
            valueView.setText(format);
        }
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        // The length check runs on every value set from outside as well as on typed text.
        validateLength(value);
    }

    private SafeClickListener textClickListener = new SafeClickListener() {

        @Override
        public void onClick_try(View v) {
            if (cell.isStateThree()) {
                showForceEditDialog(v.getContext());
            } else
                showPicker();
        }
    };

    private void showHistoryDialog(Context context) {
        if (cellViewListener != null)
            cellViewListener.onCellClick(this);
        boolean multiLine = cell.isMultiLine();
        HistoryInputPanel panel = new HistoryInputPanel(context, getDataKey(), getTitle(), multiLine);
        panel.setHistory(this.commonValues, getHistoryKey());
        panel.setListener(new HistoryInputPanel.HistoryListener() {

            @Override
            public boolean onSelect(final String key, String value) {
                // A null choice clears the text and is reported to the listener as "".
                if (value == null)
                    HistoryEditCellView.this.setText("");
                else
                    HistoryEditCellView.this.setText(value);
                if (cellViewListener != null) {
                    if (value == null)
                        value = "";
                    cellViewListener.onFieldUpdated(key, value);
                    // Walks up the parent chain and clears each ancestor; for example, with parent
                    // A and grandparent B, both A and B are set to "".
                    FormCell valueCell = cell.getParentCell();
                    while (valueCell != null) {
                        cellViewListener.onFieldUpdated(valueCell.getDataKey(), "");
                        valueCell = valueCell.getParentCell();
                    }
                }
                return false;
            }

            @Override
            public boolean onDelete(String key, String value) {
                if (cellViewListener != null) {
                    if (value == null)
                        value = "";
                    // Whether the deletion is accepted is left to the listener's onValueChange.
                    return cellViewListener.onValueChange(key, value);
                }
                return false;
            }

            @Override
            public void onClear() {
                // Clearing the history can hide the icon, so its visibility is recomputed.
                refreshMenuVisibility();
            }
        });
        panel.show();
        panel.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (cellViewListener != null)
                    cellViewListener.onPanelDismissed();
            }
        });
    }

    private SafeClickListener iconClickListener = new SafeClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            showHistoryDialog(v.getContext());
        }
    };

    private Runnable saveRunnable = new ContextTask(null) {
        @Override
        public void execute() {
            // The task is built without a context and takes the view's context when it runs.
            setContext(HistoryEditCellView.this.getContext());
            removeCallbacks(this);
            onHide(); // 会保存值。
        }

    };
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (cellViewListener != null) {
                // Each edit cancels the pending save and schedules a new one, so a save only fires
                // three seconds after the last change; for example, edits at 0 s and 2 s save at 5
                // s.
                removeCallbacks(saveRunnable);
                String value = s.toString();
                validateLength(value);
                // 延迟保存值
                cellViewListener.onInputChanged(getDataKey(), value);
                postDelayed(saveRunnable, saveDelay);
            }
            // Marked changed even without a listener, so a later onHide commits once a listener
            // exists.
            valueChanged = true;
        }
    };

    @Override
    public void onDataChanged() {
        if (style == 3) {
            // For style 3, text changes between onDataChanged and onShow do not reach the watcher;
            // onShow adds it back.
            valueView.removeTextChangedListener(this.textWatcher);
        }
    }

    @Override
    public void onShow() {
        if (style == 3) {
            valueView.addTextChangedListener(this.textWatcher);
        }
    }

    @Override
    public void onHide() {
        super.onHide();
        if (valueChanged && cellViewListener != null) {// 保证数据在改变之后才被保存
            String value = getText();
            // Commits only when onValueChange returns false. Otherwise the flag stays set and
            // nothing reaches history.
            if (!cellViewListener.onValueChange(getDataKey(), value)) {
                cellViewListener.onFieldUpdated(getDataKey(), value);
                valueChanged = false;
                // 保存值到历史记录中
                HistoryStore.getInstance().addHistory(getHistoryKey(), value);
                refreshMenuVisibility();
            }
        }

    }

    @Override
    public void setOptions(List<OptionItem> options, OnClickListener action) {
        // A non-empty list rebuilds the option buttons; null or empty hides the menu and lets the
        // icon fall back to INVISIBLE.
        if (options != null && !options.isEmpty()) {
            // Without a menu layout the options are ignored entirely.
            if (this.menuLayout == null)
                return;
            menuShown = true;
            refreshMenuVisibility();
            this.menuLayout.setVisibility(View.VISIBLE);
            this.menuLayout.setClickable(true);
            float density = getResources().getDisplayMetrics().density;
            // Buttons are 32 dp high with 6 dp margins on both sides.
            int buttonHeight = (int) (32.0f * density);

            int padding = (int) (6.0f * density);
            // Removes the previous buttons so that repeated calls do not stack them.
            this.menuLayout.removeAllViewsInLayout();
            for (OptionItem option : options) {
                View button = createOptionButton(option);
                button.setOnClickListener(action);
                // The option is stored as the tag, so the shared action can tell which button was
                // pressed.
                button.setTag(option);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        buttonHeight);
                layoutParams.setMargins(padding, 0, padding, 0);
                menuLayout.addView(button, layoutParams);
            }
        } else {
            if (this.menuLayout != null) {
                this.menuLayout.setVisibility(View.GONE);
            }
            menuShown = false;
            refreshMenuVisibility();
        }

    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    protected void onConfirm() {
        showPicker();
    }

    private boolean validateLength(String text) {
        int maxLen = this.cell.getMaxLen();
        // For example, with maxLen 10 a 12-character text shows the error and makes the error view
        // visible; a maxLen of 0 or less means no limit.
        int length = TextUtils.isEmpty(text) ? 0 : text.length();
        boolean invalidLength = false;
        if (maxLen > 0 && length > maxLen) {
            invalidLength = true;
            showError(cell.getTitle() + "最多允许输入" + maxLen + "个字符");
        }
        setErrorViewVisiblity(invalidLength ? View.VISIBLE : View.GONE);
        return invalidLength;
    }

    private View createOptionButton(OptionItem option) {
        String title = option.getLabel();
        // The label goes to the button's constructor, and the shown text is then set to the
        // option's value.
        TextView tvView = new CommonButton(getContext(), title);
        tvView.setText(option.getValue());
        return tvView;
    }

    @Override
    public boolean clearError() {
        // Commits any pending change and drops focus before the base class clears the error.
        this.onHide();
        valueView.clearFocus();
        return super.clearError();
    }

    protected void onFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // On gaining focus, the listener's onCellClick is notified; losing focus commits the
            // value through onHide.
            if (this.cellViewListener != null && this.cellViewListener.onCellClick(this))
                return;
        } else {
            this.onHide();
        }
    }
}
