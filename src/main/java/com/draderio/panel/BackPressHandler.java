package com.draderio.panel;

import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

/**
 * An input panel shown over a screen: it is shown, fed a value, and closed by the back key.
 */
public interface BackPressHandler {

    void setContainerId(int containerId);

    void setParentLayout(FrameLayout parentLayout);

    void setValue(String value);

    void setListener(PanelListener listener);

    void setHint(String msg);

    void onTip(String info);

    void show5(FragmentActivity activity);

    /**
     * @return true when the panel closed
     */
    boolean close();

    /**
     * @return true when the back key was used up here
     */
    boolean onBackPressed();
}
