/*
 * Builds on SegmentPanel's layer choice with buffer settings. show reveals the buffer controls and
 * hides the round and square end options when APPConfiguration.BufferArea turns them off. run
 * reads the typed distance and the checked end style, then passes both with the chosen layer to
 * the collect tool's startBuffer. A missing, unparsable or non-positive distance ends run with a
 * message and false, so startBuffer is only reached with a distance above 0.
 */
package cn.dradavo.mapzone.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import app.map.layer.FeatureLayer;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.mainpage.MainPageStateBiz;
import com.calvira.dradavo.view.DialogHelper;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * State 38, buffer: the buffer of the selected feature, at the typed distance in metres and with
 * round, flat or square ends, becomes a feature of the chosen layer.
 */
public class BufferPanel extends SegmentPanel {

    public BufferPanel(Context context, View contentView) {
        super(context, contentView);
    }

    @Override
    protected String getTitle() {
        return "生成缓冲区：选择目标图层";
    }

    @Override
    public void show() {
        super.show();
        // The buffer's own controls are set after super.show() and work on the view the base panel
        // prepared. A flag set to false removes that end option with GONE, so it takes no space.
        rootView.findViewById(R.id.ll_buffer_layer_choice_panel).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.rb_round_layer_choice_panel).setVisibility(APPConfiguration.BufferArea.isBufferRound ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.rb_square_layer_choice_panel).setVisibility(APPConfiguration.BufferArea.isBufferSquare ? View.VISIBLE : View.GONE);
    }

    /** The end style: 1 round, 2 flat, 3 square. */
    private int getCapStyle() {
        int checked = ((RadioGroup) rootView.findViewById(R.id.rg_cap_layer_choice_panel)).getCheckedRadioButtonId();
        // Any other id falls back to 1 (round), including -1 when nothing in the group is checked.
        if (checked == R.id.rb_flat_layer_choice_panel) {
            return 2;
        }
        return checked == R.id.rb_square_layer_choice_panel ? 3 : 1;
    }

    @Override
    protected boolean run(FeatureLayer layer, MapControl mapControl) {
        String text = ((EditText) rootView.findViewById(R.id.et_distance_layer_choice_panel)).getText().toString().trim();
        double distance;
        try {
            // Empty text and text that Double.parseDouble rejects both become 0, so the single
            // check below reports them; e.g. "abc" gives 0 and the message, while "25" gives 25.0
            // and passes.
            distance = TextUtils.isEmpty(text) ? 0 : Double.parseDouble(text);
        } catch (NumberFormatException e) {
            distance = 0;
        }
        if (distance <= 0) {
            DialogHelper.showMessage(context, "请输入大于0的缓冲距离");
            return false;
        }
        return MainPageStateBiz.getInstance().getCollectTool().startBuffer(context, layer, mapControl, distance, getCapStyle());
    }
}
