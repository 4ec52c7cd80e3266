/*
 * Robolectric tests of the demo list screen CommonListActivity. Each test starts from
 * Screens.freshSettings and measures the RecyclerView at a fixed 480 by 800 so its rows exist.
 * They check the per-card menu opened by a long press, whether through performLongClick or a held
 * touch, along with its actions and its closing. The last test checks the pull-up load-more layer
 * of the surrounding BounceLayout.
 */
package com.lorvetec.common.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvira.dradavo.Screens;
import com.lorvetec.common.R;
import com.lorvetec.common.listview.BounceLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CommonListActivityTest {

    @Test
    public void cardMenuOpensOnLongPressActsAndCloses() throws Exception {
        Screens.freshSettings();
        CommonListActivity activity = Robolectric.buildActivity(CommonListActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.ls_list_view_base_list_activity);
        // Measuring with exact 480 by 800 specs lets the list create its rows; the test expects 11
        // cards at this size.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        assertEquals(11, list.getChildCount());

        ViewGroup second = (ViewGroup) list.getChildAt(1);
        // A long click on the card at index 1 opens its menu, and the list is measured again so
        // the rebuilt row is in place before it is read.
        second.performLongClick();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        ViewGroup card = (ViewGroup) list.getChildAt(1);
        // The menu is expected to be the card's last child, holding four actions with delete at
        // index 3.
        ViewGroup menu = (ViewGroup) card.getChildAt(card.getChildCount() - 1);
        assertEquals(4, menu.getChildCount());
        TextView delete = (TextView) menu.getChildAt(3);
        assertEquals("删除", delete.getText().toString());
        delete.performClick();
        // The toast counts records from 1, so deleting the card at index 1 reports record 2.
        assertEquals("删除第2条记录", ShadowToast.getTextOfLatestToast());
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // The menu tag on that row is null after the action, so the menu has closed.
        assertNull(list.getChildAt(1).getTag(R.dimen.tag_common_list_item_menu_view));
    }

    /** A card held down opens its menu without a click after it; holding the last card then moves the menu there. */
    @Test
    public void holdingTheLastCardMovesTheMenuWithoutAClick() throws Exception {
        Screens.freshSettings();
        CommonListActivity activity = Robolectric.buildActivity(CommonListActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.ls_list_view_base_list_activity);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // Card 1 is held first, then card 9. Each hold is a real sequence of down, a wait past the
        // long-press timeout, and up, rather than performLongClick.
        for (int card : new int[]{1, 9}) {
            View pressed = list.getChildAt(card);
            long t = SystemClock.uptimeMillis();
            pressed.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
            // Advancing the main looper 100 ms past the system long-press timeout lets the pending
            // long press fire before the up event arrives.
            ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
            pressed.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
            ShadowLooper.idleMainLooper();
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            // No toast means the up event after the long press was not taken as a click on a card
            // or menu action.
            assertNull(ShadowToast.getTextOfLatestToast());
        }
        // Only card 9 holds the menu tag at the end, so opening the menu on card 9 removed it from
        // card 1.
        assertNull(list.getChildAt(1).getTag(R.dimen.tag_common_list_item_menu_view));
        assertNotNull(list.getChildAt(9).getTag(R.dimen.tag_common_list_item_menu_view));
    }

    @Test
    public void pullingUpAtTheLastCardShowsTheLoadMoreLayer() throws Exception {
        Screens.freshSettings();
        CommonListActivity activity = Robolectric.buildActivity(CommonListActivity.class).setup().get();
        BounceLayout bounce = (BounceLayout) activity.findViewById(R.id.bl_bounce_layout_base_list_activity);
        ViewGroup content = (ViewGroup) activity.findViewById(R.id.fl_content_view_base_activity);
        long t = SystemClock.uptimeMillis();
        // A down at y 600 is followed by moves to 590 and then 300, an upward drag of 300 pixels
        // in total.
        bounce.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 600, 0));
        bounce.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 590, 0));
        bounce.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 300, 0));
        // The load-more layer is expected as the first child of the base activity's content frame.
        TextView layer = (TextView) content.getChildAt(0);
        assertEquals(View.VISIBLE, layer.getVisibility());
        assertEquals("释放加载更多", layer.getText().toString());
        // While dragging, the list is shifted upward, meaning a negative translation, and the
        // layer reads "释放加载更多".
        assertTrue(activity.findViewById(R.id.ls_list_view_base_list_activity).getTranslationY() < 0);
        // Releasing hides the layer and puts the list back at translation 0.
        bounce.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 300, 0));
        assertEquals(View.GONE, layer.getVisibility());
        assertEquals(0f, activity.findViewById(R.id.ls_list_view_base_list_activity).getTranslationY(), 0f);
    }
}
