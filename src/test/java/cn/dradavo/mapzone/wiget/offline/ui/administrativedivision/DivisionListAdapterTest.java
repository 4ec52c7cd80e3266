/*
 * Builds a four-level division chain and drives DivisionListAdapter through it. Rows list only
 * open nodes from level 2 down. Clicking a row toggles its children, and a row's choose button
 * hands the division to the click listener as the clicked view's tag.
 */
package cn.dradavo.mapzone.wiget.offline.ui.administrativedivision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** Offline imagery by division: the division tree opens level by level and hands the chosen division on. */
@RunWith(RobolectricTestRunner.class)
public class DivisionListAdapterTest {

    @Test
    public void rowClickOpensChildrenAndChooseHandsOnTheDivision() {
        Context context = RuntimeEnvironment.getApplication();
        // Each node takes its parent, its level and its name, and joins its parent's children.
        DivisionNode country = new DivisionNode(null, 1, "country");
        DivisionNode province = new DivisionNode(country, 2, "province");
        DivisionNode city = new DivisionNode(province, 3, "city");
        // The county stays hidden throughout because the city is never opened.
        new DivisionNode(city, 4, "county");
        // The country is opened so its child shows, though the country itself, at level 1, is not
        // listed.
        country.setExpanded(true);
        ArrayList<TreeNode> roots = new ArrayList<>();
        roots.add(country);

        DivisionListAdapter adapter = new DivisionListAdapter(context);
        final View[] chosen = new View[1];
        adapter.setOnItemClickListener(v -> chosen[0] = v);
        adapter.setItems(roots);
        ViewGroup parent = new ListView(context);

        // Levels below 2 are not listed, but their open children are.
        assertEquals(1, adapter.getCount());
        assertSame(province, adapter.getItem(0));

        // Clicking the province row opens it; the count grows from 1 to 2 with the city at
        // position 1.
        adapter.getView(0, null, parent).performClick();
        assertEquals(2, adapter.getCount());
        assertSame(city, adapter.getItem(1));

        // A row is a FrameLayout whose first child holds the row's views; that group's second
        // child is the choose button clicked below.
        FrameLayout cityRow = (FrameLayout) adapter.getView(1, null, parent);
        ((ViewGroup) cityRow.getChildAt(0)).getChildAt(1).performClick();
        // The listener receives the clicked view, whose tag carries the chosen node.
        assertSame(city, chosen[0].getTag());

        // A second click closes the province again.
        adapter.getView(0, null, parent).performClick();
        assertEquals(1, adapter.getCount());
    }
}
