package cn.dradavo.mapzone.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvira.dradavo.Screens;
import com.calvira.dradavo.common.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.ServerSetup;
import cn.dradavo.mapzone.adapter.LoginStateAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.project.DataSyncManager;
import cn.dradavo.mapzone.project.ServerConfig;
import cn.dradavo.mapzoneloginmodule.LoginSet;
import cn.dradavo.mapzoneloginmodule.LoginUserState;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The platform's tile login, shown from the settings' login states, and its logout. */
@RunWith(RobolectricTestRunner.class)
public class TileLoginInfoActivityTest {

    @Test
    public void tileLoginIsShownAndLoggedOut() throws Exception {
        StubServer server = ServerSetup.start();
        Screens.freshSettings();
        server.mapzone.addUser("tiler", "pw", "u-51", "Tile User", "330000", "13900000051");
        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        MapzoneApplication.getInstance().setMapControl(new MapControl(RuntimeEnvironment.getApplication()));
        // as the basemap panel's login dialog does
        LoginSet.tileLogin.init(ServerConfig.getTileLoginServer(), "1001", 1001, 1001, DataSyncManager.getMapzoneId(settings));
        assertTrue(LoginSet.tileLogin.getPublicKeyNotOpenThread("tiler", "pw", (code, message) -> { }));

        LoginStateAdapter states = new LoginStateAdapter(settings,
                Collections.singletonList(new LoginUserState("platform", LoginSet.tileLogin.isLogin())));
        RecyclerView.ViewHolder holder = states.onCreateViewHolder(new FrameLayout(settings), 0);
        ((RecyclerView.Adapter) states).onBindViewHolder(holder, 0);
        holder.itemView.performClick();
        Intent opened = Shadows.shadowOf(settings).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(TileLoginInfoActivity.class, opened).setup().get();
        assertEquals("u-51", ((TextView) screen.findViewById(R.id.logininfo_userid)).getText().toString());
        assertEquals("tiler", ((TextView) screen.findViewById(R.id.logininfo_loginname)).getText().toString());

        screen.findViewById(R.id.btn_exit_user).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
        assertFalse(LoginSet.tileLogin.isLogin());
        assertEquals("", AppSettings.getInstance().getPreference(LoginSet.tileLogin.LOGININFO_ENCRYPT_JSON, "x"));
        assertTrue(screen.isFinishing());
    }
}
