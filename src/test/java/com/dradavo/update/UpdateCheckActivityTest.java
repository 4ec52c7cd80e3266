/*
 * Publishes version 2.0 to the stub update server for organisation code 01. It then opens the
 * update-check screen once per user organisation code and reads the first child of the content
 * view once that child stops showing a loading text. An organisation whose code begins with the
 * released one is offered the new version; the other is told it is current.
 */
package com.dradavo.update;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvira.dradavo.Screens;
import com.dradavo.update.grauscaleupdate.GrayscaleUpdateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

/** The update check shows a version released to the user's organisation, and none to others. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckActivityTest {
    /**
     * The user info JSON is set before the activity is built, so the check it starts uses this
     * organisation code.
     */
    private static String check(String orgCode) throws Exception {
        GrayscaleUpdateManager.getInstance().setUserInfo("{\"user_id\":\"u1\",\"org_bh\":\"" + orgCode + "\"}");
        UpdateCheckActivity activity = Robolectric.buildActivity(UpdateCheckActivity.class).setup().get();
        TextView text = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Polls up to 200 times at 50 ms, about 10 s in all, and runs the main looper on each pass
        // so posted results reach the text. A text still starting with 正在 means the check is in
        // progress.
        for (int i = 0; i < 200 && text.getText().toString().startsWith("正在"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return text.getText().toString();
    }

    @Test
    public void showsTheVersionReleasedToTheUsersOrganisation() throws Exception {
        StubServer server = StubServer.start();
        Screens.freshSettings().setString(GrayscaleUpdateManager.KEY_UPDATE_URL, server.url());
        server.update.publish(RuntimeEnvironment.getApplication().getPackageName(), 2, "2.0", "新功能", new byte[]{1}, "01");
        // 0103 begins with the published 01 and is offered 2.0; 02 does not, so it sees the
        // current 1.0.
        assertEquals("发现新版本 2.0\n新功能", check("0103"));
        assertEquals("已是最新版本\n当前版本 1.0", check("02"));
    }
}
