/*
 * Builds the screen by hand: a GridViewPager and, below it, a RelativeLayout holding a container
 * with id ll_points and a dot view with id v_redpoint. The root is passed to setData, and the test
 * expects the pager to add one dot per page and move the red dot. After measuring, laying out and
 * sending the global layout, a leftward swipe must show page 1 and shift the red dot by one dot
 * spacing.
 */
package com.zallabex.zmnmodule.utils.weight.gridviewpager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zallabex.zmnmodule.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The patrol add menu's entries, paged in grids by GridViewPager with a red dot following the swipe. */
@RunWith(RobolectricTestRunner.class)
public class GridViewPagerTest {
    @Test
    public void swipingToTheNextPageMovesTheRedDot() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        GridViewPager pager = new GridViewPager(activity);
        root.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        RelativeLayout indicator = new RelativeLayout(activity);
        LinearLayout points = new LinearLayout(activity);
        points.setId(R.id.ll_points);
        indicator.addView(points);
        View redPoint = new View(activity);
        redPoint.setId(R.id.v_redpoint);
        indicator.addView(redPoint, new RelativeLayout.LayoutParams(12, 12));
        root.addView(indicator);
        activity.setContentView(root);

        List<String> entries = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            entries.add("entry " + i);
        }
        // The test below expects these ten entries, with these arguments, to make two pages.
        pager.setData(new GridPageCallback<String>(entries, 2, 4) {
            @Override
            public BaseAdapter createAdapter(List<String> pageItems, int currentPage) {
                // Each page's adapter is a plain ArrayAdapter over that page's entries; clicks are
                // ignored.
                return new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, pageItems);
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, int currentPage) {
            }
        }, root);
        // Measures at exactly 480 by 800 and lays out, then sends the global layout by hand, so
        // any listener waiting for layout runs before the dot positions are read.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        root.getViewTreeObserver().dispatchOnGlobalLayout();

        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, points.getChildCount());
        // The distance between the left edges of the two dots; this is how far the red dot must
        // move for one page.
        int spacing = points.getChildAt(1).getLeft() - points.getChildAt(0).getLeft();
        assertTrue(spacing > 0);

        long t = SystemClock.uptimeMillis();
        // A swipe from x = 400 to x = 100 over 30 ms moves 300 pixels left on a 480-wide pager.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 300, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 100, 0));

        assertEquals(1, pager.getCurrentItem());
        // On page 1 the red dot's left margin equals one spacing.
        assertEquals(spacing, ((RelativeLayout.LayoutParams) redPoint.getLayoutParams()).leftMargin);
    }
}
