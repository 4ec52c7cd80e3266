/*
 * Checks the administrative division tree loaded after login. A stub server is set up for user
 * "mapper" with one division and two child divisions, and the user signs in. The manager loads,
 * and the root is requested through a callback and awaited. A second request must return the same
 * root object.
 */
package cn.dradavo.mapzone.wiget.offline.ui.administrativedivision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.dradavo.mapzone.project.DataSyncManagerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** After login the division tree is fetched: the user's division at the root, its children below. */
@RunWith(RobolectricTestRunner.class)
public class AdministrativeDivisionManagerTest {

    @Test
    public void theLoggedInUsersDivisionTreeIsLoaded() throws Exception {
        // After the two nulls come code/name pairs; the asserts below expect the first pair at the
        // root and the other two as its children.
        DataSyncManagerTest.server("mapper", 31, null, null, "310000", "Shanghai", "310100", "Huangpu", "310200", "Xuhui");
        DataSyncManagerTest.signIn("mapper");

        AdministrativeDivisionManager manager = AdministrativeDivisionManager.getInstance();
        manager.load();
        List<DivisionNode> got = new ArrayList<>();
        manager.loadRootNode(null, got::add);
        // The root arrives through the callback asynchronously, so the test polls until the list
        // is filled.
        DataSyncManagerTest.await(() -> !got.isEmpty());
        DivisionNode root = got.get(0);
        assertEquals(0, root.getLevel());
        assertEquals(2, root.getChildren().size());
        List<String> names = new ArrayList<>();
        for (TreeNode child : root.getChildren()) {
            names.add(child.getName());
        }
        assertTrue(names.contains("Huangpu"));
        assertTrue(names.contains("Xuhui"));

        // A second caller gets the same tree without another fetch.
        List<DivisionNode> again = new ArrayList<>();
        manager.loadRootNode(null, again::add);
        // The same object comes back, so the tree is served from what the first load kept.
        assertEquals(root, again.get(0));
        // For this root the graph query answers with code -1 and no data.
        assertEquals(-1, manager.queryGraph(root).getCode());
        assertNull(manager.queryGraph(root).getData());
    }
}
