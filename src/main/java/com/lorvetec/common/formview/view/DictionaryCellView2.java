/*
 * Shows a multi-select dictionary field: the stored value is a list of codes joined by commas, and
 * the cell displays each code's dictionary entry text in its place. bindDictionary stores the
 * value and the model, then starts an asynchronous load through the DictResolver. When the
 * DictData arrives, setValue runs again on the UI thread so the names replace the raw codes. A tap
 * on the content row opens either the force-edit dialog or a MultipleChoicePanel preselected with
 * the current codes. Confirming writes the chosen codes back and notifies cellViewListener. Until
 * a dictionary is present, a tap only shows a wait toast.
 */
package com.lorvetec.common.formview.view;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.lorvetec.common.R;
import com.lorvetec.common.dialog.MultipleChoicePanel;
import com.lorvetec.common.dict.DictData;
import com.lorvetec.common.dict.DictEntry;
import com.lorvetec.common.form.cell.FormCell;
import com.lorvetec.common.form.cell.FormModel;
import com.lorvetec.common.f.validation.DictResolver;
import com.lorvetec.common.f.validation.ResultCallback;
import com.calvira.dradavo.task2.SafeClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 多选字典。
 */
public class DictionaryCellView2 extends BaseFormCell {


    /**
     * Null until a load succeeds; while it is null, formatValue shows raw codes and the picker
     * refuses to open.
     */
    private DictData dictionary;
    private FormModel fieldModel;
    private DictResolver dictionaryLoader;
    /**
     * Raw stored value with codes joined by separator; the displayed text is always derived from
     * it, never the reverse.
     */
    private String value;
    /**
     * Set in both the success and the error callback and cleared when each load starts, so it
     * means a load has finished, not that it succeeded.
     */
    private boolean dictionaryLoaded;
    /**
     * Used both to split stored values and to join codes; String.split takes it as a regular
     * expression, and a plain comma matches literally.
     */
    private String separator = ",";

    /*** 选项框点击监听 */
    private SafeClickListener clickListener = new SafeClickListener() {

        @Override
        public void onClick_try(View v) {

            //强制编辑，弹出编辑对话框而不是选择对话框
            if (cell.isStateThree()) {
                showForceEditDialog(v.getContext());
            } else {
                showDictionaryDialog(v.getContext());
            }
        }
    };

    public DictionaryCellView2(Context context, int view_type) {
        super(context, view_type);
        buildTitleHtml();
    }

    /**
     * 将key,key,key的形式转成名称，名称，名称的形式
     *
     * @param value key,key,key
     * @return 名称，名称，名称
     */
    private String formatValue(String value) {

        // Null or empty yields "", so setValue(null) clears the visible text.
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        // Without a dictionary the codes are shown unchanged, e.g. "01,03" stays "01,03".
        if (dictionary == null) {

            return value;
        }
        //字典返回可能是多项，并且用逗号(,)分隔
        StringBuilder items = new StringBuilder();
        String[] keys = value.split(separator);
        for (int i = 0; i < keys.length; i++) {

            // Codes are trimmed before lookup, and a code with no entry is kept as is; with 01
            // mapped to A and no entry for 09, " 01,09" becomes "A,09".
            String key = keys[i].trim();
            DictEntry entry = dictionary.getEntry(key);
            // The separator goes before every item except the first, so no separator leads or
            // trails.
            if (i != 0) {
                items.append(separator);
            }
            if (entry != null) {
                items.append(entry.toString());
            } else {

                items.append(key);
            }
        }
        return items.toString();
    }

    @Override
    protected int getHintRes(FormCell cell) {
        return R.string.cell_hint_dictionary;
    }

    private void buildTitleHtml() {

        // The whole content row, not only the text, opens the picker.
        findViewById(R.id.ll_content_cell_view_layout)
                .setOnClickListener(clickListener);
    }

    @Override
    protected void onConfirm() {

        // The confirm action reopens the picker instead of committing a value.
        showDictionaryDialog(getContext());
    }

    @Override
    public int getType() {
        return 6;
    }

    @Override
    public void setValue(String value) {
        this.value = value;
        setText(formatValue(value));
    }

    /**
     * 是否显示选择对话框。<br/>
     * 如果字典不可用则弹出提示并尝试从其它地方加载。
     *
     * @param context 上下文
     */
    private void showDictionaryDialog(Context context) {

        // If onCellClick returns true, the listener has consumed the tap and no dialog opens.
        if (cellViewListener != null) {

            //把当前焦点控件取消
            //选择对话框时取消焦点。
            if (cellViewListener.onCellClick(DictionaryCellView2.this)) {

                return;
            }
        }

        // With no dictionary, this tap never opens the picker; it only shows the toast, and
        // possibly starts a reload.
        if (dictionary == null) {

            // A reload, with errors shown, starts only after an earlier load has finished without
            // success; while the first load is still pending, the toast is all that happens.
            if (dictionaryLoaded) {//如果已尝试加载过，则仍尝试再加载一次。
                //尝试加载一次
                loadDictionary(true);
            }

            Toast.makeText(getContext(), "获取字典中……，请稍后再试。",
                    Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        MultipleChoicePanel dlg = new MultipleChoicePanel(context, getDataKey(),
                getTitle());
        // splitValues does not trim, so the panel is preselected with the codes exactly as stored.
        dlg.setDictionary(dictionary, splitValues(value));
        dlg.setListener(new MultipleChoicePanel
                .MultipleChoiceListener() {
            @Override
            public boolean onConfirm(String dataKey,
                                     final List<DictEntry> keys) {

                // The value is rebuilt from the entry codes, not from the display names; picking
                // entries 01 and 03 stores "01,03".
                value = joinNames(keys);
                setValue(value);
                if (cellViewListener != null) {
                    cellViewListener.onFieldUpdated(dataKey, value);
                }
                return false;
            }

            @Override
            public boolean onPreConfirm(String dataKey,
                                        List<DictEntry> keys) {
                if (cellViewListener != null) {
                    // Runs before onConfirm; the listener's answer goes straight back to the
                    // panel, and with no listener the answer is false.
                    return cellViewListener.onValueChange(dataKey, joinNames(keys));
                }
                return false;
            }
        });
        dlg.show();
        // Attached after show(); on any dismissal it tells the form that the panel is gone.
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                if (cellViewListener != null) {
                    cellViewListener.onPanelDismissed();
                }
            }
        });
    }

    /**
     * 将key列表拼接成a,b,c的字符串的形式
     *
     * @param keys key列表
     * @return 拼接结果
     */
    private String joinNames(List<DictEntry> keys) {

        // A null or empty selection gives "", which clears the field.
        if (keys == null || keys.isEmpty()) {
            return "";
        }
        StringBuilder ret = new StringBuilder();
        int i = 0;
        for (DictEntry key : keys) {
            if (i++ != 0) {
                ret.append(separator);
            }
            ret.append(key.getCode());
        }
        return ret.toString();
    }

    /**
     * 将a,b,c转成列表
     *
     * @param names 字符串形式的key
     * @return 以分割以后的key列表
     */
    private List<String> splitValues(String names) {

        List<String> ret = new ArrayList<>();
        // Empty or null input gives an empty list rather than a list holding one empty string.
        if (!TextUtils.isEmpty(names)) {
            String[] keys = names.split(separator);
            for (String key : keys) {

                ret.add(key);
            }
        }
        return ret;
    }

    /**
     * 加载字典项
     */
    private void loadDictionary(final boolean showErrorOnFail) {

        // Cleared first so that a tap during loading only shows the toast instead of starting a
        // second load.
        dictionaryLoaded = false;
        // Hides any error left by an earlier failed load before retrying.
        errorView.setVisibility(View.GONE);
        dictionaryLoader.resolveParentValue(cell, fieldModel, new
                ResultCallback<DictData>() {
                    @Override
                    public void onSuccess(DictData data) {
                        // The fields are written inside the callback, but the view update is
                        // posted through runOnUiThread2.
                        dictionaryLoaded = true;
                        dictionary = data;
                        runOnUiThread2(new Runnable() {
                            @Override
                            public void run() {

                                //载入完成后更新显示值。
                                setValue(value);
                            }
                        });
                    }

                    @Override
                    public void onError(final String message) {
                        dictionaryLoaded = true;
                        // The bind-time load passes false, so only a reload started by a tap shows
                        // the failure message.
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

    /**
     * 绑定字典。
     *
     * @param value      默认值
     * @param dictLoader 字典加载器
     * @param fieldModel 字段模型
     */
    public void bindDictionary(String value, DictResolver dictLoader,
                               FormModel fieldModel) {

        dictionaryLoader = dictLoader;
        // The value is stored before loading so that a fast success callback re-renders the right
        // codes.
        this.value = value;//绑定时尝试加载后再更新显示
        this.fieldModel = fieldModel;//关联字段模型
        //尝试加载一次
        loadDictionary(false);
        // Renders at once, with raw codes if the dictionary is not ready; the success callback
        // later replaces them with names.
        setValue(value);
    }
}
