/*
 * The constructor calls the subclass's createList, so that method runs before any subclass field
 * is set and can rely only on its Context argument. The dictionary's items, or none for a null
 * dictionary, feed a DictionaryAdapter. Taps and long presses pass the adapter's item at that
 * position to the listener. setItems tells the adapter which items to mark as selected.
 */
package com.draderio.panel;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.draderio.core.data.dictionary.Dictionary;
import com.draderio.core.data.dictionary.DictionaryItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A dictionary's items in a list or grid; a tap picks an item, the selected ones are marked.
 */
public abstract class ChoiceView extends FrameLayout {
    protected final DictionaryAdapter adapter;
    protected final ChoiceListener listener;
    private final ArrayList<DictionaryItem> selected = new ArrayList<>();

    protected ChoiceView(Context context, Dictionary dictionary, ChoiceListener listener, int layoutRes) {
        super(context);
        this.listener = listener;
        List<DictionaryItem> items = dictionary == null ? new ArrayList<DictionaryItem>() : dictionary.getItems();
        adapter = new DictionaryAdapter(context, items);
        AbsListView list = createList(context);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener may be null; the items are still shown, but picks reach no one.
                if (ChoiceView.this.listener != null) {
                    ChoiceView.this.listener.onItemSelected(adapter.getItem(position));
                }
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (ChoiceView.this.listener != null) {
                    ChoiceView.this.listener.onItemLongClick(adapter.getItem(position));
                }
                // Returning true consumes the long press, even without a listener, so no tap is
                // reported after it.
                return true;
            }
        });
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract AbsListView createList(Context context);

    public void setChoiceMode(int choiceMode) {
        adapter.setChoiceMode(choiceMode);
    }

    public void setItems(List<DictionaryItem> items) {
        // The items are copied into the view's own list, so later changes to the caller's list do
        // not reach the adapter. A null list clears every mark, which is what clear uses.
        selected.clear();
        if (items != null) {
            selected.addAll(items);
        }
        adapter.setSelectedItems(selected);
    }

    public void clear() {
        setItems(null);
    }
}
