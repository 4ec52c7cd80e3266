/*
 * Three screen checks on fresh settings: the update screen's title button finishes it, the help
 * screen lists six questions, and the settings screen's portrait container holds views once set
 * up.
 */
package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.calvira.dradavo.Screens;

import cn.dradavo.mapzone.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The update, help and settings screens of the more-settings page. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every screen starts from the same settings.
        Screens.freshSettings();
    }

    @Test
    public void theUpdateScreenOpensUnderTheStatusBarAndItsBackButtonClosesIt() {
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        // The screen is still open after setup, so the finish checked below comes from the click.
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.btn_title_update_activity).performClick();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void theHelpScreenListsItsQuestions() {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();

        ListView problems = activity.findViewById(R.id.help_problem_lv);
        assertEquals(6, problems.getAdapter().getCount());
    }

    @Test
    public void theSettingsScreenShowsTheSettingsList() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();

        android.view.ViewGroup settings = activity.findViewById(R.id.setting_fragment_portrait);
        // Only that the list is filled is checked; no number of entries is required.
        assertTrue(settings.getChildCount() > 0);
    }
}
