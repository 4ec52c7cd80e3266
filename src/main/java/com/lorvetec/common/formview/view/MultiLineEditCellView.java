/*
 * Multi-line text field whose extra button opens a MultiLineEditDialog listing text templates from
 * a FieldGroup. A chosen template either replaces the text or is appended to it. The new text goes
 * to cellViewListener, together with an empty update for every ancestor cell. setCell also sizes
 * the text area from the cell's height. The template button is shown only when setTemplates
 * receives a non-null group, because the dialog reads that group's pairs.
 */
package com.lorvetec.common.formview.view;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.lorvetec.common.R;
import com.lorvetec.common.dialog.MultiLineEditDialog;
import com.lorvetec.common.form.cell.FieldGroup;
import com.lorvetec.common.form.cell.FormCell;

/**
 * 多行编辑。
 */
public class MultiLineEditCellView extends HistoryEditCellView {
    /**
     * Opens the template dialog through showHistoryDialog.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            showHistoryDialog(v.getContext());
        }
    };
    private FieldGroup templates;
    private final View templateButton;

    public MultiLineEditCellView(Context context, int view_type) {
        super(context, view_type);

        // The value icon is hidden here, and the icon setters below are no-ops, so it stays
        // hidden.
        valueIcon.setVisibility(GONE);
        templateButton = this.findViewById(R.id.im_template);
        templateButton.setOnClickListener(clickListener);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_multi_line_edit_cell_view_layout;
    }

    private void showHistoryDialog(Context context) {
        // The result of onCellClick is ignored here, so the dialog opens even when the listener
        // handles the tap.
        if (cellViewListener != null) {
            //把当前焦点控件取消
            cellViewListener.onCellClick(this);
        }
        MultiLineEditDialog dialog = new MultiLineEditDialog(context,
                getDataKey(), getTitle());
        // The last argument is true exactly when the field currently has no text.
        dialog.setTemplates(templates.getPairs(),
                getTemplateKey(),
                TextUtils.isEmpty(getText()));
        dialog.setTemplateSelectListener(new MultiLineEditDialog
                .TemplateSelectListener() {
            @Override
            public boolean onTemplateConfirm(String dataKey, String text) {
                // A null template text clears the field, and the listener receives "" rather than
                // null.
                if (text == null) {
                    setText("");
                } else {
                    setText(text);
                }
                if (cellViewListener != null) {
                    if (text == null) {
                        text = "";
                    }
                    cellViewListener.onFieldUpdated(dataKey, text);
                    // Walks up the parent chain until getParentCell returns null, reporting "" for
                    // each ancestor's data key.
                    FormCell parentCell = cell.getParentCell();
                    while (parentCell != null) {
                        cellViewListener.onFieldUpdated(parentCell
                                .getDataKey(), "");
                        parentCell = parentCell.getParentCell();
                    }
                }
                return false;
            }

            @Override
            public boolean onTemplateAppend(String dataKey, String text) {
                // Append joins the current text and the template, then reuses the confirm path,
                // e.g. "ab" plus "cd" yields "abcd".
                onTemplateConfirm(dataKey, getText() + text);
                return false;
            }
        });
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                if (cellViewListener != null) {
                    cellViewListener.onPanelDismissed();
                }
            }
        });
    }

    @Override
    public void setCell(FormCell cell) {
        super.setCell(cell);
        //设置高度
        int height = cell.getHeight();
        ViewGroup.LayoutParams layoutParams;
        // Positive heights are in dp and converted to pixels, e.g. 100 at density 2.0 gives 200
        // px; a height of zero leaves the layout untouched.
        if (height > 0) {
            valueView.getLayoutParams().height = (int) (height * getResources()
                    .getDisplayMetrics().density);
        } else if (height < 0) {
            //高度为 WRAP_CONTENT 时按内容自动高度
            layoutParams = valueView.getLayoutParams();
            // Among negative heights only WRAP_CONTENT is acted on; other negative values such as
            // MATCH_PARENT leave the layout as it is.
            if (height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                //最小高度 120dp
                valueView.setMinHeight((int) (120 * getResources().getDisplayMetrics().density));
            }
        }
    }

    @Override
    protected void buildTitleHtml() {
    }

    /**
     * 返回模板组键名
     *
     * @return 模板组键名
     */
    private String getTemplateKey() {

        // Joins the form id and the data key with a dash, e.g. "F1-note", so each form and field
        // has its own template group.
        return formId + "-" + cell.getDataKey();
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public void setValueIcon(int id) {
        //多行编辑框不要图标
    }

    @Override
    public void setValueIconVisible(int visible) {
        //多行编辑框不要图标
    }

    public void setTemplates(FieldGroup templates) {
        this.templates = templates;
        // A null group hides the button, so the dialog cannot be opened without templates.
        templateButton.setVisibility(templates != null ? VISIBLE : GONE);
    }
}
