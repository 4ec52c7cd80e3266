/*
 * Checks that ToastUtils.showToast shows a toast whose custom layout, found through com.calvira.R,
 * displays the given text.
 */
package cn.dradavo.mapzone;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.TextView;
import android.widget.Toast;

import com.calvira.dradavo.common.ToastUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The build's own check: a first-commit class finds its layout through the aapt-generated R. */
@RunWith(RobolectricTestRunner.class)
public class BuildTest {
    @Test
    public void toastInflatesItsLayoutThroughR() {
        Application app = RuntimeEnvironment.getApplication();
        ToastUtils.showToast(app, "saved");
        Toast toast = ShadowToast.getLatestToast();
        // The content view is looked up by its id in com.calvira.R, so a wrong or missing
        // generated id fails here.
        TextView content = toast.getView().findViewById(com.calvira.R.id.view_toast_content);
        assertEquals("saved", content.getText().toString());
    }
}
