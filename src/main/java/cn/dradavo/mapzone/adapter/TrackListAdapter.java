/*
 * Holds two independent sets: selected, the TrackRecord objects picked in modes 1 and 2, and
 * shown, the create-time strings of tracks shown on the map in mode 0. getView binds each row's
 * check box to one set or the other, depending on the mode, and in mode 0 it also posts a
 * LayerOptions event. requestExport posts the export event, and the screen can then read
 * getSelectedTracks. setMode always clears the picks, and setList clears them only when asked;
 * neither call touches shown.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.track.TrackManager;
import app.track.TrackRecord;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.callback.data.LayerOptions;

/**
 * The saved tracks of TrackRecordActivity. Mode 0 is the plain list, where a row's check box shows
 * or hides the track on the map; mode 1 (delete) and mode 2 (export) let rows be picked. The
 * screen is told through EventBus with LayerOptions: size 1 shows or hides the track at position
 * unit, size 0 exports the picked tracks.
 */
public class TrackListAdapter extends BaseAdapter {
    private final Context context;
    private List<TrackRecord> tracks;
    /**
     * Picked tracks; getSelectedTracks filters this set against the current list.
     */
    private final Set<TrackRecord> selected = new HashSet<>();
    /**
     * Keyed by getTrackCreateTime, so a track stays shown when setList supplies new TrackRecord
     * objects with the same create time.
     */
    private final Set<String> shown = new HashSet<>();
    private int mode;

    public TrackListAdapter(Context context, List<TrackRecord> tracks) {
        this.context = context;
        this.tracks = tracks == null ? new ArrayList<TrackRecord>() : tracks;
    }

    public void setList(List<TrackRecord> tracks, boolean clearSelection) {
        this.tracks = tracks == null ? new ArrayList<TrackRecord>() : tracks;
        if (clearSelection) {
            selected.clear();
        }
        notifyDataSetChanged();
    }

    public void setMode(int mode) {
        this.mode = mode;
        selected.clear();
        notifyDataSetChanged();
    }

    public ArrayList<TrackRecord> getSelectedTracks() {
        ArrayList<TrackRecord> result = new ArrayList<>();
        // Walks the list rather than the set, so the result is in list order and leaves out picked
        // tracks that are no longer in the list.
        for (TrackRecord track : tracks) {
            if (selected.contains(track)) {
                result.add(track);
            }
        }
        return result;
    }

    public boolean hasSelected() {
        return !getSelectedTracks().isEmpty();
    }

    public void selectAll() {
        selected.addAll(tracks);
        notifyDataSetChanged();
    }

    public void invertSelection() {
        for (TrackRecord track : tracks) {
            // remove returns false for an unpicked track, which is then added; e.g. picks {A} over
            // tracks A, B and C become {B, C}.
            if (!selected.remove(track)) {
                selected.add(track);
            }
        }
        notifyDataSetChanged();
    }

    public void requestExport() {
        LayerOptions options = new LayerOptions(0);
        options.size = 0;
        EventBus.getDefault().post(options);
    }

    @Override
    public int getCount() {
        return tracks.size();
    }

    @Override
    public TrackRecord getItem(int position) {
        // A position outside the list gives null instead of throwing.
        return position >= 0 && position < tracks.size() ? tracks.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.track_list_item, parent, false);
        }
        final TrackRecord track = tracks.get(position);
        ((TextView) convertView.findViewById(R.id.track_item_name)).setText(track.getTrackName());
        ((TextView) convertView.findViewById(R.id.track_item_time)).setText(track.getStartTime());
        ((TextView) convertView.findViewById(R.id.track_item_distance))
            .setText(TrackManager.getInstance().formatDistanceText(track.getDistance()));
        CheckBox check = (CheckBox) convertView.findViewById(R.id.track_item_check);
        // Cleared before setChecked; otherwise restoring a recycled row's state would fire the
        // previous row's listener and change its set or post an event.
        check.setOnCheckedChangeListener(null);
        check.setChecked(mode == 0 ? shown.contains(track.getTrackCreateTime()) : selected.contains(track));
        check.setOnCheckedChangeListener((button, checked) -> {
            if (mode != 0) {
                if (checked) {
                    selected.add(track);
                } else {
                    selected.remove(track);
                }
                return;
            }
            if (checked) {
                shown.add(track.getTrackCreateTime());
            } else {
                shown.remove(track.getTrackCreateTime());
            }
            LayerOptions options = new LayerOptions(position);
            options.size = 1;
            options.enabled = checked;
            EventBus.getDefault().post(options);
        });
        return convertView;
    }
}
