package cn.dradavo.mapzone.fragment.toolhandler;

import android.view.View;

import java.util.List;

import app.map.data.FeatureRecord;
import cn.dradavo.mapzone.fragment.SelectToolFragment;

/**
 * A project's own handling of the selection tool bar: it may set which tools are enabled and take
 * a tool's click before the bar's default handling.
 */
public interface ToolHandler {

    /**
     * @param states 0 split, 1 reshape, 2 merge, 3 photo, 4 navigation, 5 more
     * @return whether the states were set here, so the default rules are skipped
     */
    boolean computeEnabledStates(List<FeatureRecord> records, boolean[] states);

    /** @return whether the click was handled here */
    boolean handleToolClick(View view, String name);

    /** Sets entry.enabled of an extra tool for the selection. */
    void updateToolState(List<FeatureRecord> records, String name, SelectToolFragment.SelectToolEntry entry);
}
