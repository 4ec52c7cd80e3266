/*
 * Opens the program through Home.open, builds the preset values screen and taps 添加. It types 调查员
 * into the dialog's text field and presses the positive button. The value must then be among the
 * spatial reference's variables and, read as UTF-8, inside environment_variables.json in the
 * config folder.
 */
package cn.dradavo.mapzone.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.calvira.dradavo.common.AppSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertTrue;

/** The preset values screen (opened by the auto-fill's preset page): a value added is kept in the config folder. */
@RunWith(RobolectricTestRunner.class)
public class EnvironmentActivityTest {

    @After
    public void tearDown() {
        // Cleanup is handed to ProjectScreensTest's tearDown, called on a new instance.
        new ProjectScreensTest().tearDown();
    }

    @Test
    public void anAddedPresetValueIsSavedToTheConfigFolder() throws Exception {
        Home.open();
        EnvironmentActivity screen = Robolectric.buildActivity(EnvironmentActivity.class).setup().get();
        ProjectScreensTest.clickText(screen, "添加");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The text field is found by its type under the dialog's decor view.
        Home.find(dialog.getWindow().getDecorView(), EditText.class).setText("调查员");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(AppSettings.getInstance().getSpatialReference().containsVariable("调查员"));
        File saved = new File(AppSettings.getInstance().getConfigDir(), "environment_variables.json");
        assertTrue(new String(Files.readAllBytes(saved.toPath()), "UTF-8").contains("调查员"));
    }
}
