/*
 * Checks the base screen's title bar, menu bar and fragment handling through UtilMainActivity. The
 * test reads the title and content views, then adds a text item, an icon item and a custom view to
 * the menu. It clicks them and removes one by its text key. It then shows one BaseFragment
 * subclass and replaces it with another in the content area. NoteFragment records onResumeBody
 * calls so the test can see that BaseFragment passes the resume on to it. Settings are reset
 * before each test so the screen starts from an instance bound to that test's application.
 */
package com.calvira.dradavo.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvira.R;
import com.calvira.dradavo.Screens;
import com.calvira.dradavo.activity.UtilApplcation;
import com.calvira.dradavo.activity.UtilMainActivity;
import com.calvira.dradavo.task2.SafeClickListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = UtilApplcation.class)
public class TitleBarScreenTest {

    /** A fragment on BaseFragment, as the program's own fragments are. */
    public static class NoteFragment extends BaseFragment {
        /**
         * Filled by onResumeBody and read after the fragment is shown, to prove that BaseFragment
         * calls it.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // A plain TextView is enough as the root view: the test only compares its text and
            // checks which container it was attached to.
            TextView view = new TextView(inflater.getContext());
            view.setText("备注");
            return view;
        }

        @Override
        public void onResumeBody() {
            calls.add("resume");
        }
    }

    @Before
    public void setUp() throws Exception {
        // Gives each test a settings object bound to its own application, with the log and config
        // folders already made.
        Screens.freshSettings();
    }

    @Test
    public void titleBarMenuAndFragmentsOfAScreen() {
        UtilMainActivity activity = Robolectric.buildActivity(UtilMainActivity.class).setup().get();
        TextView title = activity.findViewById(R.id.tv_title_base_activity);
        assertEquals("示例", title.getText().toString());
        LinearLayout content = activity.findViewById(R.id.content_view_activity_base);
        // The title and the first child of the content area show the same text.
        assertEquals("示例", ((TextView) content.getChildAt(0)).getText().toString());

        final List<String> clicked = new ArrayList<>();
        // onClick_try is the body that runs when the view is clicked.
        activity.addTextMenuItem("保存", new SafeClickListener() {
            @Override
            public void onClick_try(View v) {
                clicked.add("保存");
            }
        });
        activity.addIconMenuItem(R.drawable.base_back_arrow, new SafeClickListener() {
            @Override
            public void onClick_try(View v) {
                clicked.add("icon");
            }
        });
        TextView custom = new TextView(activity);
        activity.addMenuButton(custom);
        LinearLayout menu = activity.findViewById(R.id.menu_bar_activity_base);
        // laid out in reverse order of insertion
        assertEquals(3, menu.getChildCount());
        // The items went in as text, icon, custom. The custom view added last sits at index 0 and
        // the text item added first at index 2.
        assertSame(custom, menu.getChildAt(0));
        assertTrue(menu.getChildAt(1) instanceof ImageButton);
        assertEquals("保存", ((TextView) menu.getChildAt(2)).getText().toString());
        // findMenuView finds items by their text. The icon item has none, so it is clicked through
        // its position in the bar.
        activity.findMenuView("保存").performClick();
        menu.getChildAt(1).performClick();
        // Each listener ran once, in click order.
        assertEquals("[保存, icon]", clicked.toString());
        // Returns true because an item was found, and the child count drops from 3 to 2.
        assertTrue(activity.removeMenuItemByKey("保存"));
        assertNull(activity.findMenuView("保存"));
        assertEquals(2, menu.getChildCount());

        // Fragments shown after this go into the same LinearLayout that holds the screen's
        // content.
        activity.setFragmentContainerId(R.id.content_view_activity_base);
        NoteFragment fragment = new NoteFragment();
        activity.showFragment(fragment);
        // A fragment transaction is committed asynchronously, so the main looper is idled before
        // the view is checked.
        ShadowLooper.idleMainLooper();
        assertEquals("备注", ((TextView) fragment.getView()).getText().toString());
        assertSame(content, fragment.getView().getParent());
        assertTrue(fragment.calls.contains("resume"));

        NoteFragment second = new NoteFragment();
        activity.replaceFragment(R.id.content_view_activity_base, second);
        ShadowLooper.idleMainLooper();
        assertSame(content, second.getView().getParent());
        // After the replace, the first fragment's view may be destroyed or only detached; either
        // state passes.
        assertTrue(fragment.getView() == null || fragment.getView().getParent() == null);

        assertFalse(activity.isFinishing());
        // The toolbar's back button finishes the screen.
        activity.findViewById(R.id.tool_bar_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
