/*
 * Drives the invert settings screen under Robolectric. Each test opens InvertSettingActivity and
 * finds the style preference in its fragment. It opens the preference's dialog and confirms it,
 * then checks both the preference's summary and the int stored under "invert_set_style_i" in the
 * "MAPZONE_3_SETTING" preferences. Screens.freshSettings runs first in each test, so a style
 * stored by one test does not carry into the next.
 */
package cn.dradavo.mapzone.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.widget.GridView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.InvertSettingActivity;

import com.calvira.dradavo.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Invert settings: a hatch style picked in the style dialog is stored as its index and shown by name. */
@RunWith(RobolectricTestRunner.class)
public class InvertStylePreferenceTest {

    @Test
    public void aPickedStyleIsStoredAndShown() throws Exception {
        Screens.freshSettings();
        InvertSettingActivity activity = Robolectric.buildActivity(InvertSettingActivity.class).setup().get();
        // Idling the main looper lets the fragment attach and bind its preferences before
        // findFragmentById and findPreference run; without it the lookups can come back empty.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.fragment_view_invert_setting);
        InvertStylePreference style = (InvertStylePreference) ((PreferenceFragment) fragment).findPreference("invert_set_style_i");
        // With fresh settings the summary shows the default style's name.
        assertEquals("横线", style.getSummary().toString());

        // onClick is called by reflection, with no view tap; the style dialog it opens is then
        // read back as the latest dialog.
        ReflectionHelpers.callInstanceMethod(style, "onClick");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        GridView grid = dialog.findViewById(R.id.gv_invert_style);
        // The grid offers six styles, indexes 0 to 5.
        assertEquals(6, grid.getAdapter().getCount());
        // Position 4 and id 4 are picked; the pick only takes effect once the positive button
        // confirms it.
        grid.performItemClick(grid.getAdapter().getView(4, null, grid), 4, 4);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("反斜线", style.getSummary().toString());
        // The stored value is the index, not the name; the -1 default would show that nothing was
        // stored.
        assertEquals(4, activity.getSharedPreferences("MAPZONE_3_SETTING", 0).getInt("invert_set_style_i", -1));
    }

    @Test
    public void confirmingTheDialogWithoutAPickKeepsTheStoredStyle() throws Exception {
        Screens.freshSettings();
        // Index 2 is stored with commit, which writes at once, before the activity reads it on
        // setup.
        RuntimeEnvironment.getApplication().getSharedPreferences("MAPZONE_3_SETTING", 0).edit().putInt("invert_set_style_i", 2).commit();
        InvertSettingActivity activity = Robolectric.buildActivity(InvertSettingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.fragment_view_invert_setting);
        InvertStylePreference style = (InvertStylePreference) ((PreferenceFragment) fragment).findPreference("invert_set_style_i");
        assertEquals("网格", style.getSummary().toString());

        // The dialog is confirmed with no grid click, so the already stored index 2 must survive
        // rather than be replaced by a default or a stale pick.
        ReflectionHelpers.callInstanceMethod(style, "onClick");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("网格", style.getSummary().toString());
        assertEquals(2, activity.getSharedPreferences("MAPZONE_3_SETTING", 0).getInt("invert_set_style_i", -1));
    }
}
