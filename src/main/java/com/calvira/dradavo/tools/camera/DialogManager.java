/*
 * Builds each dialog with AlertDialog.Builder, shows it at once and keeps it in dialog, so
 * dismissDialog can close whichever kind was shown last. Choices and input go back through the two
 * listener interfaces or a View.OnClickListener. The slope dialog is also kept in angleDialog
 * along with its text view, so updateAngle can refresh the reading while it is open.
 */
package com.calvira.dradavo.tools.camera;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The dialogs of the tree height and slope tools: help notes, camera height input, slope choice,
 * live slope reading and the result. One dialog is current at a time.
 */
public class DialogManager {
    private AlertDialog dialog;
    /**
     * Kept apart from dialog, which the next show call replaces, so the slope dialog can still be
     * checked after another dialog is shown.
     */
    private AlertDialog angleDialog;
    private TextView angleText;

    public interface DialogValueListener {
        void onValueSet(Object... value);
    }

    public interface DialogActionListener {
        void onOpenAngleTool();

        void onShowSlopeDialog();
    }

    public boolean isDialogShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismissDialog() {
        if (isDialogShowing()) {
            dialog.dismiss();
        }
    }

    public boolean isAngleDialogShowing() {
        return angleDialog != null && angleDialog.isShowing();
    }

    /**
     * Does nothing until showSlopeDialog has made angleText, for example when a reading arrives
     * before that dialog was ever opened.
     */
    public void updateAngle(int angle) {
        if (angleText != null) {
            angleText.setText("当前坡度 " + angle + "°");
        }
    }

    /**
     * Both help notes use this. Ticking the check box stores "1" under shownKey only when the note
     * is closed with its button; closing it any other way stores nothing.
     */
    private void showHelp(final Context context, String message, final String shownKey) {
        final CheckBox noMore = new CheckBox(context);
        noMore.setText("不再提示");
        dialog = new AlertDialog.Builder(context).setTitle("使用说明").setMessage(message).setView(noMore)
                .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (noMore.isChecked()) {
                            SharedPrefsHelper.putString(context, shownKey, "1");
                        }
                    }
                }).show();
    }

    public void showNote(Context context) {
        showHelp(context, "1.设置身高（相机离地高度）和坡度；\n2.将靶心对准树木底部，点击屏幕；\n3.将靶心对准树木顶部，点击屏幕，得到树高。",
                "SHARE_ISSHOW_NOTE");
    }

    public void showAnnotation(Context context) {
        showHelp(context, "横握手机，拖动刻度盘使指针与坡面平行，点击确定得到坡度。", "SHARE_ISSHOW_ANNOTE");
    }

    public void showActionDialog(Context context, final DialogActionListener listener) {
        dialog = new AlertDialog.Builder(context).setTitle("设置坡度")
                .setItems(new CharSequence[]{"使用测坡度工具", "对准坡面读取坡度"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Index 0 is the first item, the slope tool; any other index, here only 1,
                        // asks for the live slope reading.
                        if (which == 0) {
                            listener.onOpenAngleTool();
                        } else {
                            listener.onShowSlopeDialog();
                        }
                    }
                }).show();
    }

    /**
     * The listener gets the trimmed text as its single String value, not parsed; an empty or blank
     * entry is dropped without a call. The hint 1.7 is only shown and is not submitted when the
     * field is left empty.
     */
    public void showValueDialog(Context context, final DialogValueListener listener) {
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setHint("1.7");
        dialog = new AlertDialog.Builder(context).setTitle("身高（米）").setView(input)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        String text = input.getText().toString().trim();
                        if (!text.isEmpty()) {
                            listener.onValueSet(text);
                        }
                    }
                }).show();
    }

    public void showSlopeDialog(Context context, final View.OnClickListener setListener) {
        angleText = new TextView(context);
        angleText.setPadding(48, 24, 48, 24);
        angleText.setText("当前坡度 0°");
        angleDialog = new AlertDialog.Builder(context).setTitle("将手机对准坡面").setView(angleText)
                .setNegativeButton("取消", null).setPositiveButton("设置", null).show();
        dialog = angleDialog;
        // The positive button's listener is replaced after show(), so setListener runs first while
        // the dialog and its reading are still up, and only then is the dialog closed; the
        // negative button keeps the default close.
        angleDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setListener.onClick(v);
                angleDialog.dismiss();
            }
        });
    }

    public void showResultDialog(Context context, String content, final View.OnClickListener confirmListener) {
        dialog = new AlertDialog.Builder(context).setTitle("测量结果").setMessage(content)
                .setNegativeButton("重测", null).setPositiveButton("确定", null).show();
        // Kept in a local because a later show call may reassign dialog before this button is
        // pressed.
        final AlertDialog resultDialog = dialog;
        // Here the dialog closes before confirmListener runs, the reverse of the slope dialog's
        // order; 重测 has no listener and only closes.
        resultDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resultDialog.dismiss();
                confirmListener.onClick(v);
            }
        });
    }
}
