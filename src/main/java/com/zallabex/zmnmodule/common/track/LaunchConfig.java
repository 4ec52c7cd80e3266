package com.zallabex.zmnmodule.common.track;

/**
 * Which set of main-page tabs XHMainActivity builds: 1 the map and "add" tabs of
 * activity.fragment, 2 the home, report, patrol, contacts and me tabs of activity.address.
 */
public class LaunchConfig {
    public static int mode = 1;
}
