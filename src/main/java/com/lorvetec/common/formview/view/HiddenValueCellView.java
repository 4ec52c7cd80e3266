/*
 * Shows a field value in a fixed horizontal text-view layout with style 1 and no value icon; its
 * height can be set from the cell's configured height.
 */
package com.lorvetec.common.formview.view;

import android.content.Context;
import android.view.View;

import com.lorvetec.common.R;
import com.lorvetec.common.form.cell.FormCell;

/**
 * 隐藏文本框，主要用于定义一些字段。
 */
public class HiddenValueCellView extends BaseFormCell {
    public HiddenValueCellView(Context context) {
        super(context, 1);
        buildTitleHtml();
    }

    private void buildTitleHtml() {
        valueIcon.setVisibility(View.GONE);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_edit_cell_view_layout_h_text_view;
    }

    @Override
    public void setCell(FormCell cell) {
        super.setCell(cell);
        int height = cell.getHeight();
        // The configured height is in dp; for example, 40 at density 2 gives 80 px, and zero or
        // less keeps the layout height.
        if (height > 0)
            valueView.getLayoutParams().height = (int) (height * getResources().getDisplayMetrics().density);
    }

    @Override
    public int getType() {
        return 13;
    }

}
