/*
 * Drives the capture screen through one shot with Robolectric, with the device camera replaced by
 * SolidPictureCamera through the config's shadows. The test binds a LocationService instance for
 * the screen and opens it on record G1's attachment folder. It then taps the shutter and checks
 * the saved JPEG, its attachment row and the preview. Finally it confirms, so the screen finishes
 * with RESULT_OK.
 */
package main.com.mapzone_utils_camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lorvetec_utils_camera.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import main.java.com.mz_map_adjunct.AdjunctManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SolidPictureCamera.class)
public class CameraOldActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void shotIsSavedAndRegisteredThenConfirmedBackToTheCaller() throws Exception {
        File project = CameraActivityTest.cameraProject(folder);
        // the host binds the screen to the program's own location service
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), LocationService.class);
        // The service is built and created here so that its binder can be handed out when the
        // screen binds.
        LocationService service = Robolectric.buildService(LocationService.class, bind).create().get();
        // Registers the binder with the shadow application, so a bindService call with an equal
        // intent connects to this service instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(RuntimeEnvironment.getApplication(), LocationService.class), service.onBind(bind));
        File dir = new File(project, "附件/PT/G1");
        // setup() takes the screen through create, start and resume, so its camera and preview
        // size exist before the assertions.
        CameraOldActivity activity = Robolectric.buildActivity(CameraOldActivity.class, CameraActivityTest.shotOfG1(CameraOldActivity.class, dir)).setup().get();
        assertEquals("2048x1536", ((TextView) activity.findViewById(R.id.camera_pic_size)).getText().toString());

        activity.findViewById(R.id.take_picture).performClick();

        assertTrue(new File(dir, "tree.jpg").length() > 0);
        // The shot must also add exactly one attachment row under the record's GUID, not just
        // write a file.
        assertEquals(1, AdjunctManager.getInstance().query("MAIN_BODY_GUID = 'G1'").size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.take_picture_preview).getVisibility());
        Thread.sleep(200); // the screen drops a tap within 130 ms of the last one
        activity.findViewById(R.id.take_picture_confirm).performClick();
        // Confirming ends the screen and hands RESULT_OK back to whoever started it.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
