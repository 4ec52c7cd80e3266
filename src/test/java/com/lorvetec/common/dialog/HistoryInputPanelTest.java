/*
 * Robolectric test of HistoryInputPanel. It points the HistoryStore singleton at a temporary
 * folder, seeds history under the key "tree" and opens the panel with two caller values. It then
 * checks the rows shown and the key and value reported when one row is tapped.
 */
package com.lorvetec.common.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The quick-entry panel lists the caller's values and the stored history in a RecyclerView grid. */
@RunWith(RobolectricTestRunner.class)
public class HistoryInputPanelTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void listsValuesThenHistoryAndPicksTheTappedOne() throws Exception {
        // The store is a shared singleton, so its directory is moved to the per-test temporary
        // folder before any history is added.
        HistoryStore.getInstance().setHistoryDir(folder.getRoot().getAbsolutePath());
        // History holds 乙 and 丙. 乙 is also one of the caller's values below, so the expected list
        // 甲, 乙, 丙 shows it only once, with caller values first and history after.
        HistoryStore.getInstance().addHistory("tree", "乙");
        HistoryStore.getInstance().addHistory("tree", "丙");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // "species" is the panel key that onSelect reports back. "tree", passed to setHistory, is
        // the history key, and the assertion shows the callback gets the panel key.
        HistoryInputPanel panel = new HistoryInputPanel(activity, "species", "树种", false);
        List<String> picked = new ArrayList<>();
        panel.setListener(new HistoryInputPanel.HistoryListener() {
            @Override
            public void onClear() {
            }

            @Override
            public boolean onSelect(String panelKey, String value) {
                picked.add(panelKey + "=" + value);
                return false;
            }

            @Override
            public boolean onDelete(String panelKey, String value) {
                return false;
            }
        });
        panel.setHistory(Arrays.asList("甲", "乙"), "tree");
        panel.show();
        // Idling lets the RecyclerView lay out its rows before their child views are read.
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = panel.findViewById(R.id.lv_list_view_multiple_choice_panel);
        List<String> shown = new ArrayList<>();
        // getChildCount counts the rows attached to the RecyclerView; here that covers all three
        // entries.
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_title_multiple_choice_layout)).getText().toString());
        }
        assertEquals(Arrays.asList("甲", "乙", "丙"), shown);

        // Index 2 is 丙, the entry that comes only from history.
        com.zallabex.zmnmodule.activity.XhLoginActivityTest.tap(list.getChildAt(2), "丙");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("species=丙"), picked);
        // picked holds exactly one entry, and the panel is closed after the selection.
        assertFalse(panel.isShowing());
    }
}
