/*
 * Shows a list dialog of the supported coordinate systems, built once in the constructor, and
 * reports the one tapped to the listener after closing itself.
 */
package cn.dradavo.mapzone.wiget;

import android.app.Dialog;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.geometry.crs.CoordinateSystem;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the coordinate systems the map can use (the geographic ones and web mercator, by srid)
 * and hands the one picked to the listener, then closes.
 */
public class CoordinateSelectDialog extends Dialog {
    /**
     * This order is the list order; an srid for which fromSrid gives null is left out.
     */
    private static final int[] SRIDS = {CoordinateSystem.WGS84, CoordinateSystem.CGCS2000,
            CoordinateSystem.XIAN80, CoordinateSystem.BEIJING54, CoordinateSystem.WEB_MERCATOR};
    private OnCoordinateSelectedListener onCoordinateSelectedListener;

    public interface OnCoordinateSelectedListener {
        void onCoordinateSelected(CoordinateSystem coordinateSystem);
    }

    public CoordinateSelectDialog(Context context) {
        super(context);
        setTitle("坐标系");
        final List<CoordinateSystem> systems = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (int srid : SRIDS) {
            CoordinateSystem system = CoordinateSystem.fromSrid(srid);
            // systems and names grow together, so a row position indexes systems directly.
            if (system != null) {
                systems.add(system);
                names.add(system.getName());
            }
        }
        ListView listView = new ListView(context);
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Dismisses before calling the listener, so the dialog closes on a tap even when no
            // listener is set.
            dismiss();
            if (onCoordinateSelectedListener != null) {
                onCoordinateSelectedListener.onCoordinateSelected(systems.get(position));
            }
        });
        setContentView(listView);
    }

    public void setOnCoordinateSelectedListener(OnCoordinateSelectedListener listener) {
        this.onCoordinateSelectedListener = listener;
    }

    /**
     * Only shows the dialog; the list was built in the constructor and does not change between
     * shows.
     */
    public void showDialog() {
        show();
    }
}
