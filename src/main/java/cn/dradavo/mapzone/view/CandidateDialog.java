/*
 * Shows the given records as a list in a focusable PopupWindow centred over the anchor view. Each
 * record gets one text row, built from its layer name and id in the same order, so a row's
 * position indexes straight back into records. Tapping a row closes the popup first and then hands
 * that record to the listener, if one is set. The listener is read at tap time, so setListener may
 * come before or after show.
 */
package cn.dradavo.mapzone.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

import app.map.data.FeatureRecord;

/**
 * Lets the user pick one of several features under a tap: each is listed by its layer and id,
 * and the picked one goes to the listener.
 */
public class CandidateDialog {

    public interface CandidateListener {
        void onSelected(FeatureRecord item);
    }

    private final Activity activity;
    private final View anchor;
    private final List<FeatureRecord> records;
    private CandidateListener listener;
    private PopupWindow popup;

    public CandidateDialog(Activity activity, View anchor, List<FeatureRecord> records) {
        this.activity = activity;
        this.anchor = anchor;
        this.records = records;
    }

    public void setListener(CandidateListener listener) {
        this.listener = listener;
    }

    public void show() {
        List<String> labels = new ArrayList<>();
        for (FeatureRecord record : records) {
            labels.add(record.getLayerName() + "  " + record.getId());
        }
        ListView list = new ListView(activity);
        list.setBackgroundColor(Color.WHITE);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // popup is assigned further down in show, before the list is displayed, so it is
                // set by the time any row can be tapped.
                popup.dismiss();
                if (listener != null) {
                    listener.onSelected(records.get(position));
                }
            }
        });
        // 280 dp turned into pixels: at density 2.0 the popup is 560 px wide, while its height
        // follows the list.
        int width = (int) (280 * activity.getResources().getDisplayMetrics().density);
        popup = new PopupWindow(list, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }
}
