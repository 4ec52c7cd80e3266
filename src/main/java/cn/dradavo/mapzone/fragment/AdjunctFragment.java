/*
 * Shows the file names of map attachments in a grid and opens the tapped photo in a detail window.
 * The attachments come from AdjunctManager, filtered by the MZGUIDs of the selected features, or
 * by the current map key when no selected feature has one. reloadAdjuncts fills photoItems first
 * and then mirrors it into the grid adapter, so a grid position is also an index into photoItems.
 * close clears the PHOTOWALLISOPEN setting and then removes the fragment.
 */
package cn.dradavo.mapzone.fragment;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import app.map.data.FeatureRecord;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.view.PhotoDetailWindow;
import app.map.overlay.PhotoWall.PhotoItem;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.task2.ItemClickListener;
import com.calvira.dradavo.task2.SafeClickListener;
import com.draderio.core.data.table.CheckErrorRecord;
import main.java.com.mz_map_adjunct.AdjunctItem;
import main.java.com.mz_map_adjunct.AdjunctManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The photo wall over the map: the photos of the selected features, or of the whole map when
 * nothing is selected; a photo opens in PhotoDetailWindow.
 */
public class AdjunctFragment extends BaseFragment {
    private final Activity hostActivity;
    /**
     * Kept in the same order as the adapter's rows, which the grid's click handler depends on.
     */
    private final List<PhotoItem> photoItems = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    public AdjunctFragment(Activity hostActivity) {
        this.hostActivity = hostActivity;
    }

    public Activity getHostActivity() {
        return hostActivity;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo_wall_layout, container, false);
        adapter = new ArrayAdapter<>(hostActivity, android.R.layout.simple_list_item_1, new ArrayList<>());
        GridView grid = view.findViewById(R.id.gv_photo_wall_fragment);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick_try(android.widget.AdapterView<?> parent, View v, int position, long id) {
                PhotoDetailWindow window = new PhotoDetailWindow(AdjunctFragment.this);
                // The window gets the whole list and the tapped index, so it can start at that
                // photo.
                window.setPhotoList(photoItems, position);
                window.show3();
            }
        });
        view.findViewById(R.id.btn_close_photo_wall_fragment).setOnClickListener(new SafeClickListener() {
            @Override
            public void onClick_try(View v) {
                close();
            }
        });
        // Runs after the adapter exists, so the grid is filled on its first display.
        reloadAdjuncts();
        return view;
    }

    /** The photos are read again from the attachment table. */
    public void reloadAdjuncts() {
        photoItems.clear();
        // Every call replaces the list with a fresh query, so removed attachments disappear and
        // new ones appear.
        for (AdjunctItem item : AdjunctManager.getInstance().query(buildWhere())) {
            photoItems.add(new PhotoItem(item));
        }
        // Before createView the adapter is still null, so only photoItems is refreshed and the
        // grid fills later from createView.
        if (adapter != null) {
            adapter.clear();
            for (PhotoItem item : photoItems) {
                adapter.add(item.adjunct.getFileName());
            }
        }
    }

    /**
     * Each selected feature is cast to FeatureRecord. Records without an MZGUID are skipped.
     * sqlEscapeString quotes each value, so GUIDs a and b give MAIN_BODY_GUID IN ('a','b'). When
     * no GUID is found, the current map key gives MAP_KEY = 'k'.
     */
    private String buildWhere() {
        List<String> guids = new ArrayList<>();
        for (Object selected : MapzoneApplication.getInstance().getMapControl().getGeoMap().getSelectedFeatures()) {
            CheckErrorRecord record = ((FeatureRecord) selected).getRecord();
            if (record != null && record.getValue("MZGUID") != null) {
                guids.add(DatabaseUtils.sqlEscapeString(record.getValue("MZGUID")));
            }
        }
        if (guids.isEmpty()) {
            return "MAP_KEY = " + DatabaseUtils.sqlEscapeString(AppSettings.getInstance().getMapKey());
        }
        return "MAIN_BODY_GUID IN (" + String.join(",", guids) + ")";
    }

    public void refreshItem(int position) {
        // Positions outside photoItems are ignored; a valid one redraws the whole grid, not just
        // that cell.
        if (adapter != null && position >= 0 && position < photoItems.size()) {
            adapter.notifyDataSetChanged();
        }
    }

    /** The wall goes and the map shows again. */
    public void close() {
        // Cleared before the isAdded check, so the flag turns off even when the fragment is not
        // attached.
        AppSettings.getInstance().setBoolean("PHOTOWALLISOPEN", false);
        if (isAdded()) {
            // commitAllowingStateLoss lets the removal go through even after the activity has
            // saved its state.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
