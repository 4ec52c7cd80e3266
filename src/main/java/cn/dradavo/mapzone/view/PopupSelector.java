package cn.dradavo.mapzone.view;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;

/**
 * A drop-down choice list under a field: as wide as the field, at most the given number of rows
 * high (the rest scrolls); a choice closes it and hands the position on.
 */
public class PopupSelector extends ActionPopupMenu {
    private static final int ROW_HEIGHT_DP = 45;

    public PopupSelector(Context context, int visibleRows, View anchorView, List<String> labels, List<Integer> icons,
                         AdapterView.OnItemClickListener itemClickListener) {
        super(context, anchorView, icons, labels, itemClickListener);
        if (anchorView.getWidth() > 0) {
            popupWidth = anchorView.getWidth();
            setWidth(popupWidth);
        }
        if (itemNames.size() > visibleRows) {
            popupHeight = (int) (visibleRows * ROW_HEIGHT_DP * density);
            setHeight(popupHeight);
        }
    }
}
