/*
 * Walks from the home menu's 更多 entry to the about screen, checks its version and 版权所有 line, then
 * taps the icon seven times twice. The first run must leave SWITCHMODEL at test in the upgrade
 * preferences and mark the app name; the second must leave it at official.
 */
package cn.dradavo.mapzone.activity;

import android.content.Context;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import cn.dradavo.mapzone.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The about screen of the home's "更多": the version and 版权所有 in words; seven quick taps on the icon switch test and official mode. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @After
    public void tearDown() {
        // Runs the teardown that ProjectScreensTest uses after each of its own tests.
        new ProjectScreensTest().tearDown();
    }

    /**
     * Seven clicks in a row on the icon view, with no looper idling between them.
     */
    private static void tapSevenTimes(AboutActivity about) {
        for (int i = 0; i < 7; i++) {
            about.findViewById(R.id.about_iclucher).performClick();
        }
    }

    @Test
    public void sevenTapsOnTheIconSwitchToTestModeAndSevenMoreBack() throws Exception {
        MoreSettingsActivity more = ProjectPropertyActivityTest.openFromHomeMenu(Home.open(), "更多", MoreSettingsActivity.class);
        more.findViewById(R.id.about).performClick();
        // Robolectric only records the intent the more screen started, so the about screen is
        // built from that recorded intent.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, Shadows.shadowOf(more).getNextStartedActivity()).setup().get();
        String shown = ((TextView) about.findViewById(R.id.mapzone_version_and_copright_tv)).getText().toString();
        // The text must begin with 平台版本：, the application's version name and a space, must contain
        // 版权所有 and must hold no underscore; the text itself is the failure message.
        assertTrue(shown, shown.startsWith("平台版本：" + about.getMapzoneApplication().getVersionName() + " ") && shown.contains("版权所有") && !shown.contains("_"));
        // These are the same private upgrade preferences the test later reads SWITCHMODEL from.
        android.content.SharedPreferences prefs = about.getSharedPreferences("upgrade", Context.MODE_PRIVATE);

        tapSevenTimes(about);
        assertEquals("test", prefs.getString("SWITCHMODEL", ""));
        assertTrue(((TextView) about.findViewById(R.id.appname)).getText().toString().endsWith(about.getString(R.string.test)));

        // The next seven taps, on the same screen, switch the preference back to official.
        tapSevenTimes(about);
        assertEquals("official", prefs.getString("SWITCHMODEL", ""));
    }
}
