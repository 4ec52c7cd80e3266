/*
 * Checks that SortListActivity returns only the sort rows the user filled in. The screen is given
 * two fields and a request code, and one spinner is set. Its confirm action then sends a
 * "sort_list" broadcast carrying the same request code and the used fields, with the empty rows
 * left out.
 */
package com.draderio.mapzone.sort;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SortListActivityTest {

    @Test
    public void chosenSortFieldsAreSentBackWithoutTheEmptyOnes() throws Exception {
        com.calvira.dradavo.Screens.freshSettings();
        // An ArrayList is used because the extra must be Serializable and is read back the same
        // way.
        ArrayList<SortField> all = new ArrayList<>(List.of(new SortField("名称", "NAME"), new SortField("面积", "AREA")));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SortListActivity.class)
                .putExtra("requestCode", 7).putExtra("allFields", all);
        SortListActivity activity = Robolectric.buildActivity(SortListActivity.class, intent).setup().get();
        ListView list = (ListView) ((android.view.ViewGroup) activity.findViewById(com.draderio.R.id.frame_sort_list)).getChildAt(0);
        // The two given fields produce four list rows.
        assertEquals(4, list.getAdapter().getCount());

        Spinner second = (Spinner) list.getAdapter().getView(1, null, list);
        // Selecting item 2 of the second row's spinner chooses AREA, and the idle lets the
        // selection listener run before confirming.
        second.setSelection(2);
        ShadowLooper.idleMainLooper();
        // doClick ignores its view argument here and sends the result as a broadcast rather than
        // an activity result.
        activity.doClick(null);

        Intent result = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("sort_list", result.getAction());
        assertEquals(7, result.getIntExtra("requestCode", -1));
        @SuppressWarnings("unchecked")
        List<SortField> used = (List<SortField>) result.getSerializableExtra("usedFields");
        // The other rows stay unchosen and are dropped, so only AREA remains.
        assertEquals(1, used.size());
        assertEquals("AREA", used.get(0).getFieldName());
    }
}
