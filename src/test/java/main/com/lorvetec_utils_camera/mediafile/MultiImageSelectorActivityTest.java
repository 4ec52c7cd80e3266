/*
 * Checks that the image picker keeps the paths passed in as preselected and appends new picks
 * after them. With a limit of 3, one preselected path, two picks and one unpick, the commit button
 * returns RESULT_OK with the two remaining paths in order.
 */
package main.com.mapzone_utils_camera.mediafile;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.lorvetec_utils_camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MultiImageSelectorActivityTest {

    @Test
    public void picksAreAddedToThePreselectedOnesAndHandedBack() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MultiImageSelectorActivity.class);
        // The limit is 3; once a, b and c are all selected the count reaches it exactly, so no
        // pick is refused.
        intent.putExtra("media_select_max_num", 3);
        intent.putExtra("media_select_default_num", 1);
        intent.putExtra("media_select_default_list", new ArrayList<>(List.of("/sdcard/DCIM/a.jpg")));
        ActivityController<MultiImageSelectorActivity> controller =
                Robolectric.buildActivity(MultiImageSelectorActivity.class, intent).setup();
        MultiImageSelectorActivity activity = controller.get();

        activity.onImageSelected("/sdcard/DCIM/b.jpg");
        activity.onImageSelected("/sdcard/DCIM/c.jpg");
        // Unselecting c removes it again, leaving a and b.
        activity.onImageUnselected("/sdcard/DCIM/c.jpg");
        activity.findViewById(R.id.commit).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The preselected path comes first, then the picks in the order they were made.
        assertEquals(List.of("/sdcard/DCIM/a.jpg", "/sdcard/DCIM/b.jpg"),
                shadowOf(activity).getResultIntent().getStringArrayListExtra("media_select_default_list"));
    }
}
