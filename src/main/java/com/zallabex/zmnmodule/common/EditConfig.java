package com.zallabex.zmnmodule.common;

/**
 * Edit mode of the event map page: 0 finishes a pending point sketch once the map has loaded.
 */
public class EditConfig {
    public static int mode = 0;
}
