/*
 * Drives the base-map switch on the home's shortcut panel through the platform's tile login. The
 * first tap turns the layer off, and the saved project's first tile node records this. The next
 * tap asks for the tile login, using a user registered on the stub server. After logging in, the
 * layer stays off until it is tapped once more. A login-states row, built by hand, opens the login
 * info screen, which shows the user's id and login name. Logging out there, after confirming, ends
 * the login, hides the layer, empties the stored login info and finishes the screen.
 */
package cn.dradavo.mapzone.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvira.dradavo.common.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Collections;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.ServerSetup;
import cn.dradavo.mapzone.adapter.LoginStateAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzoneloginmodule.LoginSet;
import cn.dradavo.mapzoneloginmodule.LoginUserState;
import app.map.layer.MapLayer;
import gis.sdk.core.base.engine.data.project.ProjectLoader;
import map.tile.layers.TileLayerManager;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The platform's tile login that the base map asks for on the home's shortcut panel, shown from the settings' login states, and its logout. */
@RunWith(RobolectricTestRunner.class)
public class TileLoginInfoActivityTest {

    /** The base map's switch on the home's shortcut panel. */
    static View baseMapItem() {
        // The panel is looked up again on each call from the latest popup window.
        View panel = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        RecyclerView list = panel.findViewById(R.id.kuaijietuceg_gv_net);
        // findViewById returns the first match in the list, which must be the NAME_YAMI_SAT entry
        // before its switch is returned.
        assertEquals(TileLayerManager.NAME_YAMI_SAT, ((TextView) list.findViewById(R.id.shortcut_basemap_item_name)).getText().toString());
        return list.findViewById(R.id.shortcut_basemap_item);
    }

    @Test
    public void theBaseMapSwitchesOnBehindTheTileLoginThatTheLoginStatesShowAndLogOut() throws Exception {
        // The stub user has login "tiler", password "pw" and id "u-51"; the info screen later
        // shows the id and the login name.
        StubServer server = ServerSetup.start();
        server.mapzone.addUser("tiler", "pw", "u-51", "Tile User", "330000", "13900000051");
        Activity settings = MapHomeTest.startHome(() -> { }).get();
        // This layer, keyed KEY_YAMI, is checked after each tap on the switch.
        MapLayer base = MapzoneApplication.getInstance().getMapControl().getTileLayerManager().findLayer(TileLayerManager.KEY_YAMI);
        settings.findViewById(R.id.kuaijietuceng).performClick();
        MapHomeTest.idle();
        baseMapItem().performClick();
        assertFalse(base.isVisible());
        String doc = new File(AppSettings.getInstance().getDataDir(), "home/map.mzmap").getPath();
        // Reparsing map.mzmap shows the off state was written to the project file, not only to the
        // live layer.
        assertFalse(new ProjectLoader().parse(doc, null).getTileNodes().get(0).isVisible());
        // switching it on asks for the tile login first
        baseMapItem().performClick();
        // Tapping while logged out opens the login dialog instead of showing the layer.
        Dialog login = ShadowDialog.getLatestDialog();
        ((TextView) login.findViewById(R.id.email)).setText("tiler");
        ((TextView) login.findViewById(R.id.password)).setText("pw");
        login.findViewById(R.id.email_sign_in_button).performClick();
        MapHomeTest.idle();
        assertTrue(LoginSet.tileLogin.isLogin());
        // The login alone does not turn the layer on; the next tap does.
        assertFalse(base.isVisible());
        baseMapItem().performClick();
        assertTrue(base.isVisible());

        // The adapter gets one "platform" row that carries the current tile login state.
        LoginStateAdapter states = new LoginStateAdapter(settings,
                Collections.singletonList(new LoginUserState("platform", LoginSet.tileLogin.isLogin())));
        // The FrameLayout only serves as the parent for inflating the row with view type 0.
        RecyclerView.ViewHolder holder = states.onCreateViewHolder(new FrameLayout(settings), 0);
        ((RecyclerView.Adapter) states).onBindViewHolder(holder, 0);
        holder.itemView.performClick();
        // The intent that the row's click started is used to build the info screen, so that screen
        // gets the same extras.
        Intent opened = Shadows.shadowOf(settings).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(TileLoginInfoActivity.class, opened).setup().get();
        assertEquals("u-51", ((TextView) screen.findViewById(R.id.logininfo_userid)).getText().toString());
        assertEquals("tiler", ((TextView) screen.findViewById(R.id.logininfo_loginname)).getText().toString());

        screen.findViewById(R.id.btn_exit_user).performClick();
        // The logout asks for confirmation first; dialog_sure confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
        assertFalse(LoginSet.tileLogin.isLogin());
        assertFalse(base.isVisible());
        // The default "x" would come back if the key were missing, so the stored login info must
        // exist and be empty.
        assertEquals("", AppSettings.getInstance().getPreference(LoginSet.tileLogin.LOGININFO_ENCRYPT_JSON, "x"));
        assertTrue(screen.isFinishing());
    }
}
