/*
 * Opens a polygon layer's area-field setting screen for PG on a freshly opened map, picks the
 * first field, the second unit and the scheme at list position 1, then confirms. It compares the
 * strings broadcast on the local 面积 action with the expected order. The shared mapAndSent helper
 * resets settings, installs the map and returns a list that a local receiver keeps filling.
 */
package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.map.layer.FeatureLayerDrawTest;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;

import com.calvira.dradavo.Screens;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The area fill of a polygon layer: the field, unit and calculation scheme picked are sent in that order. */
@RunWith(RobolectricTestRunner.class)
public class AreaOrLengthFieldSettingActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The project's map as the home's on fresh settings, and the list of what the layer setting screens broadcast under the action, as read from each. */
    static List<String> mapAndSent(String zdb, String action, Function<Intent, List<String>> read) throws Exception {
        // Settings are reset before the project's map is opened and made the application's map
        // control.
        Screens.freshSettings();
        MapzoneApplication.getInstance().setMapControl(FeatureLayerDrawTest.openMap(zdb));
        // The returned list is live: entries arrive only when a broadcast is delivered, so callers
        // must idle the main looper before reading it.
        List<String> sent = new ArrayList<>();
        LocalBroadcastManager.getInstance(MapzoneApplication.getInstance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.addAll(read.apply(intent));
            }
        }, new IntentFilter(action));
        return sent;
    }

    @Test
    public void sendsTheAreaFieldUnitAndScheme() throws Exception {
        // Both the action and the string-list extra that is read are named 面积.
        List<String> sent = mapAndSent(folder.newFolder("p").getAbsolutePath() + "/data.zdb", "面积", intent -> intent.getStringArrayListExtra("面积"));

        Intent start = new Intent().putExtra(AreaOrLengthFieldSettingActivity.SETTING_CODE_KEY, 0)
                .putExtra(AreaOrLengthFieldSettingActivity.SETTING_LAYER_KEY, "PG");
        start.setClassName("cn.dradavo.mapzone", AreaOrLengthFieldSettingActivity.class.getName());
        AreaOrLengthFieldSettingActivity activity = Robolectric.buildActivity(AreaOrLengthFieldSettingActivity.class, start).setup().get();
        ListView fields = activity.findViewById(R.id.arealen_lv);
        fields.performItemClick(null, 0, 0);
        activity.findViewById(R.id.arealen_unit2).performClick();
        activity.findViewById(R.id.count_case).performClick();
        // Idling lets the scheme dialog show so it can be fetched as the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog schemes = ShadowDialog.getLatestDialog();
        ((ListView) schemes.findViewById(R.id.count_case_list)).performItemClick(null, 1, 1);
        // Confirms the scheme at list position 1, chosen on the line before.
        schemes.findViewById(R.id.dialog_sure).performClick();
        activity.findMenuView("确定").performClick();
        // Delivers the broadcast queued by 确定 to the receiver.
        shadowOf(Looper.getMainLooper()).idle();

        // Expects the field name NAME, the unit 亩, then two values from the picked scheme, in
        // exactly this order.
        assertEquals(List.of("NAME", "亩", "2", "3"), sent);
    }
}
