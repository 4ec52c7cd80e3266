/*
 * A single-select cell whose choice list comes from the dynamic-cell listener instead of a
 * resolved dictionary. bind stores the listener before loadDictionary, which calls it, and only
 * then applies the value. Confirming an entry shows a loading dialog unless the 新建数据分类 entry was
 * picked. It then runs the listener's isNameValid check in a posted runnable.
 */
package com.lorvetec.common.formview.view;

import android.content.Context;
import android.graphics.Color;

import com.lorvetec.common.dialog.SingleChoicePanel.SingleChoiceListener;
import com.lorvetec.common.dict.DictData;
import com.lorvetec.common.dict.DictEntry;
import com.lorvetec.common.f.callback.FormHost;
import com.lorvetec.common.model.DataClassModel;
import com.calvira.dradavo.task.LoadingDialog;
import com.calvira.dradavo.common.ListUtils;

import java.util.List;

public class SelectCellView extends SingleSelectCellView {
    private DynamicCellListener listener; // 动态表回调
    /**
     * onConfirm returns false in every path, and the entry's label is written to the cell only
     * when isNameValid returns false for its code.
     */
    private SingleChoiceListener selectListener = new SingleChoiceListener() {

        @Override
        public boolean onConfirm(String id, DictEntry entry) {
            if (entry == null) {
                return false;
            }

            final LoadingDialog dialog;
            // The 新建数据分类 entry gets no dialog, so dialog stays null and the runnable skips
            // dismiss.
            if (!entry.getCode().equals("新建数据分类")) {
                dialog = new LoadingDialog(getContext(), "切换模板中");
                dialog.show();
            } else {
                dialog = null;
            }

            // The name check runs after onConfirm has returned, so the dialog can appear first,
            // and the same runnable dismisses it.
            post(new Runnable() {
                @Override
                public void run() {
                    if (entry == null) {
                        listener.isNameValid(getContext(), "");
                        setText("");
                    } else {
                        if (!listener.isNameValid(getContext(), entry.getCode())) {
                            setText(entry.getLabel());
                        }
                    }

                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
            return false;
        }

        @Override
        public boolean onSelected(String id, DictEntry entry) {
            return false;
        }
    };

    public SelectCellView(Context context, int layoutType) {
        super(context, layoutType);
    }

    @Override
    public SingleChoiceListener getSelectListen() {
        return selectListener;
    }

    public void bind(String value, FormHost host, DynamicCellListener listener) {
        this.value = value;
        // The listener must be set before loadDictionary, which calls isAddFieldVisible and
        // loadDynamicFields on it.
        this.listener = listener;
        loadDictionary(false);
        setValue(value);

        valueView.setHintTextColor(Color.RED);
    }

    @Override
    protected void loadDictionary(boolean hasEdit) {
        // Entries go in order: the optional 新建数据分类 entry, then one per model, with the class id as
        // code and the class name as label. For example, two models with add visible give three
        // entries. A null or empty list leaves only the optional entry.
        DictData dictionary = new DictData("类别");
        if (listener.isAddFieldVisible()) {
            DictEntry newEntry = new DictEntry("新建数据分类", "新建数据分类");
            dictionary.addEntry(newEntry);
        }

        List<DataClassModel> models = listener.loadDynamicFields(getContext());
        if (!ListUtils.isNullOrEmpty(models)) {
            for (DataClassModel model : models) {
                DictEntry entry = new DictEntry(model.getDataClassesId(), model.getDataClassesName());
                dictionary.addEntry(entry);
            }
        }

        this.dictionary = dictionary;
    }
}
