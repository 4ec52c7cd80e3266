/*
 * Tests how AuthorizationManager refuses bad licences and failed activations. setUp clears the
 * manager's static singleton by reflection and makes a fresh base folder. It then registers one
 * callback that records each failure and fails the test on any success. statusOf writes a.lic with
 * the given fields and a fixed signature, runs verifyAuthorization and returns the resulting
 * status. The first test reads the device uid from the .uid file that the first check creates and
 * feeds it into several licences. The second test sends an activation to a stub licence server and
 * checks the refusal.
 */
package com.mzauthorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Looper;

import com.calvira.dradavo.common.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import cn.dradavo.mapzone.R;
import stubs.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** The licence check refuses each kind of bad licence, and the licence server refuses activations. */
@RunWith(RobolectricTestRunner.class)
public class AuthorizationManagerTest {
    private Context context;
    private File baseDir;
    /**
     * JUnit builds a new test instance per test, so this list starts empty in each test. The
     * callback appends one entry per reported failure.
     */
    private final List<AuthorizationData> failures = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // a fresh manager: earlier tests' applications still listen on the shared one
        java.lang.reflect.Field instance = AuthorizationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Setting the static field to null makes the next getInstance build a new manager.
        instance.set(null, null);
        baseDir = new File(com.calvira.dradavo.Screens.freshSettings().getBaseDir());
        baseDir.mkdirs();
        // onSucceeded throws, so any licence that passes fails the test immediately.
        AuthorizeCallback callback = new AuthorizeCallback() {
            @Override
            public void onFailed(AuthorizationData data, long resetTimestamp) {
                failures.add(data);
            }

            @Override
            public void onSucceeded(AuthorizationData data) {
                throw new AssertionError("a licence passed");
            }
        };
        // The same callback is registered through both methods. The counts below show one recorded
        // failure per check: 1 after the first check, then 1 + 6 = 7.
        AuthorizationManager.getInstance().addAuthCallback(callback);
        AuthorizationManager.getInstance().addAuthorizeCallback(callback);
    }

    /**
     * Every call overwrites the same a.lic, so each check sees only the latest licence. The result
     * relies on getLicenseInfo being non-null after a licence file exists.
     */
    private int statusOf(String productId, String uid, String start, String end) throws Exception {
        Files.write(new File(baseDir, "a.lic").toPath(), ("productId=" + productId + "\nuid=" + uid + "\nstartDate=" + start
                + "\nendDate=" + end + "\nlicenseType=2\nsign=c2lnbg==\n").getBytes(StandardCharsets.UTF_8));
        AuthorizationManager.getInstance().verifyAuthorization(context, baseDir.getPath());
        return AuthorizationManager.getInstance().getLicenseInfo().getStatus();
    }

    @Test
    public void badLicencesAreRefusedWithTheirStatus() throws Exception {
        AuthorizationManager manager = AuthorizationManager.getInstance();
        // With no licence file yet, the check reports a failure, leaves the licence info null and
        // creates the device's .uid file.
        manager.verifyAuthorization(context, baseDir.getPath());
        assertNull(manager.getLicenseInfo());
        assertEquals(1, failures.size());
        File[] uidFiles = baseDir.listFiles((dir, name) -> name.endsWith(".uid"));
        assertEquals(1, uidFiles.length);
        // The file name has the form UUID_<uid>.uid. For example, "UUID_abc.uid" becomes "abc".
        String uid = uidFiles[0].getName().replace("UUID_", "").replace(".uid", "");

        // Today's date in yyyyMMdd serves as a start date that is already in effect.
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        String today = day.format(new Date());
        String product = context.getString(R.string.mapzone_id);
        // Expected statuses: 0 for another product, -1 for an end date of 20200131 that has
        // passed, and 0 for another uid.
        assertEquals(0, statusOf("other", uid, "20200101", "29991231"));
        assertEquals(-1, statusOf(product, uid, "20200101", "20200131"));
        assertEquals(0, statusOf(product, "someone-else", "20200101", "29991231"));
        // Fields that fit, but the signature is not the licence maker's.
        assertEquals(0, statusOf(product, uid, today, "29991231"));

        // With this .authtime content the check returns -3. The file is deleted afterwards so the
        // next case tests only the uid file.
        Files.write(new File(baseDir, ".authtime").toPath(), "4102444800000\nchanged".getBytes(StandardCharsets.UTF_8));
        assertEquals(-3, statusOf(product, uid, today, "29991231"));
        new File(baseDir, ".authtime").delete();

        // Replacing the .uid file's content with another device id makes the check return -4.
        Files.write(uidFiles[0].toPath(), "{\"id\":\"another-device\"}".getBytes(StandardCharsets.UTF_8));
        assertEquals(-4, statusOf(product, uid, today, "29991231"));
        assertEquals(7, failures.size());
        // After six refused licences no sub-module record exists.
        assertNull(manager.getSubModuleRecord());
    }

    @Test
    public void activationIsRefusedByTheLicenceServer() throws Exception {
        // The server URL is stored before the check and the activation so the request goes to the
        // stub.
        AppSettings.getInstance().setString(AuthorizationManager.KEY_SERVER_URL, StubServer.start().url() + "/licence/activate");
        // The check runs first so the .uid file exists for the ActivationRequest.
        AuthorizationManager.getInstance().verifyAuthorization(context, baseDir.getPath());
        File uidFile = baseDir.listFiles((dir, name) -> name.endsWith(".uid"))[0];
        // The failure from the check is cleared so only the activation's result is counted.
        failures.clear();
        AuthorizationManager.getInstance().activate(context, new ActivationRequest(context, uidFile.getPath(),
                "13812345678", "1001", context.getString(R.string.mapzone_id), "S000000000", "app"));
        // Up to 200 rounds of 50 ms, each idling the main looper so that the callback and the
        // toast posted there can run.
        for (int i = 0; i < 200 && failures.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("激活失败:licence refused", ShadowToast.getTextOfLatestToast());
        assertEquals(1, failures.size());
        // A refused activation is reported with null data.
        assertNull(failures.get(0));
        // A refused activation writes no .lic file.
        assertEquals(0, baseDir.listFiles((dir, name) -> name.endsWith(".lic")).length);
    }
}
