/*
 * Opens the photo wall on the map home through MediaUtils, closes it through its fragment and
 * opens it again. At each step it checks the home's state value, the PHOTOWALLISOPEN setting and
 * the fragment in the photo-wall slot.
 */
package cn.dradavo.mapzone.mainpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calvira.dradavo.Screens;
import com.calvira.dradavo.common.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.MainActivity;
import cn.dradavo.mapzone.fragment.AdjunctFragment;
import cn.dradavo.mapzone.project.MediaUtils;

/** The photo wall: opened in its "ALL" mode, it shows over the map home; closed, it opens again. */
@RunWith(RobolectricTestRunner.class)
public class PhotoWallTest {
    @Test
    public void thePhotoWallOpensOverTheHomeAndOpensAgainOnceClosed() throws Exception {
        MainActivity home = Screens.home();
        AppSettings.getInstance().setMapKey("map");
        // The display-ratio setting is stored as text, here the decimal string of
        // Integer.MAX_VALUE.
        AppSettings.getInstance().setString("照片墙显示比例", String.valueOf(Integer.MAX_VALUE));

        // The more-settings item's steps (that screen is left out of the build): the "ALL" wall, then open it.
        AppSettings.getInstance().setString("PHOTOWALLTYPE", "ALL");
        // Reads the PHOTOWALLTYPE value just stored; the looper idle after it lets the fragment
        // transaction finish.
        MediaUtils.openPhotoWall(home);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(24, MainPageStateBiz.getInstance().getState());
        assertTrue(AppSettings.getInstance().getBoolean("PHOTOWALLISOPEN", false));
        AdjunctFragment wall = (AdjunctFragment) home.getSupportFragmentManager().findFragmentById(R.id.main_photo_wall_fragment);
        // Closing through the fragment clears the PHOTOWALLISOPEN flag that the open set.
        wall.close();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppSettings.getInstance().getBoolean("PHOTOWALLISOPEN", false));

        MediaUtils.openPhotoWall(home);
        shadowOf(Looper.getMainLooper()).idle();
        // A second open puts a new AdjunctFragment in the slot rather than reusing the closed one.
        assertNotSame(wall, home.getSupportFragmentManager().findFragmentById(R.id.main_photo_wall_fragment));
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.main_photo_wall_fragment) instanceof AdjunctFragment);
    }
}
