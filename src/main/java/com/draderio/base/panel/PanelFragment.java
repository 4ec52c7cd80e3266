package com.draderio.base.panel;

import androidx.fragment.app.Fragment;

/**
 * A panel of the main screen that shows the data it is handed.
 */
public class PanelFragment extends Fragment {

    private Object data;

    public void setData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    public boolean isDataEmpty() {
        return data == null;
    }
}
