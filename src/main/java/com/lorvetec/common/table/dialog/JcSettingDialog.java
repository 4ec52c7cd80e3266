/*
 * Builds a vertical form of three number inputs followed by one check box per dictionary entry,
 * prefilled from an existing setting, and shows it in an alert dialog. The save button runs save,
 * which gathers the checked codes and the three numbers into a JcSetting. It rejects an incomplete
 * one with a toast, lets the listener veto it through onPreSave, and then hands it to onSave. Only
 * a true result from save closes the dialog. The constructor fills the layout that show places in
 * the dialog, so it must run first.
 */
package com.lorvetec.common.table.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lorvetec.common.dict.DictData;
import com.lorvetec.common.dict.DictEntry;
import com.lorvetec.common.table.config.JcSetting;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets the tally: the smallest and largest diameter class, the spacing, and the species counted.
 */
public class JcSettingDialog {

    /**
     * Called from save in order: onPreSave first, then onSave only when onPreSave returned false.
     */
    public interface JcSettingListener {
        /**
         * @return true to refuse the setting
         */
        boolean onPreSave(JcSetting setting);

        void onSave(JcSetting setting);
    }

    private final Context context;
    private final EditText minView;
    private final EditText maxView;
    private final EditText spacingView;
    /**
     * codeViews and codes are parallel lists: the box at index i stands for the code at index i,
     * and save relies on that pairing to collect the picked codes.
     */
    private final List<CheckBox> codeViews = new ArrayList<>();
    private final List<String> codes = new ArrayList<>();
    private final LinearLayout layout;
    private JcSettingListener listener;
    private AlertDialog dialog;

    public JcSettingDialog(Context context, DictData dict, JcSetting setting) {
        this.context = context;
        layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // A missing or empty setting leaves the minimum and maximum blank, while the spacing below
        // falls back to 2.
        minView = number("最小径阶", setting == null || setting.isEmpty() ? "" : String.valueOf(setting.getMinJj()));
        maxView = number("最大径阶", setting == null || setting.isEmpty() ? "" : String.valueOf(setting.getMaxJj()));
        spacingView = number("径阶距", setting == null || setting.isEmpty() ? "2" : String.valueOf(setting.getSpacing()));
        if (dict != null) {
            for (DictEntry entry : dict.getEntries()) {
                CheckBox box = new CheckBox(context);
                box.setText(entry.getCode() + " " + entry.getLabel());
                // A box starts checked only when the existing setting already lists its code. The
                // boxes are added to the layout after the three inputs, so they appear below them.
                box.setChecked(setting != null && setting.getValues().contains(entry.getCode()));
                codeViews.add(box);
                codes.add(entry.getCode());
                layout.addView(box);
            }
        }
    }

    private EditText number(String hint, String value) {
        EditText view = new EditText(context);
        view.setHint(hint);
        view.setInputType(InputType.TYPE_CLASS_NUMBER);
        view.setText(value);
        layout.addView(view);
        return view;
    }

    public void setListener(JcSettingListener listener) {
        this.listener = listener;
    }

    public AlertDialog getDialog() {
        return dialog;
    }

    public void show() {
        dialog = new AlertDialog.Builder(context)
                .setTitle("检尺设置")
                .setView(layout)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", null)
                .create();
        dialog.show();
        // The handler is attached after show because getButton has no button before the dialog is
        // shown. Replacing the builder's button handler also stops the automatic dismiss, so a
        // refused save keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (save()) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Hands on the setting when it is whole: classes and spacing above 0, at least one species.
     */
    public boolean save() {
        List<String> picked = new ArrayList<>();
        for (int i = 0; i < codeViews.size(); i++) {
            if (codeViews.get(i).isChecked()) {
                picked.add(codes.get(i));
            }
        }
        JcSetting setting;
        // A blank or non-numeric field throws NumberFormatException. The fallback empty setting
        // has spacing 0, so the isEmpty check below rejects it.
        try {
            setting = new JcSetting(Integer.parseInt(minView.getText().toString()),
                    Integer.parseInt(maxView.getText().toString()),
                    Integer.parseInt(spacingView.getText().toString()), picked);
        } catch (NumberFormatException e) {
            setting = new JcSetting();
        }
        // Example: min 6, max 12, spacing 2 with one species passes. Min 0 with max 12 passes
        // isEmpty but fails here. Min 6 with max 4 fails isEmpty.
        if (setting.isEmpty() || setting.getMinJj() <= 0) {
            Toast.makeText(context, "请填写径阶并选择树种。", Toast.LENGTH_SHORT).show();
            return false;
        }
        // A veto returns false before onSave, so nothing is saved and the dialog stays open.
        if (listener != null && listener.onPreSave(setting)) {
            return false;
        }
        if (listener != null) {
            listener.onSave(setting);
        }
        return true;
    }
}
