/*
 * Shows a group of linked single-select dictionary fields as one cell whose text joins each
 * level's display value with commas. bind stores the DictResolver and then the FormModel;
 * setDataBean rebuilds a dictionary cache keyed per level and renders the text at once, and each
 * load that finishes later re-renders it on the UI thread. A click opens a GroupSelectDialog over
 * the same model, or the force-edit dialog when the cell is in state three. Choices come back
 * through onItemSelected, which pushes each level's value to cellViewListener, and through
 * onItemConfirmed.
 */
package com.lorvetec.common.formview.view;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import com.lorvetec.common.R;
import com.lorvetec.common.dialog.GroupSelectDialog;
import com.lorvetec.common.dict.DictData;
import com.lorvetec.common.dict.DictEntry;
import com.lorvetec.common.form.cell.FormModel;
import com.lorvetec.common.form.cell.SingleSelectCell;
import com.lorvetec.common.f.validation.DictResolver;
import com.lorvetec.common.f.validation.ResultCallback;
import com.lorvetec.common.f.provider.FormHandler;
import com.lorvetec.common.f.provider.FormProviderRegistry;

import java.util.HashMap;
import java.util.List;

/**
 * 基础字典项显示
 */
public class DictionaryCellView extends BaseFormCell implements GroupSelectDialog.SelectionListener {
    /**
     * Static, so every instance shares it; it stands in for an empty level both when formatting
     * model values and when showing a fresh selection.
     */
    public static String emptyValueText = "空值";
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (cell.isStateThree())
                showForceEditDialog(getContext());
            else
                showSelector();
        }
    };
    /**
     * Keyed by buildDisplayKey, so a child level is cached separately for each parent value; reads
     * happen in formatValue and writes happen in load callbacks.
     */
    private HashMap<String, DictData> dictCache = new HashMap<>();
    private FormModel dataBean;
    private DictResolver dictLoader;

    public DictionaryCellView(Context context, int style) {
        super(context, style);
        findViewById(R.id.ll_content_cell_view_layout).setOnClickListener(this.clickListener);
        // Trimming at the start keeps the last levels of a long comma-joined value visible.
        valueView.setEllipsize(TextUtils.TruncateAt.START);
    }

    /**
     * 构建界面时获取字典项。
     */
    private void buildTitleHtml() {
        // A fresh map on every rebuild drops entries cached for the previous model.
        dictCache = new HashMap<>();
        List<SingleSelectCell> groups = cell.getGroupCells();
        if (dataBean != null && groups != null) {
            for (SingleSelectCell group : groups) {
                String parentDataKey = group.getParentField();
                // A level without a parent is loaded directly. A child level is loaded only when
                // its parent already has a value, because the parent's value is part of its cache
                // key. Failures here pass notifyError false, so they stay silent after the
                // retries.
                if (TextUtils.isEmpty(parentDataKey)) {
                    loadDictionary(group, dataBean, false);
                } else {
                    // Only a non-empty parent value triggers the load; otherwise the child keeps
                    // showing its raw value.
                    if (!TextUtils.isEmpty(dataBean.getValue(parentDataKey)))
                        loadDictionary(group, dataBean, false);
                }
            }
        }
    }


    private void refreshText() {
        this.setText(formatValue(dataBean));
    }

    private void showSelector() {
        if (cellViewListener != null)
            cellViewListener.onCellClick(this);
        List<SingleSelectCell> cells = cell.getGroupCells();
        // A null or empty group list means there is nothing to choose from, so only an error is
        // shown.
        if (cells != null && cells.size() > 0) {
            GroupSelectDialog<SingleSelectCell> dialog = new GroupSelectDialog<>(getContext(), cells,
                    this.dataBean);
            dialog.setLoader(dictLoader);
            dialog.setSelectionListener(this);
            dialog.show();
            // Registered after show; it only tells the listener that the panel went away.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (cellViewListener != null)
                        cellViewListener.onPanelDismissed();
                }
            });
        } else {
            showError("表单配置错误。");
        }
    }

    /**
     * The first refreshText may run before any dictionary arrives and show raw codes; each
     * successful load calls refreshText again.
     */
    public void setDataBean(FormModel dataBean) {
        this.dataBean = dataBean;
        buildTitleHtml();
        refreshText();
    }

    @Override
    public void setValue(String value) {
        // This cell's value comes from the FormModel given to setDataBean or bind, not from a
        // single string.
        throw new RuntimeException("请调用 setValue(String gps_x,String gps_y)方法。");
    }

    @Override
    public boolean onItemConfirmed(SingleSelectCell item, List<SingleSelectCell> context) {
        if (cellViewListener != null) {
            // Without a listener the confirmation is reported as not handled.
            return cellViewListener.onValueChange(item.getDataKey(), item.getValueCode());
        }
        return false;
    }

    @Override
    protected void onConfirm() {
        showSelector();
    }

    private DictData getDictionary(String key) {
        return dictCache.get(key);
    }

    @Override
    public boolean onItemSelected(SingleSelectCell item, List<SingleSelectCell> context) {
        if (cellViewListener != null) {
            // The handler is optional; when it returns a non-null value, that value replaces the
            // level's own code before the update is reported.
            FormHandler provider = FormProviderRegistry.getInstance().getHandler();
            for (SingleSelectCell cell : context) {
                String value = cell.getValueCode();

                if (provider != null) {
                    // The value source was attached by formatValue when the stored code matched a
                    // dictionary entry.
                    String resolvedValue = provider.resolveValue(cell, cell.getValueSource());
                    if (resolvedValue != null)
                        value = resolvedValue;
                }

                // Every level in the chosen chain is reported, not only the one the user touched.
                cellViewListener.onFieldUpdated(cell.getDataKey(), value);
            }
        }
        // 设置单元格显示文本，各级以逗号分隔
        StringBuilder sb = new StringBuilder();
        // For example, levels with texts "A", "" and "C" give "A,空值,C".
        int i = 0;
        for (SingleSelectCell cell : context) {
            if (i++ != 0)
                sb.append(",");
            String value = cell.getValueText();
            if (TextUtils.isEmpty(value))
                value = emptyValueText;
            sb.append(value);
        }
        setText(sb.toString());
        return false;
    }

    /**
     * 格式化字典项的值 属性为： 显示值1 , 显示值2 , 显示值3
     * 未获取到字典项时显示原值
     */
    private String formatValue(FormModel dataBean) {
        // For example, with two levels where the first stores "01" and its cached dictionary has
        // that entry, and the second is empty, the result is the entry's text followed by ",空值".
        // An unmatched code, or a level with no cached dictionary, shows the code itself.
        List<SingleSelectCell> cells = cell.getGroupCells();
        if (dataBean == null || cells == null)
            return "";
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (SingleSelectCell gcell : cells) {
            if (i++ != 0)
                sb.append(",");
            String dataKey = gcell.getDataKey();
            String newValue = dataBean.getValue(dataKey);
            if (TextUtils.isEmpty(newValue))
                sb.append(emptyValueText);
            else {
                // 生成显示值
                DictData dictData = getDictionary(buildDisplayKey(gcell));
                if (dictData != null) {
                    DictEntry item = dictData.getEntry(newValue);
                    if (item != null) {
                        // Recording the matched entry lets onItemSelected later hand it to the
                        // FormHandler.
                        gcell.setValueSource(item);
                        sb.append(item.toString());
                    } else
                        sb.append(newValue);
                } else
                    sb.append(newValue);
            }
        }

        return sb.toString();
    }

    private void loadDictionary(final SingleSelectCell cell, final FormModel dataBean, final boolean notifyError) {
        // Without a resolver nothing is fetched, which is why bind must set the loader before the
        // model.
        if (dictLoader == null)
            return;
        dictLoader.resolveParentValue(cell, dataBean, new ResultCallback<DictData>() {
            @Override
            public void onSuccess(DictData result) {
                // Resetting the counter gives a later failure for this cell a full set of retries
                // again.
                cell.setCounter(0);
                // The cache is written in the callback, and only the redraw is moved to the UI
                // thread.
                dictCache.put(buildDisplayKey(cell), result);
                runOnUiThread2(new Runnable() {
                    @Override
                    public void run() {
                        refreshText();
                    }
                });
            }

            @Override
            public void onError(final String errors) {
                // Retries by calling itself while nextCounter() is below 3. After that, the error
                // is shown only when notifyError is set.
                if (cell.nextCounter() >= 3) {
                    if (notifyError)
                        runOnUiThread2(new Runnable() {
                            @Override
                            public void run() {
                                showError(cell.getTitle() + "获取字典失败：" + errors);
                            }
                        });
                } else
                    // 重新获取
                    loadDictionary(cell, dataBean, notifyError);
            }
        });
    }

    /**
     * For example, dataKey "city" with parent field "prov" holding "11" gives "city11", while a
     * top-level "prov" gives "prov".
     */
    private String buildDisplayKey(SingleSelectCell gcell) {
        if (TextUtils.isEmpty(gcell.getParentField()))
            // 一级字典项
            return gcell.getDataKey();
        else {
            // 二级字典项
            String parentValue = dataBean.getValue(gcell.getParentField());
            return gcell.getDataKey() + parentValue;
        }
    }

    public void bind(FormModel formModel, DictResolver loader) {
        // Must come before setDataBean, because loading starts inside it and needs the resolver.
        this.dictLoader = loader;
        setDataBean(formModel);
    }

    @Override
    public int getType() {
        return 15;
    }

}
