/*
 * Holds the version, battery level and free-storage strings reported for a card. When a context is
 * given, the constructor also writes the version under key VER in a private preferences file.
 */
package com.zallabex.zmnmodule.bluetooth2;

import android.content.Context;
import android.content.SharedPreferences;

public class CardInfo {
    
    private String version = "", batteryLevel = "", freeStorage = "";

    public CardInfo(Context context, String version, String batteryLevel, String iccId, String entr, String freeStorage, String bid, String sbjgdm, String sbr) {
        this.version = version;
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences("patril_cards", Context.MODE_PRIVATE);
            // commit() writes synchronously on the calling thread and overwrites any earlier VER
            // value. With a null context nothing is saved, but the object is still built.
            preferences.edit().putString("VER", version).commit();
        }
        this.batteryLevel = batteryLevel;
        this.freeStorage = freeStorage;
    }

    public String getFreeStorage() {
        return freeStorage;
    }

    public String getBatteryLevel() {
        return batteryLevel;
    }

    public String getVersion() {
        return version;
    }
}
