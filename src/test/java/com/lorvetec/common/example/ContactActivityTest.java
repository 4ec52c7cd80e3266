/*
 * Robolectric test of ContactActivity. It caches a "contacts" dictionary of five names in
 * MemoryDictCache and opens the screen. It checks that names are listed in pinyin order and that
 * touching a letter on the SideBar scrolls the list to that letter's first name.
 */
package com.lorvetec.common.example;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvira.dradavo.Screens;
import com.lorvetec.common.R;
import com.lorvetec.common.dict.DictData;
import com.lorvetec.common.dict.DictEntry;
import com.lorvetec.common.dict.MemoryDictCache;
import com.lorvetec.common.view.contacts.SideBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest {

    @Test
    public void contactsAreSortedByPinyinAndTheSideBarJumpsToALetter() throws Exception {
        Screens.freshSettings();
        DictData contacts = new DictData("contacts");
        String[] names = {"王海", "李四光", "马连良", "安怡孙", "林莽"};
        for (int i = 0; i < names.length; i++) {
            // Ids run from 1 to 5 in array order, which is unrelated to the sorted order checked
            // below.
            contacts.addEntry(new DictEntry(String.valueOf(i + 1), names[i]));
        }
        // This must come before the activity is built, since the assertions expect these names
        // right after setup.
        MemoryDictCache.getInstance().cacheDict(contacts);

        ContactActivity activity = Robolectric.buildActivity(ContactActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_recycler_view_test_activity);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        // In pinyin order An, Li, Lin, Ma, Wang, 安怡孙 comes first, 李四光 second and 王海 fifth.
        list.layout(0, 0, 480, 200);
        assertEquals("安怡孙", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("王海", ((TextView) list.getChildAt(4)).getText().toString());

        SideBar bar = (SideBar) activity.findViewById(R.id.side_bar_test_activity);
        bar.layout(0, 0, 40, 400);
        // letters A L M W, a quarter of the height each: y 150 is L
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 150, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 20, 150, 0));
        // The first L name, 李四光, sits at index 1, so the list's scroll offset should equal that
        // row's top.
        assertEquals(list.getChildAt(1).getTop(), list.getScrollY());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
