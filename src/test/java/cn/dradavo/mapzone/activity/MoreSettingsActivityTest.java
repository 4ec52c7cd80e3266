package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.calvira.dradavo.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** The "my" screen: without a login it asks the user to log in and lists the platform's login state. */
@RunWith(RobolectricTestRunner.class)
public class MoreSettingsActivityTest {
    @Test
    public void showsTheLoginStates() throws Exception {
        Screens.freshSettings();
        LoginSet.userLogin.setLoginInfo(null);
        LoginSet.tileLogin.setLoginInfo(null);
        LoginSet.otherUserStates.clear();
        LoginSet.isTileLoginInvalid = false;
        MoreSettingsActivity activity = Robolectric.buildActivity(MoreSettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("未登录", ((TextView) activity.findViewById(R.id.user_type)).getText().toString());
        RecyclerView logins = activity.findViewById(R.id.logininfo_recycler);
        assertEquals(1, logins.getAdapter().getItemCount());
        TextView state = logins.getChildAt(0).findViewById(R.id.tv_login_state);
        assertEquals("未登录", state.getText().toString());

        activity.findViewById(R.id.ll_ib_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
