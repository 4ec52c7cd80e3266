/*
 * Four public static ints shared across the app; mode starts at 1 and the others start at 0.
 */
package com.zallabex.zmnmodule.sos;

public class StatusFlags {

    public static int state = 0;

    public static int code = 0;

    public static int mode = 1;

    public static int count = 0;

}
