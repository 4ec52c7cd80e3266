package cn.dradavo.mapzone.wiget.offline.ui.administrativedivision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.dradavo.mapzone.ServerSetup;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.calvira.dradavo.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;

/** After login the division tree is fetched: the user's division at the root, its children below. */
@RunWith(RobolectricTestRunner.class)
public class AdministrativeDivisionManagerTest {

    private static void await(List<?> got) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (got.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(!got.isEmpty());
    }

    @Test
    public void theLoggedInUsersDivisionTreeIsLoaded() throws Exception {
        StubServer server = ServerSetup.start();
        Screens.freshSettings();
        server.mapzone.addRegion("310000", "Shanghai", "");
        server.mapzone.addRegion("310100", "Huangpu", "310000");
        server.mapzone.addRegion("310200", "Xuhui", "310000");
        server.mapzone.addUser("mapper", "pw", "u-31", "Mapper", "310000", "13900000031");
        LoginSet.userLogin.init(server.url() + "/mapzone/", "1001", 1001, 1001, "app");
        assertTrue(LoginSet.userLogin.getPublicKeyNotOpenThread("mapper", "pw", (code, message) -> { }));

        AdministrativeDivisionManager manager = AdministrativeDivisionManager.getInstance();
        manager.load();
        List<DivisionNode> got = new ArrayList<>();
        manager.loadRootNode(null, got::add);
        await(got);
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
        assertEquals(root, again.get(0));
        assertEquals(-1, manager.queryGraph(root).getCode());
        assertNull(manager.queryGraph(root).getData());
    }
}
