package cn.dradavo.mapzone.wiget;

import android.view.View;
import android.widget.ListView;

/**
 * An adapter of a DragDropListView that lets its rows be reordered: the handle view it names
 * starts a drag, and the drop reports the row's old and new positions.
 */
public interface DragSortListener {
    void onItemDragStarted(ListView listView, View view, int position, long id);

    void onItemMoved(ListView listView, View view, int fromPosition, int toPosition, long toId);

    int getDragViewId();
}
