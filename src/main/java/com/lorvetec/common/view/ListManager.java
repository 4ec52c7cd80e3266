package com.lorvetec.common.view;

import android.content.Context;
import android.view.View;

/**
 * The list screen's item actions; a click on one goes to the listener set here.
 */
public class ListManager {
    private final Context context;
    private View.OnClickListener clickListener;

    public ListManager(Context context) {
        this.context = context;
    }

    public void setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }
}
