/*
 * Drives the slope-reading screen in landscape and checks that it returns a touched angle. The
 * test dismisses the first-start help dialog, touches the ruler view once and presses confirm. The
 * screen then finishes with RESULT_OK and carries the angle as an int extra.
 */
package com.calvira.dradavo.treeheight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.calvira.R;
import com.calvira.dradavo.Screens;
import com.calvira.dradavo.activity.UtilApplcation;
import com.calvira.dradavo.treeheight.activity.SGAngleActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = UtilApplcation.class, qualifiers = "land")
public class SlopeScreenTest {

    @Before
    public void setUp() throws Exception {
        // Settings are reset before each test, which is why the screen behaves as on a first start
        // and shows its help dialog.
        Screens.freshSettings();
        Screens.addBackCamera();
    }

    @Test
    public void slopeReadOnTheRulerIsReturned() {
        SGAngleActivity screen = Robolectric.buildActivity(SGAngleActivity.class, new Intent()).setup().visible().get();
        // the help shows on the first start
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        View ruler = screen.findViewById(R.id.ac_angle_view);
        // The view is laid out at 800 by 400, so the centre of its bottom edge is (400, 400). The
        // touch at (600, 200) is therefore 200 px right and 200 px up, and atan(200/200) gives 45.
        ruler.layout(0, 0, 800, 400);
        // from the centre of the bottom edge, 200 px across and 200 px up: 45 degrees
        long now = SystemClock.uptimeMillis();
        ruler.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 600, 200, 0));
        screen.findViewById(R.id.ac_angle_sure).performClick();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
        // The default of -1 makes a missing extra fail the check instead of matching.
        assertEquals(45, Shadows.shadowOf(screen).getResultIntent().getIntExtra("EXRAL_TREE_ANGLE", -1));
    }
}
