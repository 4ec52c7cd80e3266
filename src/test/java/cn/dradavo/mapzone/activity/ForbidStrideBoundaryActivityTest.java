/*
 * Opens a map through AreaOrLengthFieldSettingActivityTest.mapAndSent under the key
 * FORBIDSTRIDEBOUNDARY, passing a function that reads the INTENTLAYERADVANCESEVALUE extra of a
 * sent intent; the list it returns gathers what the screen sends. The boundary screen is then
 * started for line layer LN with an empty value. The test ticks the single offered row, confirms
 * through the 确定 menu entry, and checks that PG was sent and that the screen is closing.
 */
package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckedTextView;
import android.widget.ListView;

import cn.dradavo.mapzone.R;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The boundary layer of a line layer: only the other polygon layers are offered, and the one ticked is sent. */
@RunWith(RobolectricTestRunner.class)
public class ForbidStrideBoundaryActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void offersThePolygonLayersAndSendsTheTickedOne() throws Exception {
        List<String> sent = AreaOrLengthFieldSettingActivityTest.mapAndSent(folder.newFolder("p").getAbsolutePath() + "/data.zdb", "FORBIDSTRIDEBOUNDARY",
                intent -> List.of(intent.getStringExtra("INTENTLAYERADVANCESEVALUE")));

        Intent start = new Intent().putExtra("FeatureLayerName", "LN").putExtra("INTENTLAYERADVANCESEVALUE", "");
        // The component is named by the app package and class name, so the intent starts this
        // activity explicitly.
        start.setClassName("cn.dradavo.mapzone", ForbidStrideBoundaryActivity.class.getName());
        ForbidStrideBoundaryActivity activity = Robolectric.buildActivity(ForbidStrideBoundaryActivity.class, start).setup().get();
        ListView list = activity.findViewById(R.id.lv_forbid_stride_boundary);
        // One row: of the map's layers only PG is offered for LN.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        // The row's view is built again from the adapter, so the tick must be held in the
        // adapter's state and not only in a view.
        assertTrue(((CheckedTextView) list.getAdapter().getView(0, null, list)).isChecked());

        activity.findMenuView("确定").performClick();
        // Idling lets anything the confirm posted run before the sent list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("PG"), sent);
        assertTrue(activity.isFinishing());
    }
}
