/*
 * Keeps one int colour. onSetInitialValue either loads the persisted colour or takes the XML
 * default and saves it. onClick opens ColorPickerDialog starting at that colour. A picked colour
 * is offered to callChangeListener, and only when that returns true is it stored, persisted and
 * the entry refreshed.
 */
package cn.dradavo.mapzone.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * A settings entry holding a colour: a click opens ColorPickerDialog, and the picked colour goes
 * to the change listener as an Integer and, when accepted, into the preferences.
 */
public class ColorPickerPreference extends Preference {
    private int color = Color.RED;

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // A missing default value in XML gives Color.RED, the same as the field's starting value.
        return a.getInt(index, Color.RED);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // The field's current value, red unless already changed, is the fallback when nothing has
        // been persisted yet.
        color = restorePersistedValue ? getPersistedInt(color) : (Integer) defaultValue;
        if (!restorePersistedValue) {
            persistInt(color);
        }
    }

    @Override
    protected void onClick() {
        new ColorPickerDialog(getContext(), color, String.valueOf(getTitle()), "确定", "取消",
                new ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onCancel(ColorPickerDialog dialog) {
                    }

                    @Override
                    public void onColorSelected(ColorPickerDialog dialog, int picked) {
                        if (callChangeListener(picked)) {
                            color = picked;
                            persistInt(picked);
                            notifyChanged();
                        }
                    }
                }).show();
    }
}
