package com.lorvetec.common.form.ui.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.lorvetec.common.form.ui.adapter.FormDataAdapter;

/**
 * A window of the given size that lists a record's form values over the screen; a touch outside
 * closes it.
 */
public class FormPopupWindow extends PopupWindow {
    private final ListView listView;

    public FormPopupWindow(Context context, int width, int height) {
        super(new ListView(context), width, height, false);
        listView = (ListView) getContentView();
        setBackgroundDrawable(new ColorDrawable(0xF0FFFFFF));
        setOutsideTouchable(true);
    }

    /**
     * Shows the window with its top left corner at x, y of the anchor's window.
     */
    public void showAt(View anchor, int x, int y) {
        showAtLocation(anchor, Gravity.TOP | Gravity.START, x, y);
    }

    public void setAdapter(FormDataAdapter adapter) {
        listView.setAdapter(adapter);
    }
}
