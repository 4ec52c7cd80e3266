/*
 * Opens the "more" screen from the home's menu after clearing the login state in LoginSet, then
 * checks the user label, the single login-state row, the 登录 key and the back button. LoginSet's
 * fields are static, so values left by earlier tests in the same process would otherwise show on
 * the screen; they are cleared before the screen is built.
 */
package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** The "my" screen (the home menu's 更多): without a login it asks the user to log in (its 登录 key opens the sign-in) and lists the platform's login state. */
@RunWith(RobolectricTestRunner.class)
public class MoreSettingsActivityTest {
    @Test
    public void showsTheLoginStates() throws Exception {
        MainActivity home = Home.open();
        LoginSet.userLogin.setLoginInfo(null);
        LoginSet.tileLogin.setLoginInfo(null);
        LoginSet.otherUserStates.clear();
        LoginSet.isTileLoginInvalid = false;
        MoreSettingsActivity activity = ProjectPropertyActivityTest.openFromHomeMenu(home, "更多", MoreSettingsActivity.class);
        assertEquals("未登录", ((TextView) activity.findViewById(R.id.user_type)).getText().toString());
        RecyclerView logins = activity.findViewById(R.id.logininfo_recycler);
        // With every login cleared, the adapter holds exactly one row, and its state text reads
        // 未登录 like the user label.
        assertEquals(1, logins.getAdapter().getItemCount());
        TextView state = logins.getChildAt(0).findViewById(R.id.tv_login_state);
        assertEquals("未登录", state.getText().toString());
        com.zallabex.zmnmodule.activity.XhLoginActivityTest.tap(activity.findViewById(R.id.user_info), "登录");
        // The 登录 key only starts the sign-in screen; the test reads the started intent from the
        // shadow instead of building that activity.
        assertEquals(ModuleLoginAcitvity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.ll_ib_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
