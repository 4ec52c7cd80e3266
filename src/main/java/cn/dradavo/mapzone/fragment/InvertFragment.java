/*
 * Shows the invert-selection settings screen, backed by the "MAPZONE_3_SETTING" shared
 * preferences, where three color pickers each drive a matching style preference. onCreateBody
 * loads the preference XML and gives all three pickers one shared listener. When a color changes,
 * the listener maps the picker's key to its style key and passes the new color to that style
 * preference, inside a StartupTask. The listener returns true, so the chosen color is accepted and
 * stored.
 */
package cn.dradavo.mapzone.fragment;

import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.view.ColorPickerPreference;
import cn.dradavo.mapzone.view.InvertStylePreference;

import com.calvira.dradavo.base.MzPreferenceFragment;
import com.calvira.dradavo.error.StartupTask;

/**
 * 反选设置
 */
public class InvertFragment extends MzPreferenceFragment {
    /**
     * Shared by the three color pickers; the key of the changed picker decides which style
     * preference gets the color.
     */
    private Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, final Object newValue) {
            // A one-element array, so the anonymous task body can assign the style key; it stays
            // empty for any key not matched below.
            final String[] styleKey = {""};

            //当用户选择颜色时，需要修改样式
            new StartupTask(getActivity()) {
                @Override
                public void run_try(Context t) throws Exception {
                    switch (preference.getKey()) {
                        case "invert_set_color_i": {
                            //反选图元颜色
                            styleKey[0] = "invert_set_style_i";
                            break;
                        }
                        case "invert_set_color_editing": {
                            //编辑之后的图元
                            styleKey[0] = "invert_set_style_editing";
                            break;
                        }
                        case "invert_set_color_mainly": {
                            //反选主图元
                            styleKey[0] = "invert_set_style_mainly";
                            break;
                        }
                        default:
                            break;
                    }

                    // A key outside the three pickers leaves styleKey empty, and no style is
                    // touched.
                    if (TextUtils.isEmpty(styleKey[0])) {
                        return;
                    }

                    // 更新对应样式的颜色
                    InvertStylePreference styleDto = (InvertStylePreference) getPreferenceManager().findPreference(styleKey[0]);
                    // newValue is cast to Integer, so the pickers must report their color as an
                    // Integer.
                    styleDto.setColor((Integer) newValue);
                }
            };
            // Returning true lets the picker keep and store the new color.
            return true;
        }
    };

    @Override
    public void onCreateBody(Bundle savedInstanceState) {
        super.onCreateBody(savedInstanceState);

        PreferenceManager preferenceManager = getPreferenceManager();
        // Set before addPreferencesFromResource, so the loaded preferences read and write this
        // named store.
        preferenceManager.setSharedPreferencesName("MAPZONE_3_SETTING");

        addPreferencesFromResource(R.xml.fragment_invert_preference);
        // The casts need the XML to declare these three keys as ColorPickerPreference entries.
        ColorPickerPreference __SELECTED_FEATURE_STYLE_COLOR = (ColorPickerPreference) preferenceManager.findPreference("invert_set_color_i");
        ColorPickerPreference __EDIT_FEATURE_STYLE_COLOR = (ColorPickerPreference) preferenceManager.findPreference("invert_set_color_editing");
        ColorPickerPreference __MAIN_FEATURE_STYLE_COLOR = (ColorPickerPreference) preferenceManager.findPreference("invert_set_color_mainly");

        __SELECTED_FEATURE_STYLE_COLOR.setOnPreferenceChangeListener(preferenceChangeListener);
        __EDIT_FEATURE_STYLE_COLOR.setOnPreferenceChangeListener(preferenceChangeListener);
        __MAIN_FEATURE_STYLE_COLOR.setOnPreferenceChangeListener(preferenceChangeListener);
    }

}
