/*
 * Shows each kind of DialogHelper dialog over a started main screen and presses its buttons or
 * list items. Each test checks which text lands on which view, that the dialog closes and that
 * callbacks fire. Presses are recorded as strings in one shared list. Assertions on the whole list
 * therefore also check the order of presses across the dialogs in a test.
 */
package com.calvira.dradavo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.calvira.R;
import com.calvira.dradavo.Screens;
import com.calvira.dradavo.activity.UtilApplcation;
import com.calvira.dradavo.activity.UtilMainActivity;
import com.calvira.dradavo.task2.ClickListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = UtilApplcation.class)
public class DialogHelperTest {
    private UtilMainActivity screen;
    /**
     * JUnit makes a new instance for each test, so this list starts empty every time.
     */
    private final List<String> pressed = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The project name set here is what the single-button message dialog later shows as its
        // title.
        Screens.freshSettings().setCurrentProject("森林资源调查");
        screen = Robolectric.buildActivity(UtilMainActivity.class).setup().get();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Each entry is the name followed by the which value passed back. A positive button gives
     * 上传-1, since BUTTON_POSITIVE is -1, and a list item gives its index, as in 图层2.
     */
    private ClickListener record(final String name) {
        return new ClickListener() {
            @Override
            public void onDialogClick(DialogInterface dialog, int which) {
                pressed.add(name + which);
            }
        };
    }

    @Test
    public void messageAndConfirmDialogsCallBackWithTheButton() {
        AlertDialog dialog = DialogHelper.showMessageWithButtons(screen, "删除", "确定删除该记录？", "删除", "保留",
                new DialogHelper.SafeClickListener() {
                    @Override
                    public void onClickListener_try(View v, Dialog d) {
                        // The buttons are told apart by view id: dialog_sure records 保留, and any
                        // other button records 删除.
                        pressed.add(v.getId() == R.id.dialog_sure ? "保留" : "删除");
                        d.dismiss();
                    }
                });
        assertTrue(dialog.isShowing());
        assertEquals("确定删除该记录？", text(dialog, R.id.dialog_message));
        // the first text is the left button's, the second the one on dialog_sure, as the callers act on them
        assertEquals("删除", text(dialog, R.id.dialog_cancel));
        assertEquals("保留", text(dialog, R.id.dialog_sure));
        dialog.findViewById(R.id.dialog_sure).performClick();
        assertFalse(dialog.isShowing());

        DialogHelper.getInstance().showConfirmDialog(screen, "上传", "是否上传数据？", "上传", record("上传"),
                "取消", record("取消"), false);
        // The confirm dialog is taken from the shadow as the most recently shown dialog.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.dialog_sure).performClick();
        assertFalse(confirm.isShowing());
        // Both presses appear in order: 保留 from the first dialog, then 上传 with the positive
        // button's value.
        assertEquals("[保留, 上传" + DialogInterface.BUTTON_POSITIVE + "]", pressed.toString());

        AlertDialog message = DialogHelper.showMessage(screen, "保存成功");
        assertEquals("森林资源调查", text(message, R.id.dialog_title));
        // With only one button, the cancel view is hidden and dialog_sure alone closes the
        // message.
        assertEquals(View.GONE, message.findViewById(R.id.dialog_cancel).getVisibility());
        message.findViewById(R.id.dialog_sure).performClick();
        assertFalse(message.isShowing());

        AlertDialog tip = DialogHelper.showSimpleMessage(screen, "提示", "正在定位");
        // dismissCurrent is given no dialog, yet it closes the tip that was just shown.
        DialogHelper.dismissCurrent();
        assertFalse(tip.isShowing());
    }

    @Test
    public void viewAndListDialogs() {
        TextView content = new TextView(screen);
        content.setText("图层信息");
        AlertDialog viewDialog = DialogHelper.showViewDialog(screen, content, true);
        // The passed view is placed inside the dialog_content container, so that container becomes
        // its parent.
        assertSame(viewDialog.findViewById(R.id.dialog_content), content.getParent());
        viewDialog.findViewById(R.id.dialog_sure).performClick();
        assertFalse(viewDialog.isShowing());

        DialogHelper.showListDialog(screen, "选择图层", new CharSequence[]{"小班", "道路", "河流"}, record("图层"));
        // clickOnItem(2) picks 河流, the third item, and the listener receives index 2.
        Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        assertEquals("[图层2]", pressed.toString());
    }
}
