/*
 * Offers a tile download of the area in view for the tile layer with the given key. The
 * constructor records how the home screen's bars showed, show opens a dialog with the view bounds,
 * and the sure button downloads for every matching tile layer. close dismisses the dialog, clears
 * the map's busy flag and restores the recorded bar visibility. Visibility is read once at
 * construction, so building the panel after the bars are hidden would restore them hidden.
 */
package cn.dradavo.mapzone.wiget.offline;

import android.app.Dialog;
import android.view.View;

import app.geometry.crs.CoordinateSystem;
import app.map.geometry.Envelope;
import app.map.layer.MapLayer;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.offline.download.DownloadManager;
import cn.dradavo.mapzone.offline.download.TileDownloadTask;
import cn.dradavo.mapzone.tiles.model.DownloadTaskInfo;
import com.calvira.dradavo.common.RunLogger;
import map.tile.layers.TileLayer2;
import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.mainpage.MainPageStateBiz;
import com.calvira.dradavo.view.DialogHelper;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * State 7: the download area of a tile layer, the map's visible extent; its sure button
 * starts the download through DownloadManager, either button leaves the state and gives the home its bars back.
 */
public class OfflineConfig {
    private final BaseMainActivity activity;
    private final MapControl mapControl;
    private final String layerId;
    private Dialog dialog;
    /** The home's bars that state 7 hides, and how each showed before: closing the panel shows them so again. */
    private final int[] bars = {R.id.fl_bottom_bar_main_activity, R.id.rl_right_bar_main_activity, R.id.rl_left_bar_main_activity,
            R.id.rl_top_area_main_content, R.id.fl_menu_main_activity};
    /**
     * One entry for each id in bars, in the same order.
     */
    private final int[] barVisibility = new int[bars.length];

    public OfflineConfig(BaseMainActivity activity, MapControl mapControl, String layerId) {
        this.activity = activity;
        this.mapControl = mapControl;
        this.layerId = layerId;
        for (int i = 0; i < bars.length; i++) {
            barVisibility[i] = activity.findViewById(bars[i]).getVisibility();
        }
    }

    public void show() {
        // The bounds are fixed when the dialog opens; panning afterwards does not change what is
        // downloaded.
        final Envelope bounds = mapControl.getGeoMap().getViewport().getBounds();
        // With no bounds the dialog text is empty and the sure button downloads nothing.
        String area = bounds == null ? "" : String.format("X: %.3f ~ %.3f\nY: %.3f ~ %.3f",
                bounds.getMinX(), bounds.getMaxX(), bounds.getMinY(), bounds.getMaxY());
        dialog = DialogHelper.showCancelableMessage(activity, "影像下载 " + layerId, area, false,
                new DialogHelper.SafeClickListener() {
                    @Override
                    public void onClickListener_try(View v, Dialog d) throws Exception {
                        d.dismiss();
                        // Either button ends up here: the dialog closes and the state returns to
                        // 0, but only the sure button with known bounds downloads.
                        if (v.getId() == R.id.dialog_sure && bounds != null) {
                            download(bounds);
                        }
                        MainPageStateBiz.getInstance().setState(0);
                    }
                });
    }

    /** Downloads the layer's tiles over the area from the level that shows it whole to two levels closer. */
    private void download(Envelope bounds) throws Exception {
        for (MapLayer layer : mapControl.getTileLayerManager().getLayers()) {
            // Every tile layer whose key matches is downloaded; the loop does not stop at the
            // first.
            if (layer instanceof TileLayer2 && layerId.equals(((TileLayer2) layer).getKey())) {
                TileLayer2 tiles = (TileLayer2) layer;
                // Transformed so the width is measured in the tile layer's own units when the
                // level is chosen.
                Envelope tileBounds = CoordinateSystem.transform(bounds.getCoordinateSystem(), tiles.getCoordinateSystem(), bounds);
                // max(1, ...) keeps the pixel width positive while the map control has no width
                // yet.
                int zoom = tiles.zoomFor(tileBounds.getWidth(), Math.max(1, mapControl.getWidth()));
                // Levels run from zoom to zoom + 2, capped by the layer's maximum: zoom 12 with
                // maximum 18 gives 12 to 14, and zoom 17 gives 17 to 18.
                DownloadManager.getInstance().download(tiles, bounds, zoom, Math.min(zoom + 2, tiles.getMaxZoom()), new TileDownloadTask.DownloadListener2() {
                    public void onFinished(DownloadTaskInfo task, long elapsedTime) {
                        RunLogger.log("影像下载完成 " + task.getDirectory() + " " + elapsedTime + "ms");
                        // Redraws the map so the new tiles show.
                        mapControl.getGeoMap().refresh();
                    }

                    public void onNetworkWait(DownloadTaskInfo task) {
                    }

                    public void onAborted(DownloadTaskInfo task) {
                        RunLogger.log("影像下载失败 " + task.getDirectory());
                    }

                    public void onProgress(long tileCount) {
                    }
                });
            }
        }
    }

    /** Drops the panel's dialog when the offline list changes. */
    public void release() {
        close();
    }

    /**
     * Returns true so the back press counts as handled once the panel is closed and the state
     * reset.
     */
    public boolean handleBack() {
        close();
        MainPageStateBiz.getInstance().setState(0);
        return true;
    }

    public void close() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
        // Cleared whether or not a dialog was showing, so close also works when show never ran.
        mapControl.getGeoMap().setBusy(false);
        for (int i = 0; i < bars.length; i++) {
            activity.findViewById(bars[i]).setVisibility(barVisibility[i]);
        }
    }
}
