/*
 * Inflates the task list layout and takes its pull-refresh layout, whose listener records each
 * callback in heard. pull() drives the layout with synthetic touch gestures. Each test checks
 * which callbacks fired and what the header or footer text shows.
 */
package com.zallabex.zmnmodule.refresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zallabex.zmnmodule.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The lists of tasks, contacts and events refresh and load more by a pull of their layout. */
@RunWith(RobolectricTestRunner.class)
public class SKRPullRefreshLayoutTest {

    /**
     * An instance field, so each test starts with an empty list.
     */
    private final List<String> heard = new ArrayList<>();

    private SKRPullRefreshLayout inflate() {
        View root = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.fragment_task_list, null);
        SKRPullRefreshLayout layout = root.findViewById(R.id.fg_refresh_Layout);
        layout.setOnStartListener(new PullRefreshEvent.RefreshListener() {
            @Override
            public void onRefresh(PullRefreshEvent event) {
                heard.add("refresh");
            }

            @Override
            public void onLoadMore(PullRefreshEvent event) {
                heard.add("more");
            }
        });
        return layout;
    }

    /**
     * Sends down, a move to the midpoint, a move to the end and up, 10 ms apart at x = 10;
     * pull(layout, 10, 400) goes down at 10, moves to 205, then to 400, then up. A toY larger than
     * fromY drags downward and a smaller one drags upward.
     */
    private static void pull(View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 10, toY, 0));
    }

    @Test
    public void pullDownPastTheHeaderRefreshesUntilFinished() {
        SKRPullRefreshLayout layout = inflate();
        // A 390-pixel drag down goes past the header and starts exactly one refresh.
        pull(layout, 10, 400);
        assertEquals(List.of("refresh"), heard);
        TextView header = layout.findViewById(R.id.refresh_textview);
        assertEquals("正在刷新", header.getText().toString());
        // finishRefresh puts the header text back and hides the header's parent.
        layout.finishRefresh();
        assertEquals("下拉刷新", header.getText().toString());
        assertTrue(((View) header.getParent()).getVisibility() == View.GONE);
    }

    @Test
    public void tapDuringARefreshNeitherEndsItNorStartsAnother() {
        SKRPullRefreshLayout layout = inflate();
        pull(layout, 10, 400);
        // With fromY equal to toY nothing moves, so this is a tap. Neither the tap nor the next
        // full pull changes the single recorded refresh or its text.
        pull(layout, 10, 10);
        pull(layout, 10, 400);
        assertEquals(List.of("refresh"), heard);
        TextView header = layout.findViewById(R.id.refresh_textview);
        assertEquals("正在刷新", header.getText().toString());
    }

    @Test
    public void shortPullRefreshesNothingAndPullUpLoadsMore() {
        SKRPullRefreshLayout layout = inflate();
        // A 50-pixel drag down is too short and fires nothing.
        pull(layout, 10, 60);
        assertTrue(heard.isEmpty());
        // A 390-pixel drag up fires load-more once.
        pull(layout, 400, 10);
        assertEquals(List.of("more"), heard);
        TextView footer = layout.findViewById(R.id.loadmore_textview);
        assertEquals("正在加载", footer.getText().toString());
    }
}
