/*
 * Checks that the GNSS icon shows one of four distinct images chosen by the satellite status it is
 * given, and that a strength set on its own leaves the shown image as it is.
 */
package cn.dradavo.mapzone.gpsstatus;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;

import com.calvira.dradavo.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The GNSS signal icon: the satellites' signal value picks one of four levels by the thresholds 4 and 7. */
@RunWith(RobolectricTestRunner.class)
public class GpsStatusImageViewTest {

    /**
     * Identifies which level image is shown by the colour of pixel (1, 1); the view's drawable
     * must be a BitmapDrawable.
     */
    private static int shownColor(GpsStatusImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(1, 1);
    }

    @Test
    public void signalValueSelectsTheLevelIcon() throws Exception {
        Screens.freshSettings();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GpsStatusImageView view = new GpsStatusImageView(activity, null);
        int level0 = shownColor(view);

        view.onSatelliteStatus(9, 8);
        int level3 = shownColor(view);
        view.onSatelliteStatus(5, 5);
        int level2 = shownColor(view);
        view.onSatelliteStatus(3, 4);
        int level1 = shownColor(view);
        assertEquals(4, java.util.Set.of(level0, level1, level2, level3).size());

        view.onSatelliteStatus(0, 0);
        assertEquals(level0, shownColor(view));
        // After the status (0, 0) the level-0 image stays shown through setSignalStrength(7), so
        // in this test only onSatelliteStatus changes the image.
        view.setSignalStrength(7);
        assertEquals(level0, shownColor(view));
    }
}
