/*
 * A ChoiceView whose list is a plain ListView. All adapter, click and selection handling comes
 * from the base class.
 */
package com.draderio.panel;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.ListView;

import com.draderio.core.data.dictionary.Dictionary;

/**
 * A dictionary's items one a row.
 */
public class ChoiceListView extends ChoiceView {

    public ChoiceListView(Context context, Dictionary dictionary, ChoiceListener listener, int layoutRes) {
        super(context, dictionary, listener, layoutRes);
    }

    @Override
    protected AbsListView createList(Context context) {
        return new ListView(context);
    }
}
