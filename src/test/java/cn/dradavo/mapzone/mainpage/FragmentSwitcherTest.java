/*
 * Drives FragmentSwitcher on a plain FragmentActivity whose only content is a FrameLayout. After
 * each call it checks that the container holds just the current page and that a repeat of the
 * shown page's class is ignored. It also checks that hide empties and hides the container while a
 * later show makes it visible again.
 */
package cn.dradavo.mapzone.mainpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The main screen's bottom tool pages, switched by FragmentSwitcher through fragment transactions. */
@RunWith(RobolectricTestRunner.class)
public class FragmentSwitcherTest {
    /**
     * Public and static with a no-argument constructor, as the fragment manager needs in order to
     * re-create a fragment; its view is a TextView showing the class name.
     */
    public static class ToolPage extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView text = new TextView(getContext());
            text.setText(getClass().getSimpleName());
            return text;
        }
    }

    /**
     * A distinct class, since the switcher tells pages apart by their class.
     */
    public static class OtherToolPage extends ToolPage {
    }

    @Test
    public void showReplacesThePageAndHideRemovesItAndClosesTheContainer() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        // The switcher is given only the container's id, so the container needs one before the
        // switcher is made.
        container.setId(View.generateViewId());
        activity.setContentView(container);
        FragmentSwitcher switcher = new FragmentSwitcher(container.getId());

        ToolPage first = new ToolPage();
        switcher.show(first, activity);
        // Fragment transactions run on the main looper; idling it lets the commit finish before
        // the views are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(first.getView(), container.getChildAt(0));
        assertTrue(first.isAdded());

        OtherToolPage second = new OtherToolPage();
        switcher.show(second, activity);
        shadowOf(Looper.getMainLooper()).idle();
        // Showing a second page replaces the first rather than adding a view beside it.
        assertEquals(1, container.getChildCount());
        assertSame(second.getView(), container.getChildAt(0));
        assertFalse(first.isAdded());

        // A page of the class already shown is dropped.
        switcher.show(new OtherToolPage(), activity);
        shadowOf(Looper.getMainLooper()).idle();
        // The current page stays the earlier instance, and the new one is never added.
        assertSame(second, switcher.getCurrentFragment());
        assertSame(second.getView(), container.getChildAt(0));

        switcher.hide(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, container.getVisibility());
        assertFalse(second.isAdded());
        assertEquals(0, container.getChildCount());

        // After hide, showing a page opens the container again.
        ToolPage third = new ToolPage();
        switcher.show(third, activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, container.getVisibility());
        assertSame(third.getView(), container.getChildAt(0));
    }
}
