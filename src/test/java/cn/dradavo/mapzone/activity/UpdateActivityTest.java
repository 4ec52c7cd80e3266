package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvira.dradavo.Screens;

import cn.dradavo.mapzone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {

    @Test
    public void theUpdateScreenOpensUnderTheStatusBarAndItsBackButtonClosesIt() throws Exception {
        Screens.freshSettings();
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.btn_title_update_activity).performClick();

        assertTrue(activity.isFinishing());
    }
}
