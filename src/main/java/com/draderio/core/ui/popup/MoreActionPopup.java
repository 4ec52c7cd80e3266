/*
 * Builds and at once shows a white drop-down list of actions under an anchor view. Each title is
 * paired with the icon at the same position. Each tap is forwarded to the caller's listener, and
 * the popup then closes unless it was told to stay open.
 */
package com.draderio.core.ui.popup;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

/**
 * The "more" menu of a screen: a popup below the anchor listing the actions, each an icon and a
 * title. A pick goes to the listener with its position; unless keepOpen, the popup then closes.
 */
public class MoreActionPopup extends PopupWindow {

    public MoreActionPopup(Activity activity, View anchor, final List<Integer> iconIds, List<String> titles,
                           final boolean keepOpen, final AdapterView.OnItemClickListener listener) {
        super(activity);
        ListView list = new ListView(activity);
        list.setBackgroundColor(Color.WHITE);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, titles) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                row.setTextColor(Color.BLACK);
                // Icons pair with titles by position, so iconIds may be shorter than titles; a row
                // past its end gets 0, which leaves that row with no icon.
                row.setCompoundDrawablesWithIntrinsicBounds(position < iconIds.size() ? iconIds.get(position) : 0, 0, 0, 0);
                return row;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemClick(parent, view, position, id);
                // Dismissal comes after the listener, so the callback runs while the popup is
                // still showing.
                if (!keepOpen) {
                    dismiss();
                }
            }
        });
        setContentView(list);
        // The width is 180dp converted to pixels with the screen density; for example, 540px at
        // density 3.0.
        setWidth((int) (180 * activity.getResources().getDisplayMetrics().density));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        showAsDropDown(anchor);
    }
}
