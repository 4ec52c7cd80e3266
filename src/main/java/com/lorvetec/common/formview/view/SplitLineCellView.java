/*
 * Divider row in a form: it shows the cell title, if any, as a band with a set height and
 * background colour. It ignores text, hint and data key, and the icon and visibility setters.
 * setCell does not call the superclass version, so only the title, height and colour are taken
 * from the cell.
 */
package com.lorvetec.common.formview.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.lorvetec.common.R;
import com.lorvetec.common.form.cell.FormCell;

/**
 * 分割线隔栏。
 */
public class SplitLineCellView extends BaseFormCell {

    public SplitLineCellView(Context context) {

        // Black title text is drawn over the band's background colour.
        super(context, 1);
        titleView.setTextColor(Color.BLACK);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_split_line_cell_view_layout;
    }

    @Override
    public void setCell(FormCell cell) {

        String title = cell.getTitle();
        int height = cell.getHeight();
        // A zero or negative height becomes 8 dp without a title or 32 dp with one; 32 at density
        // 2.0 gives a 64 px band.
        if (height <= 0) {//未设置高度时按是否有标题取默认高度

            if (TextUtils.isEmpty(title)) {
                height = 8;
            } else {
                height = 32;
            }
        }
        float density = this.getResources().getDisplayMetrics().density;
        ViewGroup.LayoutParams params = titleView.getLayoutParams();
        params.height = (int) (height * density);
        titleView.setLayoutParams(params);

        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        } else {
            titleView.setText("");
        }
        // A colour of 0 counts as unset and falls back to form_split_line_color, so a literal 0 is
        // never applied.
        int bgColor=cell.getBgColor();
        if(bgColor!=0){
            titleView.setBackgroundColor(bgColor);
        }else{
            titleView.setBackgroundColor(getResources().getColor(R.color.form_split_line_color));
        }
    }

    @Override
    protected String getShowTitleContent() {
        // Returns empty content; the visible text comes from the setText call in setCell.
        return "";
    }

    /**
     * 隔栏 内容不显示
     */
    @Override
    public String getText() {
        return "";
    }

    /**
     * 隔栏 内容不显示
     */
    @Override
    public void setText(String content) {
    }

    /**
     * 隔栏 提示文字不显示
     */
    @Override
    public void setHint(String content) {
    }

    @Override
    public int getType() {

        return 12;
    }

    @Override
    public void setTitleIcon(int id) {
        //不实现
    }

    @Override
    public void setSplitLineVisiblity(int visiblity) {
        //不实现
    }

    @Override
    public void setErrorViewVisiblity(int visiblity) {
        //不实现
    }

    @Override
    public void setValueIcon(int id) {
        //不实现
    }

    /**
     * setDataKey calls are dropped, so this setter never gives the divider a data key.
     */
    @Override
    public void setDataKey(String dataKey) {
        //不实现
    }
}
