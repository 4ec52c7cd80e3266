/*
 * Opens the help screen on fresh settings and checks that its question list holds six entries.
 */
package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import cn.dradavo.mapzone.R;

import com.calvira.dradavo.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The help screen opens with its list of questions. */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void helpScreenListsItsQuestions() throws Exception {
        Screens.freshSettings();
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // Six is the fixed number of questions the list must show.
        assertEquals(6, ((ListView) activity.findViewById(R.id.help_problem_lv)).getAdapter().getCount());
    }
}
