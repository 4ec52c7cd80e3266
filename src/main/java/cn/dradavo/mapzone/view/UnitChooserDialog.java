/*
 * Builds a dialog of two radio rows, length then area, each preset to the unit passed in, and
 * reports every later change to the listener as a type and a unit index. Closing the dialog
 * reports nothing, so the listener alone carries the choice.
 */
package cn.dradavo.mapzone.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * Chooses the units a measured feature is shown in: length (0 metre, 1 kilometre) and area
 * (0 square metre, 1 mu, 2 hectare), each choice handed on at once as (0 length / 1 area, unit).
 */
public class UnitChooserDialog {
    /**
     * A unit's array index is its code: each button's tag holds its index, and that is what the
     * listener receives.
     */
    private static final String[] LENGTH_UNITS = {"米", "公里"};
    private static final String[] AREA_UNITS = {"平方米", "亩", "公顷"};
    private final AlertDialog dialog;
    private OnUnitChosenListener onUnitChosenListener;

    public interface OnUnitChosenListener {
        void onUnitChosen(int type, int unit);
    }

    public UnitChooserDialog(Context context, View anchor, int areaUnit, int lengthUnit) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        addGroup(context, layout, "长度单位", LENGTH_UNITS, lengthUnit, 0);
        addGroup(context, layout, "面积单位", AREA_UNITS, areaUnit, 1);
        dialog = new AlertDialog.Builder(context).setView(layout).create();
    }

    /**
     * type is the code reported with every choice from this group, 0 for length and 1 for area.
     */
    private void addGroup(Context context, LinearLayout layout, String title, String[] units, int checked, final int type) {
        TextView titleView = new TextView(context);
        titleView.setText(title);
        layout.addView(titleView);
        RadioGroup group = new RadioGroup(context);
        group.setOrientation(RadioGroup.HORIZONTAL);
        for (int i = 0; i < units.length; i++) {
            RadioButton button = new RadioButton(context);
            // RadioGroup.check works by view id, so each button needs a unique one.
            button.setId(View.generateViewId());
            button.setText(units[i]);
            button.setTag(i);
            group.addView(button);
            // A checked value outside the array, such as 3 for length, leaves the row with no
            // button checked.
            if (i == checked) {
                group.check(button.getId());
            }
        }
        // Set after the initial check, so presetting the units reports nothing; the listener field
        // is read at change time, so a listener set after construction still receives choices.
        group.setOnCheckedChangeListener((g, checkedId) -> {
            if (onUnitChosenListener != null) {
                onUnitChosenListener.onUnitChosen(type, (Integer) g.findViewById(checkedId).getTag());
            }
        });
        layout.addView(group);
    }

    public void setOnUnitChosenListener(OnUnitChosenListener listener) {
        this.onUnitChosenListener = listener;
    }

    public void show() {
        dialog.show();
    }
}
