/*
 * On-screen numeric keypad that edits a text value and, on the finish key, checks it against
 * NumberItem rules before handing it on. Each key press goes through keyClickListener. It applies
 * an append, sign, backspace or clear step to the current text and writes the result back through
 * updateInput. updateInput also refreshes the error hint from the failing rule with the highest
 * level. The finish key runs confirmInput, which commits, asks whether to force-save, or refuses,
 * depending on that level. commit tidies dangling signs and points, then passes the value to the
 * listener held by the base class.
 */
package com.lorvetec.common.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.R;
import com.lorvetec.common.adapter2.NumberPanelAdapter;
import com.lorvetec.common.panel.rule.DecimalItem;
import com.lorvetec.common.panel.rule.IntegerItem;
import com.lorvetec.common.panel.rule.NumberItem;
import com.lorvetec.common.util.DialogStyles;
import com.lorvetec.common.util.MessageDialogBuilder;
import com.calvira.dradavo.task2.SafeClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 数字输入界面
 */
public class NumberPanel extends BasePanelDialog {

    /**
     * Holds either the panel's own text view or the caller's EditText; every read and write of the
     * value goes through it.
     */
    private TextView inputView;
    private TextView errorView;
    private RecyclerView padView;
    private NumberPanelAdapter padAdapter;

    private int inputMode;
    /**
     * Validation rules that are checked on every change and on confirm.
     */
    private List<NumberItem> optionItems;
    /**
     * True from opening until the first editing key. That first key starts from an empty value
     * instead of extending the one shown.
     */
    private boolean freshInput;

    public NumberPanel(Context context, String tag, String value, EditText input) {
        super(context);
        if (value == null) {
            value = "";
        }
        this.setTitleText(tag);
        // 3 表示可输入小数
        inputMode = 3;
        optionItems = new ArrayList<NumberItem>();
        findViewById(R.id.im_close_number_panel).setOnClickListener(closeListener);
        setInputView(input, value);
        setupPad(context);
        freshInput = true;
        // The grid receives its adapter only once the dialog is showing.
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                padView.setAdapter(padAdapter);
            }
        });
    }

    /**
     * With a caller EditText, the panel edits that view directly and does not write the passed
     * value into it. Otherwise the built-in view is made visible and seeded with the value.
     */
    private void setInputView(EditText input, String value) {
        errorView = findViewById(R.id.txt_input_error_hint);
        if (input == null) {
            inputView = findViewById(R.id.tv_input_view_number_panel);
            inputView.setVisibility(View.VISIBLE);
            updateInput(value);
        } else {
            this.inputView = input;
        }
    }

    private void clearInput() {
        updateInput("");
    }

    private String getInputText() {
        return inputView.getText().toString();
    }

    private void showInput(String value) {
        inputView.setText(value);
    }

    private boolean isValueRejected(String value) {
        return false;
    }

    private boolean updateInput(String value) {
        if (isValueRejected(value)) {
            return true;
        }
        showInput(value);
        updateErrorHint(value);
        return false;
    }

    private void showError(String text) {
        errorView.setText(text);
    }

    /**
     * Drops the last character, so "-12" becomes "-1". An empty value is left alone.
     */
    private void backspace(String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        String result = value.substring(0, value.length() - 1);
        updateInput(result);
    }

    /**
     * "12" becomes "-12" and back again. An empty value becomes "-", which commit later turns into
     * an empty string.
     */
    private void toggleSign(String value) {
        String result;
        if (value.startsWith("-")) {
            result = value.substring(1);
        } else {
            result = "-" + value;
        }
        updateInput(result);
    }

    /**
     * Avoids leading zeros. An empty value gives "0", "-" gives "-0", a lone "0" or "-0" is left
     * unchanged, and "12" gives "1200".
     */
    private void appendDoubleZero(String value) {
        String result;
        if (TextUtils.isEmpty(value)) {
            result = "0";
        } else if (value.equals("0") || value.equals("-0")) {
            return;
        } else if (value.equals("-")) {
            result = "-0";
        } else {
            result = value + "00";
        }
        updateInput(result);
    }

    /**
     * Same leading-zero rule as appendDoubleZero, for a single zero; "5" becomes "50".
     */
    private void appendZero(String value) {
        String result;
        if (TextUtils.isEmpty(value)) {
            result = "0";
        } else if (value.equals("0") || value.equals("-0")) {
            return;
        } else {
            result = value + "0";
        }
        updateInput(result);
    }

    /**
     * Allows only one point. An empty value or a lone "-" gets a leading zero, so "" gives "0."
     * and "-" gives "-0.".
     */
    private void appendDecimal(String value) {
        if (!isDecimalAllowed()) {
            showError("整数不能输入小数点。");
            return;
        }
        String result;
        if (TextUtils.isEmpty(value)) {
            result = "0.";
        } else if (value.contains(".")) {
            return;
        } else if (value.equals("-")) {
            result = "-0.";
        } else {
            result = value + ".";
        }
        updateInput(result);
    }

    private void appendInput(String value, String key) {
        String result;
        // A lone zero is replaced rather than extended. "0" with key 7 gives "7", "-0" gives "-7",
        // and "12" gives "127".
        if (value.equals("0") || value.equals("-0")) {
            result = value.replace("0", key);
        } else {
            result = value + key;
        }
        updateInput(result);
    }

    /**
     * Returns true when every rule passes and the hint is cleared.
     */
    private boolean updateErrorHint(String value) {
        NumberItem item = findItem(value);
        if (item == null) {
            showError("");
            return true;
        }
        showError(item.getMessage());
        return false;
    }

    // 返回未通过检查的项中级别最高的一项
    private NumberItem findItem(String value) {
        NumberItem result = null;
        int maxLevel = -1;
        for (NumberItem item : optionItems) {
            // Rules are checked against the raw text only; the first argument is passed as null.
            boolean valid = item.check(null, value);
            if (valid) {
                continue;
            }
            int level = item.getLevel();
            // Only a strictly higher level replaces the current pick, so ties keep the earliest
            // added rule. An empty rule list yields null.
            if (level > maxLevel) {
                result = item;
                maxLevel = level;
            }
        }
        return result;
    }

    private void confirmInput(String value) {
        NumberItem item = findItem(value);
        if (item == null) {
            commit(value);
            return;
        }
        int level = item.getLevel();
        // Level 0 only warns and still commits. Unknown levels do nothing, which leaves the panel
        // open with the value unchanged.
        switch (level) {
            case 0:
                commit(value);
                break;
            case 1:
                // 可强制保存
                showForceSaveDialog(item.getMessage());
                break;
            case 2:
                // 不可保存
                showInvalidDialog(item.getMessage());
                break;
            default:
                break;
        }
    }

    /**
     * Tidies the text before handing it on. "-" becomes "", and "-0", "-0." and "0." become "0". A
     * trailing point is dropped, so "12." gives "12".
     */
    private void commit(String value) {
        if (value.equals("-")) {
            value = "";
        }
        if (value.equals("-0") || value.equals("-0.") || value.equals("0.")) {
            value = "0";
        }
        if (value.endsWith(".")) {
            value = value.substring(0, value.length() - 1);
        }
        if (listener != null) {
            // If execute returns true, the value is fully handled and the panel stays open.
            // Otherwise executeLegacy also runs and the panel closes. With no listener set, it
            // just closes.
            boolean done = listener.execute(tag, value);
            if (done) {
                return;
            }
            listener.executeLegacy(tag, value);
        }
        dismiss();
    }

    private void showForceSaveDialog(String message) {
        message += ("\n " + "是否需要强制保存当前值？");
        String theme = DialogStyles.getStyle(getContext());
        MessageDialogBuilder builder = new MessageDialogBuilder(getContext(), theme, 0);
        builder.setMessageText(message);
        builder.setNegativeButtonText("取消", null);
        builder.setPositiveButtonText("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Reads the current text again after the user agrees, then commits it even though
                // a rule failed.
                commit(getInputText());
            }
        });
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void showInvalidDialog(String message) {
        message += ("\n " + "不可保存当前值，请重新输入！");
        String theme = DialogStyles.getStyle(getContext());
        MessageDialogBuilder builder = new MessageDialogBuilder(getContext(), theme, 1);
        builder.setMessageText(message);
        builder.setConfirmButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    protected int computeHeight(DisplayMetrics dm) {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.panel_number_panel_layout;
    }

    @Override
    public void onConfirmClick() {
    }

    @Override
    public void setContentView(int layoutResId) {
    }

    public void onInputChanged(String value) {
    }

    /**
     * Keeps at most one IntegerItem: an existing one gets the new length instead of a second one
     * being added.
     */
    public void setIntegerItem(int maxLength) {
        IntegerItem item = null;
        for (NumberItem option : optionItems) {
            if (option instanceof IntegerItem) {
                item = (IntegerItem) option;
                break;
            }
        }
        if (item == null) {
            item = new IntegerItem(maxLength);
            optionItems.add(item);
        }
        item.setMaxLength(maxLength);
    }

    /**
     * Same single-instance rule as setIntegerItem, applied to DecimalItem.
     */
    public void setDecimalItem(int maxLength) {
        DecimalItem item = null;
        for (NumberItem option : optionItems) {
            if (option instanceof DecimalItem) {
                item = (DecimalItem) option;
                break;
            }
        }
        if (item == null) {
            item = new DecimalItem(maxLength);
            optionItems.add(item);
        }
        item.setMaxLength(maxLength);
    }

    /**
     * Unlike the two setters above, adds the rule without looking for one of the same type; null
     * is ignored.
     */
    public void addItem(NumberItem item) {
        if (item != null) {
            optionItems.add(item);
        }
    }

    public void setInputMode(int inputMode) {
        this.inputMode = inputMode;
        // Passes the new mode to the pad adapter so the keys can reflect it, and refreshes its
        // delete button.
        if (this.padAdapter != null) {
            padAdapter.onItemSelected(this.inputMode);
            padAdapter.refreshDeleteButton();
        }
    }

    private boolean isDecimalAllowed() {
        return inputMode == 3;
    }

    private View.OnClickListener keyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each pad key view carries its label as its tag; the labels are the strings split in
            // setupPad.
            String key = (String) v.getTag();
            String value = getInputText();
            // The finish key checks the text as shown and leaves freshInput untouched.
            if (key.equals("完成")) {
                confirmInput(value);
                return;
            }
            // On the first editing key after opening, the shown value is wiped first. So pressing
            // 5 over an initial 12 gives 5, not 125.
            if (freshInput) {
                clearInput();
                value = "";
            }
            switch (key) {
                case "回退":
                    backspace(value);
                    break;
                case "+/-":
                    toggleSign(value);
                    break;
                case "清除":
                    clearInput();
                    break;
                case "00":
                    appendDoubleZero(value);
                    break;
                case "0":
                    appendZero(value);
                    break;
                case ".":
                    appendDecimal(value);
                    break;
                default:
                    appendInput(value, key);
                    break;
            }
            freshInput = false;
        }
    };

    private final SafeClickListener closeListener = new SafeClickListener() {
        @Override
        public void onClick_try(View v) {
            dismiss();
        }
    };

    private void setupPad(Context context) {
        padView = findViewById(R.id.rv_recycler_view_number_panel);
        // Four columns place the sixteen keys in four rows of four. Backspace, sign, clear and
        // finish fall in the last column.
        GridLayoutManager layoutManager = new GridLayoutManager(context, 4);
        padView.setLayoutManager(layoutManager);
        String keys = "1,2,3," + "回退," + "4,5,6," + "+/-," + "7,8,9," + "清除," + ".,0,00," + "完成";
        String[] items = keys.split(",");
        padAdapter = new NumberPanelAdapter(context);
        padAdapter.setOnItemClickListener(keyClickListener);
        padAdapter.setNumbers(items);
        padAdapter.onItemSelected(this.inputMode);
    }
}
