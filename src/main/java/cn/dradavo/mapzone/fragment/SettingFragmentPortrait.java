package cn.dradavo.mapzone.fragment;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import cn.dradavo.mapzone.R;

/**
 * The settings screen's preferences, kept in the app's own settings file (AppSettings), so what
 * is switched here is what the map home, the location and the backup read.
 */
public class SettingFragmentPortrait extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPreferenceManager().setSharedPreferencesName("MAPZONE_3_SETTING");
        getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);
        addPreferencesFromResource(R.xml.setting_portrait_preference);
    }
}
