/*
 * Shows the scale level dialog on a bare activity, reads the label of one list entry, clicks it,
 * and checks that the listener receives that level's scale range and that the dialog closes.
 */
package cn.dradavo.mapzone.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ListView;

import cn.dradavo.mapzone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScaleLevelDialogTest {

    @Test
    public void choosingALevelHandsOnItsScaleRangeAndCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<ScaleLevelDialog.ScaleLevel> chosen = new ArrayList<>();
        ScaleLevelDialog dialog = new ScaleLevelDialog(activity);
        // The listener only collects what is chosen, so the assertions can inspect the handed-over
        // ScaleLevel.
        dialog.setListener(chosen::add);
        dialog.show();

        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = shown.findViewById(R.id.listview_dialog_content);
        assertEquals("村级[1:2.5万-1:25.0万]", list.getAdapter().getItem(2));
        // The click is made with a null view, using the position and id of the third entry.
        list.performItemClick(null, 2, 2);

        // The label's 1:2.5万 and 1:25.0万 are 25,000 and 250,000, since 万 is ten thousand. The
        // larger denominator is maxScale and the smaller is minScale.
        assertEquals(250000, chosen.get(0).maxScale);
        assertEquals(25000, chosen.get(0).minScale);
        assertFalse(shown.isShowing());
    }
}
