/*
 * A ChoiceView whose list is a three-column GridView. The base class fills it with the
 * dictionary's items and wires taps and long presses.
 */
package com.draderio.panel;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.GridView;

import com.draderio.core.data.dictionary.Dictionary;

/**
 * A dictionary's items in a grid of three columns.
 */
public class ChoiceGridView extends ChoiceView {

    public ChoiceGridView(Context context, Dictionary dictionary, ChoiceListener listener, int layoutRes) {
        super(context, dictionary, listener, layoutRes);
    }

    @Override
    protected AbsListView createList(Context context) {
        GridView grid = new GridView(context);
        grid.setNumColumns(3);
        return grid;
    }
}
