/*
 * Lets the user pick one of the map's editable feature layers in a bottom popup and hands it, with
 * the map control, to run, which subclasses replace to apply another operation to the map's
 * selection. show builds the list and the popup. The shared click listener checks the chosen row
 * and the selection before calling run, and closing through either button returns the home page to
 * state 0. run's result decides whether the popup stays open, so a subclass can refuse and let the
 * user choose again.
 */
package cn.dradavo.mapzone.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.map.layer.FeatureLayer;
import app.map.layer.MapLayer;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.mainpage.MainPageStateBiz;
import cn.dradavo.mapzone.project.MapCommandHelper;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.view.DialogHelper;

import java.util.ArrayList;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * State 35, split by the selected feature: the user picks the editable layer whose features the
 * selected one cuts, and the collect tool splits them at once (MapCommandHelper.executeSelectionSplit). The copy, create and buffer panels
 * are the same choice of a target layer with another operation.
 */
public class SegmentPanel {
    protected final Context context;
    private final View contentView;
    private PopupWindow popupWindow;
    protected View rootView;
    private ListView layerListView;
    /**
     * Holds the layers behind the list rows; it is filled in the same loop as the row names, so a
     * checked position picks its layer from here.
     */
    private final List<FeatureLayer> layers = new ArrayList<>();

    public SegmentPanel(Context context, View contentView) {
        this.context = context;
        this.contentView = contentView;
    }

    /**
     * Subclasses override the title to name their own operation, and show puts it on the panel
     * header.
     */
    protected String getTitle() {
        return "选择要素分割：选择要分割的图层";
    }

    /** Runs the operation on the map's first selected feature with the chosen layer. */
    protected boolean run(FeatureLayer layer, MapControl mapControl) {
        MapCommandHelper.executeSelectionSplit(layer, mapControl);
        // Returning false would keep the panel open; this split reports success unconditionally.
        return true;
    }

    public void show() {
        rootView = LayoutInflater.from(context).inflate(R.layout.panel_layer_choice_layout, null, false);
        ((TextView) rootView.findViewById(R.id.tv_title_layer_choice_panel)).setText(getTitle());
        List<String> names = new ArrayList<>();
        // Only editable feature layers get a row, so a map without any shows an empty list, and
        // the sure button then asks for a layer.
        for (MapLayer layer : MapzoneApplication.getInstance().getMapControl().getGeoMap().getLayers()) {
            if (layer instanceof FeatureLayer && layer.isEditable()) {
                layers.add((FeatureLayer) layer);
                names.add(layer.getTitle());
            }
        }
        layerListView = rootView.findViewById(R.id.lv_layers_layer_choice_panel);
        layerListView.setAdapter(new ArrayAdapter<>(context, R.layout.simple_list_item_single_choice, names));
        // Preselects the first row so the sure button has a layer to use without a tap.
        if (!names.isEmpty()) {
            layerListView.setItemChecked(0, true);
        }
        rootView.findViewById(R.id.btn_cancel_layer_choice_panel).setOnClickListener(clickListener);
        rootView.findViewById(R.id.btn_sure_layer_choice_panel).setOnClickListener(clickListener);
        // The last argument makes the popup focusable, so it takes key input from the activity
        // while shown.
        popupWindow = new PopupWindow(rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
    }

    private final SafeClickListener clickListener = new SafeClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            // Any other click, here the cancel button, skips straight to dismissing and resetting
            // the state.
            if (v.getId() == R.id.btn_sure_layer_choice_panel) {
                int position = layerListView.getCheckedItemPosition();
                // Rejects both a missing check (a negative position) and a position beyond the
                // collected layers, and leaves the panel open for another choice.
                if (position < 0 || position >= layers.size()) {
                    DialogHelper.showMessage(context, "请选择图层");
                    return;
                }
                MapControl mapControl = MapzoneApplication.getInstance().getMapControl();
                // The operation works on the map's selection, so without one the user is told and
                // the panel stays up.
                if (!mapControl.getGeoMap().hasSelection()) {
                    DialogHelper.showMessage(context, "请先选择一个要素");
                    return;
                }
                // A false result leaves the popup showing and the state unchanged.
                if (!run(layers.get(position), mapControl)) {
                    return;
                }
            }
            dismiss();
            // Reached on cancel and on success alike, after the popup is gone.
            MainPageStateBiz.getInstance().setState(0);
        }
    };

    public void dismiss() {
        // Checking both lets dismiss run before show or a second time without touching an absent
        // or closed popup.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }
}
