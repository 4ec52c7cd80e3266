/*
 * Robolectric tests of the query screen, run against a map opened from "q/data.zdb" in the fresh
 * settings' data folder. The query helper fills the NAME row's input and taps the sure button. The
 * texts helper then gathers every visible text in the window, so the assertions can look for the
 * result count and the feature row. The first test runs two queries on two new screens, and the
 * history preference keeps both conditions in order. The second test opens the more menu's second
 * item and closes the dialog it shows.
 */
package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calvira.dradavo.Screens;
import com.calvira.dradavo.common.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.map.layer.FeatureLayerDrawTest;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.fragment.query.QueryFilterFragment;

/** Condition query: a text condition on a layer's field finds its feature, lists it and is kept in the history. */
@RunWith(RobolectricTestRunner.class)
public class QueryActivityTest {
    @Test
    public void textConditionFindsTheFeatureAndIsKeptInTheHistory() throws Exception {
        AppSettings settings = Screens.freshSettings();
        // The map is opened before the screen is built, so the query runs against its layers.
        FeatureLayerDrawTest.openMap(new File(settings.getDataDir(), "q/data.zdb").getPath());
        QueryActivity screen = Robolectric.buildActivity(QueryActivity.class).setup().visible().get();
        Home.idle();

        // "X" matches no feature, so the count line reads 共0条.
        query(screen, "X");
        assertTrue(texts(screen.getWindow().getDecorView()).contains("共0条"));

        // A new screen is built for the second query; the history check below needs both
        // conditions.
        screen = Robolectric.buildActivity(QueryActivity.class).setup().visible().get();
        Home.idle();
        query(screen, "P");
        List<String> shown = texts(screen.getWindow().getDecorView());
        assertTrue(shown.contains("共1条"));
        assertTrue(shown.contains("名称: PT"));
        // The history keeps layer PT, field NAME and value for each query, joined by '#' in the
        // order they ran: X first, then P.
        assertEquals("PT=NAME:X#PT=NAME:P", settings.getPreference(QueryFilterFragment.historyKey, ""));
    }

    /** 更多 → 可查询图层: the layer list's dialog, which has no callback, closes on its button. */
    @Test
    public void queryLayerDialogClosesOnItsButton() throws Exception {
        AppSettings settings = Screens.freshSettings();
        FeatureLayerDrawTest.openMap(new File(settings.getDataDir(), "q/data.zdb").getPath());
        QueryActivity screen = Robolectric.buildActivity(QueryActivity.class).setup().visible().get();
        // The more menu opens as a popup, and its ListView is found in the latest popup's content
        // view.
        screen.findMenuView("").performClick();
        android.widget.ListView menu = Home.find(org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), android.widget.ListView.class);
        // getView(1, null, menu) builds the row at position 1, the queryable-layers entry, which
        // performItemClick then receives.
        menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
        Home.idle();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.dialog_sure).performClick();
        assertFalse(dialog.isShowing());
    }

    /** Taps the NAME row's "输入", types the text and taps "查询". */
    private static void query(QueryActivity screen, String text) {
        // This text view sits inside the NAME row; its grandparent is the clickable view that
        // opens the input.
        View input = screen.findViewById(R.id.tool_query_lv_tv);
        ((View) input.getParent().getParent()).performClick();
        Home.idle();
        EditText value = screen.findViewById(R.id.query_text_fill_et1);
        // Clearing first means the new text replaces whatever a previous query left.
        value.setText("");
        value.setText(text);
        screen.findViewById(R.id.query_fragment_sure).performClick();
        Home.idle();
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A view that is not VISIBLE is skipped along with its whole subtree, so only text a user
        // could see is collected.
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            // Depth-first: a group's own text, if it is a TextView, comes before its children's
            // texts.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
