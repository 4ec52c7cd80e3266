/*
 * Drives ChoicePanelFragment against a fixed three-item dictionary in single and multi choice
 * modes, and checks its back-key registration. The shared setup builds, configures and shows a
 * panel and checks that it became the current back-press handler. Its listener records each
 * value/text pair passed to validate in a shared list, which the tests compare. A tap helper finds
 * the panel's item list and clicks a position.
 */
package com.draderio.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.widget.AbsListView;

import androidx.fragment.app.FragmentActivity;

import com.calvira.dradavo.Screens;
import com.draderio.core.data.dictionary.Dictionary;
import com.draderio.core.data.dictionary.DictionaryItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChoicePanelFragmentTest {

    /**
     * Returns a new list on each call, so position 0, 1 and 2 always map to codes 101, 102 and
     * 103.
     */
    private static class Species extends Dictionary {
        Species() {
            super("SZ");
        }

        @Override
        public ArrayList<DictionaryItem> getItems() {
            ArrayList<DictionaryItem> items = new ArrayList<>();
            items.add(new DictionaryItem("101", "云杉", ""));
            items.add(new DictionaryItem("102", "落叶松", ""));
            items.add(new DictionaryItem("103", "白杨", ""));
            return items;
        }

        @Override
        public DictionaryItem findItem(String code) {
            for (DictionaryItem item : getItems()) {
                if (item.code.equals(code)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * Each validate call appends "value|text", giving a record of every value the panel proposed,
     * in order.
     */
    private final List<String> changes = new ArrayList<>();

    private ChoicePanelFragment show(int mode, String value) throws Exception {
        Screens.freshSettings();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ChoicePanelFragment panel = new ChoicePanelFragment();
        panel.setChoiceMode(mode);
        panel.setDictionary(new Species());
        panel.setValue(value);
        panel.setListener(new PanelListener() {
            @Override
            public void onSizeChanged(int width, int height) {
            }

            @Override
            public boolean validate(String value, String text) {
                changes.add(value + "|" + text);
                // Records the pair and returns false.
                return false;
            }

            @Override
            public boolean onTextChanged(BackPressHandler panel, String oldText, String text) {
                return true;
            }

            @Override
            public boolean canClose(BackPressHandler panel, String text) {
                // Returning false from canClose means the panel's own close button is what closes
                // it in the last test.
                return false;
            }

            @Override
            public boolean canBack() {
                return true;
            }

            @Override
            public void next() {
            }
        });
        panel.show5(activity);
        ShadowLooper.idleMainLooper();
        // Showing the panel registers it as the back-key handler, and each test relies on this.
        assertSame(panel, BackPressRegistry.getCurrentHandler());
        return panel;
    }

    private static void tap(ChoicePanelFragment panel, int position) {
        // The item list is the first child of the ChoiceView that sits last in the panel's root
        // view.
        AbsListView list = (AbsListView) ((ChoiceView) panel.rootView.getChildAt(panel.rootView.getChildCount() - 1))
                .getChildAt(0);
        // A null view is enough because only the position and id reach the click handler.
        list.performItemClick(null, position, position);
    }

    @Test
    public void singleChoicePicksOneItem() throws Exception {
        ChoicePanelFragment panel = show(0, "");
        tap(panel, 1);
        assertEquals("102", panel.getText());
        // Text is built as code-name, so tapping position 1 gives value 102 and text 102-落叶松.
        assertEquals("[102|102-落叶松]", changes.toString());
    }

    @Test
    public void multiChoiceTogglesItemsIntoOneValue() throws Exception {
        // Mode 1 is multi choice, starting from value 101.
        ChoicePanelFragment panel = show(1, "101");
        tap(panel, 2);
        tap(panel, 0);
        tap(panel, 0);
        // Tap 2 adds 103 to get 101,103; tap 0 removes 101 to leave 103; tap 0 again appends 101
        // to get 103,101, so order follows selection, not dictionary position.
        assertEquals("[101,103|101-云杉,103-白杨, 103|103-白杨, 103,101|103-白杨,101-云杉]", changes.toString());
        ShadowLooper.idleMainLooper();
        // Clears the registry so a later test does not start with this panel still registered.
        BackPressRegistry.clear();
    }

    @Test
    public void aClosedPanelNoLongerHearsTheBackKey() throws Exception {
        // Starts from an empty registry so the null check below can only pass through the panel
        // unregistering itself.
        BackPressRegistry.clear();
        ChoicePanelFragment panel = show(0, "");
        panel.rootView.findViewById(com.draderio.R.id.btn_close_base_panel_fragment).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(BackPressRegistry.getCurrentHandler());
    }
}
