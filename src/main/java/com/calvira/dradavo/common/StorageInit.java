/*
 * Sets the constant ready from checkStorage, which reads the external storage path and returns
 * true.
 */
package com.calvira.dradavo.common;

import android.os.Environment;

public interface StorageInit {
	boolean ready = checkStorage();

	public static boolean checkStorage() {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		return true;
	}
}
