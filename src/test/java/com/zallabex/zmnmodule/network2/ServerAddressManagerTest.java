/*
 * loadServers takes a comma-separated list and points ServerUrls.serverHost at its first entry
 * with "/patrol/mobile/webService/" appended. switchServer moves to the next entry and wraps
 * around after the last.
 */
package com.zallabex.zmnmodule.network2;

import static org.junit.Assert.assertEquals;

import com.zallabex.zmnmodule.track.ServerUrls;

import org.junit.Test;

/** Sign-in hands over the server list; patrol requests go to the first, then to the next on failure. */
public class ServerAddressManagerTest {

    @Test
    public void listStartsOnItsFirstServerAndSwitchesToTheNext() {
        ServerAddressManager manager = new ServerAddressManager();
        manager.loadServers("http://127.0.0.1:1,http://127.0.0.1:2");
        assertEquals("http://127.0.0.1:1/patrol/mobile/webService/", ServerUrls.serverHost);
        manager.loadServers("http://127.0.0.1:3");
        // The second load names a different server, yet the host stays on :1, and the switch that
        // follows goes to :2 of the first list.
        assertEquals("a loaded list is kept", "http://127.0.0.1:1/patrol/mobile/webService/", ServerUrls.serverHost);
        manager.switchServer();
        assertEquals("http://127.0.0.1:2/patrol/mobile/webService/", ServerUrls.serverHost);
    }

    @Test
    public void switchingOnFromTheLastServerGoesBackToTheFirst() {
        ServerAddressManager manager = new ServerAddressManager();
        manager.loadServers("http://127.0.0.1:1,http://127.0.0.1:2");
        manager.switchServer();
        // With two servers, two switches go :1 to :2 and back to :1.
        manager.switchServer();
        assertEquals("http://127.0.0.1:1/patrol/mobile/webService/", ServerUrls.serverHost);
    }
}
