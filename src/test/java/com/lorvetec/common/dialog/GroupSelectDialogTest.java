package com.lorvetec.common.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvira.dradavo.Screens;
import com.lorvetec.common.R;
import com.lorvetec.common.activity.FormActivity;
import com.lorvetec.common.activity.NewFormMainActivity;
import com.lorvetec.common.formview.view.MzFormView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The demo form's cascading region cell opens one tab per level; a deeper tab waits for the level above it. */
@RunWith(RobolectricTestRunner.class)
public class GroupSelectDialogTest {
    static TextView text(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = text(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void aDeeperLevelTabAsksForTheLevelAbove() throws Exception {
        Screens.freshSettings();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        NewFormMainActivity home = Robolectric.buildActivity(NewFormMainActivity.class).setup().get();
        home.findViewById(R.id.btn_form_main_activity).performClick();
        FormActivity form = Robolectric.buildActivity(FormActivity.class, Screens.nextStarted(home)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = ((MzFormView) form.findViewById(R.id.fv_form_view_form_activity)).findViewById(R.id.ls_recycler_view_form_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.getChildAt(7).findViewById(R.id.ll_content_cell_view_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(dialog), dialog instanceof GroupSelectDialog);
        View tabs = dialog.findViewById(R.id.tl_table_layout_base_grou_panel);
        text(tabs, "市").performClick();
        TextView error = dialog.findViewById(R.id.tv_show_error_group_panel_layout);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("请先选择省", error.getText().toString());
    }
}
