/*
 * Single-choice dictionary field: it stores one code in value and shows the matching entry's text.
 * bindDictionary records the code, loader and model, starts an asynchronous load, and renders at
 * once. A successful load stores the DictData and re-renders on the UI thread, also refreshing a
 * SingleChoicePanel that is open. The panel opens even while the dictionary is still null.
 * Confirming a choice sets the code, reports it, then reports an empty value for every ancestor
 * cell.
 */
package com.lorvetec.common.formview.view;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import com.lorvetec.common.R;
import com.lorvetec.common.dialog.SingleChoicePanel;
import com.lorvetec.common.dict.DictData;
import com.lorvetec.common.dict.DictEntry;
import com.lorvetec.common.form.cell.FormCell;
import com.lorvetec.common.form.cell.FormModel;
import com.lorvetec.common.f.validation.DictResolver;
import com.lorvetec.common.f.validation.ResultCallback;
import com.calvira.dradavo.task2.SafeClickListener;

/**
 * 选项。
 */
public class SingleSelectCellView extends BaseFormCell {

    private FormModel fieldModel;
    /**
     * Null until a load succeeds; it is handed to the panel even when null.
     */
    protected DictData dictionary;
    private DictResolver dictionaryLoader;
    protected String value;
    /**
     * Non-null only while the panel is showing; cleared on dismiss so that a late load refreshes
     * only a live dialog.
     */
    private SingleChoicePanel selectDialog;
    private boolean dictionaryLoaded;

    /*** 选项框点击监听 */
    private SafeClickListener clickListener = new SafeClickListener() {

        @Override
        public void onClick_try(View v) {

            //强制编辑，弹出编辑对话框而不是选择对话框
            if (cell.isStateThree()) {
                showForceEditDialog(v.getContext());
            } else {
                showSelectDialog(v.getContext());
            }
        }
    };

    /*** 单项选项监听 */
    private SingleChoicePanel.SingleChoiceListener selectListener = new SingleChoicePanel
            .SingleChoiceListener() {

        @Override
        public boolean onConfirm(String dataKey, DictEntry entry) {

            // A null entry is stored as "", which clears the field.
            String value = entry == null ? "" : entry.getCode();
            setValue(value);
            if (cellViewListener != null) {
                cellViewListener.onFieldUpdated(dataKey, value);

                // Each ancestor up the parent chain is reported as "" until getParentCell returns
                // null.
                FormCell parentCell = cell.getParentCell();
                while (parentCell != null) {
                    cellViewListener.onFieldUpdated(parentCell.getDataKey(), "");
                    parentCell = parentCell.getParentCell();
                }
            }
            return false;
        }

        @Override
        public boolean onSelected(String dataKey, DictEntry entry) {

            // The listener judges each selection by its code; with no listener the answer is
            // false.
            boolean ret;
            if (cellViewListener != null) {
                String value = entry == null ? "" : entry.getCode();
                ret = cellViewListener.onValueChange(dataKey, value);
            } else {
                ret = false;
            }
            return ret;
        }
    };

    public SingleSelectCellView(Context context, int view_type) {
        super(context, view_type);
        buildTitleHtml();
    }

    private void buildTitleHtml() {

        findViewById(R.id.ll_content_cell_view_layout)
                .setOnClickListener(clickListener);
    }

    @Override
    protected void onConfirm() {

        showSelectDialog(getContext());
    }

    @Override
    public int getType() {
        return 5;
    }

    @Override
    protected int getHintRes(FormCell cell) {
        return R.string.cell_hint_dictionary;
    }

    /**
     * Returns the same listener instance that showSelectDialog attaches to each new panel.
     */
    public SingleChoicePanel.SingleChoiceListener getSelectListen() {
        return selectListener;
    }

    @Override
    public void setValue(String value) {
        // The code is kept as is, and the text is resolved from it.
        this.value = value;
        setText(resolveText(this.value));
    }

    /**
     * 显示单选对话框
     *
     * @param context 上下文
     */
    private void showSelectDialog(Context context) {
        // If onCellClick returns true, the listener has consumed the tap and no panel opens.
        if (cellViewListener != null) {
            //把当前焦点控件取消
            if (cellViewListener.onCellClick(
                    SingleSelectCellView.this)) {

                return;
            }
        }
        //这里直接弹出列表对话框显示，而不是只有字典加载成功时才会显示列表
        //  对话框。
        selectDialog = new SingleChoicePanel(context, getDataKey(),
                getTitle());
        // Passes the dictionary, possibly null, and the current code for preselection.
        selectDialog.setDictionary(dictionary, value);
        selectDialog.setListener(getSelectListen());

        selectDialog.show();
        selectDialog.setOnDismissListener(new DialogInterface.OnDismissListener
                () {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The reference is cleared before the form is notified, so a load that succeeds
                // later skips refreshing the dialog.
                selectDialog = null;
                if (cellViewListener != null) {
                    cellViewListener.onPanelDismissed();
                }
            }
        });
    }

    /**
     * 绑定字典。
     *
     * @param value      默认值
     * @param dictLoader 字典加载器
     * @param fieldModel 字段模型
     */
    public void bindDictionary(String value, DictResolver dictLoader, FormModel
            fieldModel) {

        dictionaryLoader = dictLoader;
        // The value is stored before loading so that a fast success callback re-renders the right
        // code.
        this.value = value;//绑定时尝试加载后再更新显示
        this.fieldModel = fieldModel;//关联字段模型
        //尝试加载一次
        loadDictionary(false);
        // Renders at once with the raw code; a successful load later replaces it with the entry
        // text.
        setValue(value);
    }

    private String resolveText(String key) {

        // Falls back to the code itself when there is no dictionary or no entry, e.g. "07" shows
        // as "07"; a null key becomes "".
        String text = key;
        if (!TextUtils.isEmpty(key) && dictionary != null) {

            DictEntry entry = dictionary.getEntry(key);
            if (entry != null) {
                text = entry.toString();
            }
        }
        return text == null ? "" : text;
    }

    /**
     * 加载字典项
     */
    protected void loadDictionary(final boolean showErrorOnFail) {
        //加载字典前，隐藏错误视图
        errorView.setVisibility(View.GONE);
        //未绑定加载器时不加载
        if (dictionaryLoader == null) {
            // The error view is already hidden at this point, and the raw code stays on screen.
            return;
        }
        dictionaryLoader.resolveParentValue(cell, fieldModel, new ResultCallback<DictData>() {
            @Override
            public void onSuccess(DictData data) {
                dictionaryLoaded = true;
                dictionary = data;
                runOnUiThread2(new Runnable() {
                    @Override
                    public void run() {

                        // An open panel is given the newly loaded entries before the text is
                        // re-resolved.
                        if (selectDialog != null) {
                            selectDialog.refreshDictionary(dictionary);
                        }

                        //载入完成后更新显示值。
                        setValue(value);
                    }
                });
            }

            @Override
            public void onError(final String message) {
                dictionaryLoaded = true;
                // The bind-time load passes false, so failures stay silent unless a caller asks
                // for them.
                if (showErrorOnFail) {
                    runOnUiThread2(new Runnable() {
                        @Override
                        public void run() {
                            showError("【" + cell.getTitle() + "】获取字典失败：" +
                                    message);
                        }
                    });
                }
            }
        });
    }
}
