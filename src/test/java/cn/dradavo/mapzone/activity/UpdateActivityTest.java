/*
 * Builds the update screen in Robolectric on freshly reset settings, checks its title text and
 * that the status-bar placeholder is visible, then clicks the title-bar button and expects the
 * activity to be finishing.
 */
package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import cn.dradavo.mapzone.R;

import com.calvira.dradavo.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The update screen shows its title under the status bar placeholders, and its back button closes it. */
@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
    @Test
    public void opensAndBackCloses() throws Exception {
        // Settings are reset before the activity is built, because setup() runs the activity's
        // creation, which may read them.
        Screens.freshSettings();
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        assertEquals("版本更新", ((TextView) activity.findViewById(R.id.tv_title_base_activity)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_state_bar_height).getVisibility());
        activity.findViewById(R.id.btn_title_update_activity).performClick();
        // isFinishing turns true once finish() has been called, even though Robolectric does not
        // destroy the activity here, so the flag is what shows the close.
        assertTrue(activity.isFinishing());
    }
}
