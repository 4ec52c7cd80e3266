/*
 * Inflates the layer-choice layout, retitles it and fills its list with one single-choice row per
 * feature (layer name and id) in the features' order, so the checked position indexes features.
 * Both buttons share clickListener. The sure button with a valid checked position calls
 * MapCommandHelper.mergeObjects with that feature. Either button then closes the popup and sets
 * the home state to 0.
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

import app.map.data.FeatureRecord;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.mainpage.MainPageStateBiz;
import cn.dradavo.mapzone.project.MapCommandHelper;
import com.calvira.dradavo.task2.SafeClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * State 33, merge: the selected features are listed and the one picked keeps its attributes in
 * the merged feature.
 */
public class MergePanel {
    private final Context context;
    private final View contentView;
    /**
     * Held by reference, not copied; the list rows and the index check at confirm both read it.
     */
    private final ArrayList<FeatureRecord> features;
    private PopupWindow popupWindow;
    private ListView featureListView;

    public MergePanel(Context context, View contentView, ArrayList<FeatureRecord> features) {
        this.context = context;
        this.contentView = contentView;
        this.features = features;
    }

    public void show() {
        View rootView = LayoutInflater.from(context).inflate(R.layout.panel_layer_choice_layout, null, false);
        ((TextView) rootView.findViewById(R.id.tv_title_layer_choice_panel)).setText("合并：选择保留属性的要素");
        List<String> names = new ArrayList<>();
        for (FeatureRecord feature : features) {
            names.add(feature.getLayerName() + " " + feature.getId());
        }
        featureListView = rootView.findViewById(R.id.lv_layers_layer_choice_panel);
        featureListView.setAdapter(new ArrayAdapter<>(context, R.layout.simple_list_item_single_choice, names));
        // The first row is checked up front, so the first feature is the default one whose
        // attributes are kept.
        if (!names.isEmpty()) {
            featureListView.setItemChecked(0, true);
        }
        rootView.findViewById(R.id.btn_cancel_layer_choice_panel).setOnClickListener(clickListener);
        rootView.findViewById(R.id.btn_sure_layer_choice_panel).setOnClickListener(clickListener);
        // A focusable popup at full width, so it takes touches and key events while it is open.
        popupWindow = new PopupWindow(rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
    }

    private final SafeClickListener clickListener = new SafeClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            int position = featureListView.getCheckedItemPosition();
            // position is -1 when nothing is checked; the range check keeps that, or an index past
            // the list, from reaching features.get.
            if (v.getId() == R.id.btn_sure_layer_choice_panel && position >= 0 && position < features.size()) {
                // The merge's result comes back as an EditResult, which closes this panel; the home
                // then goes back to browsing as on 取消.
                MapCommandHelper.mergeObjects(features.get(position), MapzoneApplication.getInstance().getMapControl());
            }
            dismiss();
            MainPageStateBiz.getInstance().setState(0);
        }
    };

    /**
     * Does nothing before show or after the popup has already gone.
     */
    public void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }
}
