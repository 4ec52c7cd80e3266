/*
 * Builds the form in code: a name box above one radio button per type. It shows the dialog, then
 * takes over the positive button so it can check the input before closing. The listener both vets
 * the name and receives the result.
 */
package cn.dradavo.mapzone.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.lorvetec.common.form.cell.FormCell;

/**
 * Asks for the name and value type of a new preset value (environment variable); a name that is
 * empty or already taken is refused.
 */
public class AddVariableDialog {
    /**
     * TYPE_NAMES and TYPES are parallel: index i of one labels index i of the other, so both must
     * change together. Text maps to 0.
     */
    private static final String[] TYPE_NAMES = {"文本", "整数", "小数", "日期"};
    private static final int[] TYPES = {0, FormCell.TYPE_INT, FormCell.TYPE_DOUBLE, FormCell.TYPE_DATE};

    public interface OnAddListener {
        boolean containsName(String name);

        void onAdd(String name, int type);
    }

    private final Context context;
    private OnAddListener listener;

    public AddVariableDialog(Context context) {
        this.context = context;
    }

    public void setOnAddListener(OnAddListener listener) {
        this.listener = listener;
    }

    public void showDialog() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText nameView = new EditText(context);
        nameView.setHint("名称");
        layout.addView(nameView);
        final RadioGroup typeGroup = new RadioGroup(context);
        for (int i = 0; i < TYPE_NAMES.length; i++) {
            RadioButton button = new RadioButton(context);
            // Ids start at 1 so that id - 1 indexes TYPES. Ticking 小数 gives id 3, and TYPES[2] is
            // FormCell.TYPE_DOUBLE.
            button.setId(i + 1);
            button.setText(TYPE_NAMES[i]);
            typeGroup.addView(button);
        }
        // Preselecting 文本 means a button is always checked, so getCheckedRadioButtonId never
        // yields -1 and the index taken on confirm never drops below 0.
        typeGroup.check(1);
        layout.addView(typeGroup);
        final AlertDialog dialog = new AlertDialog.Builder(context).setTitle("添加预设值").setView(layout)
                .setPositiveButton("确定", null).setNegativeButton("取消", null).create();
        dialog.show();
        // Set after show so that a refused name keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // The name is trimmed first, so a name of only spaces is refused and " a " is checked
            // and added as "a".
            String name = nameView.getText().toString().trim();
            if (TextUtils.isEmpty(name)) {
                Toast.makeText(context, "请输入名称", Toast.LENGTH_SHORT).show();
                return;
            }
            // Without a listener, nothing is checked for duplicates and the dialog simply closes
            // on any non-empty name.
            if (listener != null && listener.containsName(name)) {
                Toast.makeText(context, "名称已存在", Toast.LENGTH_SHORT).show();
                return;
            }
            dialog.dismiss();
            if (listener != null) {
                listener.onAdd(name, TYPES[typeGroup.getCheckedRadioButtonId() - 1]);
            }
        });
    }
}
