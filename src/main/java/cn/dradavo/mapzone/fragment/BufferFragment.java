/*
 * Draws a buffer of the sketched point or line on the map through a BufferOverlay and applies the
 * user's settings to it. getBufferLayer creates the overlay lazily against the application's map
 * control, and setBufferType keeps the overlay's geometry type in step. createView shows only the
 * cap and side options enabled in APPConfiguration and adds the overlay to the map once. The apply
 * button parses the distance, turns the checked radio buttons into cap and side codes, rebuilds
 * the buffer and refreshes the map. The side group's visibility is decided in createView, so
 * setBufferType should be called before the view is built.
 */
package cn.dradavo.mapzone.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;

import app.map.overlay.BufferOverlay;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.config.APPConfiguration;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.view.DialogHelper;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * The point or line buffer of the collect tool: the sketched points are buffered on the map by the
 * typed distance, with the chosen ends and sides, and the sketch takes the buffer's outline.
 */
public class BufferFragment extends BaseFragment {
    /** 0 buffers a point, 1 a line. */
    private int bufferType;
    /**
     * Created on first use and shared by the type setter, createView and the apply button.
     */
    private BufferOverlay bufferLayer;
    private View rootView;

    public void setBufferType(int bufferType) {
        this.bufferType = bufferType;
        // Goes through the getter, so the overlay exists even when this is called before
        // createView.
        getBufferLayer().setGeometryType(bufferType);
    }

    public int getBufferType() {
        return bufferType;
    }

    public BufferOverlay getBufferLayer() {
        if (bufferLayer == null) {
            bufferLayer = new BufferOverlay(MapzoneApplication.getInstance().getMapControl());
            // The type is also set at creation, covering a type chosen before the overlay existed.
            bufferLayer.setGeometryType(bufferType);
        }
        return bufferLayer;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_buffer_area_layout, container, false);
        rootView.findViewById(R.id.btn_apply_buffer_fragment).setOnClickListener(applyListener);
        rootView.findViewById(R.id.rb_round_buffer_fragment).setVisibility(APPConfiguration.BufferArea.isBufferRound ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.rb_square_buffer_fragment).setVisibility(APPConfiguration.BufferArea.isBufferSquare ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.rb_left_buffer_fragment).setVisibility(APPConfiguration.BufferArea.isBufferLeft ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.rb_right_buffer_fragment).setVisibility(APPConfiguration.BufferArea.isBufferRight ? View.VISIBLE : View.GONE);
        // Sides apply to a line only.
        rootView.findViewById(R.id.rg_side_buffer_fragment).setVisibility(bufferType == 1 ? View.VISIBLE : View.GONE);
        MapControl mapControl = MapzoneApplication.getInstance().getMapControl();
        // The containment check stops a rebuilt view from adding the same overlay to the map
        // twice.
        if (!mapControl.getGeoMap().getLayers().contains(getBufferLayer())) {
            mapControl.addOverlay(getBufferLayer());
        }
        return rootView;
    }

    private final SafeClickListener applyListener = new SafeClickListener() {
        @Override
        public void onClick_try(View v) {
            String text = ((EditText) rootView.findViewById(R.id.et_distance_buffer_fragment)).getText().toString().trim();
            // Blank or unparsable text stays 0 and is rejected below. For example "abc" and "-5"
            // both show the message, while "12.5" is used as typed.
            double distance = 0;
            if (!TextUtils.isEmpty(text)) {
                try {
                    distance = Double.parseDouble(text);
                } catch (NumberFormatException e) {
                    distance = 0;
                }
            }
            if (distance <= 0) {
                DialogHelper.showMessage(getActivity(), "请输入大于0的缓冲距离");
                return;
            }
            // Each group reports -1 when nothing is checked, which falls through to a round cap
            // and both sides.
            int cap = ((RadioGroup) rootView.findViewById(R.id.rg_cap_buffer_fragment)).getCheckedRadioButtonId();
            int side = ((RadioGroup) rootView.findViewById(R.id.rg_side_buffer_fragment)).getCheckedRadioButtonId();
            BufferOverlay layer = getBufferLayer();
            layer.setBufferDistance(distance);
            // JTS end caps: 1 round, 2 flat, 3 square. Sides: 0 both, 1 right, 2 left.
            layer.setEndCapStyle(cap == R.id.rb_flat_buffer_fragment ? 2 : cap == R.id.rb_square_buffer_fragment ? 3 : 1);
            // A point always buffers on both sides, whatever the side group shows.
            layer.setSideMode(bufferType != 1 ? 0 : side == R.id.rb_right_buffer_fragment ? 1 : side == R.id.rb_left_buffer_fragment ? 2 : 0);
            // The type is set again just before the rebuild, so the buffer uses the current type.
            layer.setGeometryType(bufferType);
            layer.rebuildBuffer();
            // The map is redrawn so the new buffer shows at once.
            MapzoneApplication.getInstance().getMapControl().refresh();
        }
    };
}
