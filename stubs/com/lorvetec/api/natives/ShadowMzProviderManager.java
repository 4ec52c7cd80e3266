/*
 * Stand-in for the native half of com.lorvetec.api.spatialdatabase.mzProviderManager (Robolectric
 * shadow): opens or creates the .zdb SQLite file and hands back its handle.
 */
package com.lorvetec.api.natives;

import com.lorvetec.api.spatialdatabase.mzProviderManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(mzProviderManager.class)
public class ShadowMzProviderManager {

    @Implementation
    protected static long mzprovidermanager_CreateMZDataSourceBySqlLite(int type, String strDBFile) {
        if (strDBFile == null || strDBFile.isEmpty()) {
            return 0;
        }
        try {
            return ZdbNative.open(strDBFile).handle;
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
