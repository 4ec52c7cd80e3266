/*
 * Numeric form field edited through a NumberPanel. A tap on the content row or the confirm action
 * first asks cellViewListener. It then opens the panel set up with the cell's decimal digits,
 * maximum integer length, range rule, error handling and numberType as the input mode. The shared
 * editListener passes the panel's first callback to onValueChange; on the second it stores the
 * value and reports onFieldUpdated. Double cells with a positive precision are reformatted by
 * encodeValue before display, and the title has the unit appended in grey.
 */
package com.lorvetec.common.formview.view;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import com.lorvetec.common.R;
import com.lorvetec.common.dialog.BasePanelDialog;
import com.lorvetec.common.dialog.NumberPanel;
import com.lorvetec.common.form.cell.FormCell;
import com.lorvetec.common.form.rule.RangeRule;

/**
 * 数字。
 */
public class NumberCellView extends BaseFormCell {

    /**
     * Returned by getType and also passed to the panel as its input mode; the constructor sets it
     * to 2.
     */
    private int numberType;
    private String unit;
    //小数位数
    private int precision;
    /**
     * Stays null unless setRangeRule is called; it is handed to the panel as it stands.
     */
    private RangeRule rangeRule;
    /**
     * Recorded only on the force-edit path.
     */
    public View clickedView;

    /*** 数字编辑监听 */
    private BasePanelDialog.OperationHandler editListener = new BasePanelDialog.OperationHandler(null) {

        // False when there is no listener; otherwise the listener's result goes back to the panel.
        @Override
        public boolean performFirst(String dataKey, String content) {

            return cellViewListener != null && cellViewListener.onValueChange
                    (dataKey, content);
        }

        @Override
        public boolean performSecond(String dataKey, String content) {

            // The display goes through setValue's precision formatting, while the listener
            // receives content as entered.
            setValue(content);
            if (cellViewListener != null) {
                cellViewListener.onFieldUpdated(dataKey, content);
            }
            return false;
        }
    };

    /*** 点击监听 */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //强制编辑，弹出编辑对话框而不是选择对话框
            if (cell.isStateThree()) {
                clickedView = v;
                showForceEditDialog(v.getContext());
            } else {
                showNumberPanel(v.getContext());
            }
        }
    };

    public NumberCellView(Context context, int view_type) {
        super(context, view_type);
        // The handler was built in the field initializer with a null context, so the real context
        // is supplied here.
        editListener.setContext(context);
        buildTitleHtml();
    }

    /**
     * 显示控件
     */
    private void buildTitleHtml() {

        // Default number type until setNumberType is called.
        setNumberType(2);
        findViewById(R.id.ll_content_cell_view_layout)
                .setOnClickListener(clickListener);
        // INVISIBLE keeps the icon's space in the layout while hiding it.
        setValueIconVisible(View.INVISIBLE);
    }

    /**
     * 获取编辑输入框标题
     *
     * @return 编辑输入框标题
     */
    private String getPanelTitle() {
        // With title "Area" and unit "m2" the panel title is "Area(m2)".
        String title = cell.getTitle();
        if (!TextUtils.isEmpty(cell.getUnit())) {
            title += ("(" + cell.getUnit() + ")");
        }
        return title;
    }

    @Override
    public int getType() {
        return numberType;
    }

    @Override
    protected void onConfirm() {

        showNumberPanel(getContext());
    }

    @Override
    public void setCell(FormCell cell) {
        // setUnit reads cell.getTitle(), so it must run after super.setCell has stored the cell.
        super.setCell(cell);
        //读精度
        precision = cell.getDecimalDigits();
        //设置单位
        setUnit(cell.getUnit());
    }

    @Override
    protected int getHintRes(FormCell cell) {
        return R.string.cell_hint_number;
    }

    public void setNumberType(int numberType) {
        this.numberType = numberType;
    }

    public void setRangeRule(RangeRule rangeRule) {
        this.rangeRule = rangeRule;
    }

    /**
     * 设置单位<br/>
     * 此外，如果单位非空则在标题内容后面追加单位
     *
     * @param unit 单位
     */
    public void setUnit(String unit) {
        // A null unit becomes "", which the title code treats as no unit.
        this.unit = unit == null ? "" : unit;
        //设置单位后更新标题内容
        setTitle(cell.getTitle());
    }

    /**
     * 获取标题内容
     *
     * @return 标题内容
     */
    @Override
    protected String getShowTitleContent() {
        String content = super.getShowTitleContent();
        if (!TextUtils.isEmpty(unit)) {
            // The unit follows as grey HTML after two spaces, e.g. "Area" becomes "Area<font
            // color=\"#999999\">  (m2)</font>".
            content = content + "<font color=\"#999999\">  (" + unit + ")</font>";
        }
        return content;
    }

    @Override
    public void setValue(String value) {
        //按小数位数格式化数值
        if (cell.getType() == FormCell.TYPE_DOUBLE && precision > 0) {
            // Only double cells with a precision above zero are reformatted; integer cells and
            // precision 0 pass through unchanged.
            value = encodeValue(value, precision);
        }
        super.setValue(value);
    }

    /**
     * 显示数字输入对话框
     *
     * @param context 上下文
     */
    private void showNumberPanel(Context context) {
        // If onCellClick returns true, the listener has consumed the tap and no panel opens.
        if (cellViewListener != null) {
            //把当前焦点控件取消
            if (cellViewListener.onCellClick(NumberCellView.this)) {
                return;
            }
        }
        // The current text is the panel's starting content.
        NumberPanel dlg = new NumberPanel(context,
                getPanelTitle(), getText(),
                null);

        //精度
        int decimalDigits = cell.getDecimalDigits();
        //整数部分
        int integerLength = cell.getMaxLen();
        dlg.setDecimalItem(decimalDigits);
        dlg.setIntegerItem(integerLength);
        //设置范围规则
        dlg.addItem(rangeRule);
        dlg.onInputChanged(cell.getErrorHandling());
        dlg.setOnDismissListener(new DialogInterface
                .OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                if (cellViewListener != null) {
                    cellViewListener.onPanelDismissed();
                }
            }
        });
        //设置对话框标识
        dlg.setTag(cell.getDataKey());

        // numberType serves both as this view's type and as the panel's input mode.
        dlg.setInputMode(numberType);
        dlg.setListener(editListener);
        dlg.show();
    }
}
