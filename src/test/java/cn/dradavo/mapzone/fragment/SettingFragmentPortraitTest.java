/*
 * Attaches SettingFragmentPortrait to a plain Activity through the framework fragment manager,
 * finds the startlocationbynetwork checkbox, and checks that ticking it changes what AppSettings
 * returns for the same key.
 */
package cn.dradavo.mapzone.fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.widget.FrameLayout;

import com.calvira.dradavo.Screens;
import com.calvira.dradavo.common.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Settings screen: a switch turned there is what the program reads through AppSettings. */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentPortraitTest {

    @Test
    public void aSwitchedPreferenceIsReadThroughAppSettings() throws Exception {
        AppSettings settings = Screens.freshSettings();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(android.view.View.generateViewId());
        activity.setContentView(container);
        SettingFragmentPortrait fragment = new SettingFragmentPortrait();
        activity.getFragmentManager().beginTransaction().add(container.getId(), fragment).commit();
        // Pending transactions run at once, so the fragment's preferences exist before
        // findPreference is called.
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();

        CheckBoxPreference network = (CheckBoxPreference) fragment.findPreference("startlocationbynetwork");
        // Fresh settings start with the flag off, so the true read afterwards comes from the
        // checkbox.
        assertFalse(settings.getBoolean("startlocationbynetwork"));
        network.setChecked(true);
        assertTrue(settings.getBoolean("startlocationbynetwork"));
    }
}
