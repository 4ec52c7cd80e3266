/*
 * Manages map selection from tool-button taps, where mode 1 is tap selection and mode 2 is box
 * selection, each combined with an append flag. applyMode is the one path that changes mode. It
 * tells the activity, removes any box overlay from the decor view, then sets frame selection, the
 * SelectMode and the listener. Clearing unselects feature layers and redraws the map. The box
 * overlay is created lazily and, when dismissed, returns the panel to mode 1.
 */
package cn.dradavo.mapzone.callback;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.map.data.LayerEntry;
import app.map.draw.MeasureTool;
import app.map.layer.FeatureLayer;
import app.map.layer.MapLayer;
import app.map.layer.SelectMode;
import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.mainpage.MainPageStateBiz;
import cn.dradavo.mapzone.wiget.SelectBoxView;
import cn.dradavo.mapzone.wiget.ToolButton;
import com.calvira.dradavo.task2.SafeClickListener;

import java.util.ArrayList;
import java.util.HashMap;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * 选择模式面板管理
 */
public class SelectionPanel {
    private BaseMainActivity activity;
    /**
     * 1 is tap selection and 2 is box selection; it starts at 1 and is written only at the end of
     * applyMode.
     */
    private int mode = 1;
    /**
     * Flipped by the append button and kept across mode changes, because setMode passes it
     * through.
     */
    private boolean appendEnabled = false;

    private MainPageStateBiz mapzoneManager;
    private SelectBoxView selectView;
    private MapControl mapControl;
    /**
     * Must be set before a box overlay is dismissed, since dismiss looks up the box button here.
     */
    private HashMap<String, ToolButton> toolButtons;
    private MeasureTool mapController;

    SafeClickListener clickListener = new SafeClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            ToolButton o = (ToolButton) v;
            String text = o.getText();
            if (text.equals("框选")) {
                // The box button toggles between modes 1 and 2, and its highlight shows whether
                // the new mode is 2.
                o.setSelected(mode != 2);
                setMode(mode == 2 ? 1 : 2);
            } else if (text.equals("追加")) {
                appendEnabled = !appendEnabled;
                o.setSelected(appendEnabled);
                applyMode(mode, appendEnabled);
            } else {
                clearSelection();
            }
        }
    };

    public SelectionPanel(BaseMainActivity activity){
        this.activity = activity;
        mapControl = MapzoneApplication.getInstance().getMapControl();
        mapzoneManager = MainPageStateBiz.getInstance();
        mapController = mapzoneManager.getMapState();
        setMode(1);
    }

    private void clearSelection() {
        ArrayList<LayerEntry> layers = (ArrayList) mapControl.getGeoMap().getLayerList();
        int count = layers == null ? 0 : layers.size();
        for (int i = 0; i < count; i++) {
            MapLayer layer = layers.get(i).getLayer();
            if (layer instanceof FeatureLayer) {
                ((FeatureLayer) layer).unSelectAll();
                // Runs once per feature layer found, so with no feature layers the mode is left as
                // it is.
                setMode(1);
            }
        }
        mapControl.getGeoMap().setDirty(true);
        mapControl.getGeoMap().redraw();
    }

    private void showSelectView() {
        if (selectView == null) {
            selectView = new SelectBoxView(activity) {
                @Override
                public void dismiss() {
                    super.dismiss();
                    setMode(1);
                    toolButtons.get("框选").setSelected(false);
                }
            };
            // The box fills the decor view.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            selectView.setLayoutParams(layoutParams);
            selectView.setSelectTool(mapController);
        }

        ViewGroup viewGroupByView = (ViewGroup) activity.getWindow().getDecorView();
        // applyMode removes the overlay before calling here, so re-adding it does not attach it
        // twice.
        viewGroupByView.addView(selectView);
    }

    public boolean isSingleMode(){
        return mode == 1 && !appendEnabled;
    }

    public void setMode(int mode) {
        applyMode(mode, appendEnabled);
    }

    public void applyMode(int mode, boolean append) {
        activity.onSelectModeChanged(mode, append);

        if (selectView != null) {
            ViewGroup viewGroupByView = (ViewGroup) activity.getWindow().getDecorView();
            viewGroupByView.removeView(selectView);
        }
        // Example: mode 1 gives SelectOne, or SelectNew with append; mode 2 gives SelectXOR, or
        // SelectNew with append. Mode 2 and append in mode 1 also notify with code 11.
        if (mode == 1) {
            mapControl.setFrameSelectEnabled(false);
            mapController.setListener((MeasureTool.MeasureListener) null);
            if (append) {
                mapzoneManager.notifyListeners(mapzoneManager.getState(), 11);
                mapController.setSelectMode(SelectMode.SelectNew);
            } else {
                mapController.setSelectMode(SelectMode.SelectOne);
            }
        } else if (mode == 2) {
            mapzoneManager.notifyListeners(mapzoneManager.getState(), 11);
            mapControl.setFrameSelectEnabled(true);
            showSelectView();
            mapController.setListener(selectView);
            if (append) {
                mapController.setSelectMode(SelectMode.SelectNew);
            } else {
                mapController.setSelectMode(SelectMode.SelectXOR);
            }
        }
        // Stored even for values other than 1 or 2, which leave the overlay removed and the select
        // tool unchanged.
        this.mode = mode;
    }

    public SafeClickListener getClickListener() {
        return clickListener;
    }

    public void setToolButtons(HashMap<String, ToolButton> toolButtons) {
        this.toolButtons = toolButtons;
    }
}
