package cn.dradavo.mapzone.fragment.plugin;

import android.app.Activity;
import android.view.View;

import java.util.List;

/**
 * A table's own behaviour in the sidebar form: its tools, clicks, Back and visibility.
 */
public interface FormPlugin {

    /** May change the tool names and the [button][container, icon, text] views before they are laid out. */
    void setupTools(String tableName, List<String> tools, View[][] toolButtons);

    /** @return whether the click on the form's view was handled here */
    boolean handleClick(String tableName, View view);

    /** @return whether the tool was handled here */
    boolean handleTool(Activity activity, String tableName, String toolName);

    /** @return whether Back was handled here */
    boolean handleBack(Activity activity, String tableName);

    void onStart(Activity activity, String tableName);

    boolean isVisible(String tableName);
}
