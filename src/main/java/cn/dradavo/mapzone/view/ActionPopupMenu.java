/*
 * Shows a list of icon-and-title rows in a PopupWindow below an anchor view. The constructors that
 * take lists copy the icons and names, make the window 180 dp wide and as tall as its content, and
 * build the ListView; the one with the boolean also sets the alignment and calls show. A row click
 * goes through getItemClickListener, which closes the window before calling the caller's listener.
 * A subclass may override that method or createContentView to change the rows or the click.
 */
package cn.dradavo.mapzone.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.dradavo.mapzone.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A pop-up list of actions (icon and title a row) under an anchor view. A click on a row dismisses
 * the menu and hands the row's position to the listener. Built with the boolean it shows at
 * once: true puts it under the anchor's left edge (a list row), false lines its right edge up
 * with the anchor's (a toolbar button).
 */
public class ActionPopupMenu extends PopupWindow {
    protected Context context;
    protected View anchorView;
    protected ArrayList<Integer> itemIcons;
    protected ArrayList<String> itemNames;
    protected ListView listView;
    protected float density;
    protected int popupWidth;
    protected int popupHeight;
    protected int maxHeight;
    private boolean alignLeft;
    private final AdapterView.OnItemClickListener itemClickListener;

    public ActionPopupMenu(Context context, View anchorView, AdapterView.OnItemClickListener itemClickListener) {
        super(context);
        this.context = context;
        this.anchorView = anchorView;
        this.itemClickListener = itemClickListener;
        this.density = context.getResources().getDisplayMetrics().density;
        // Focusable and touchable outside, so a touch outside the window or the back key dismisses
        // it.
        setFocusable(true);
        setOutsideTouchable(true);
    }

    public ActionPopupMenu(Context context, View anchorView, List<Integer> icons, List<String> names,
                           AdapterView.OnItemClickListener itemClickListener) {
        this(context, anchorView, itemClickListener);
        // Null icons stay null, and every row then hides its icon. Null names become an empty
        // list, which gives an empty menu instead of a failure in getCount.
        this.itemIcons = icons == null ? null : new ArrayList<>(icons);
        this.itemNames = names == null ? new ArrayList<>() : new ArrayList<>(names);
        // Width in pixels from dp: at density 2.0 this is 360 px. show uses the same value to line
        // up the right edge.
        this.popupWidth = (int) (180 * density);
        this.popupHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        setWidth(popupWidth);
        setHeight(popupHeight);
        setContentView(createContentView());
    }

    public ActionPopupMenu(Context context, View anchorView, List<Integer> icons, List<String> names,
                           boolean alignLeft, AdapterView.OnItemClickListener itemClickListener) {
        this(context, anchorView, icons, names, itemClickListener);
        // Set only after the chained constructors finish and just before show reads it; the other
        // constructors leave it false.
        this.alignLeft = alignLeft;
        show();
    }

    protected AdapterView.OnItemClickListener getItemClickListener() {
        return (parent, view, position, id) -> {
            // The menu is dismissed before the caller's listener runs; with a null listener a
            // click only closes the menu.
            dismiss();
            if (itemClickListener != null) {
                itemClickListener.onItemClick(parent, view, position, id);
            }
        };
    }

    protected View createContentView() {
        View contentView = LayoutInflater.from(context).inflate(R.layout.popup_lvadapter_layout, null);
        listView = contentView.findViewById(R.id.lv_listadapter_popup);
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return itemNames.size();
            }

            @Override
            public Object getItem(int position) {
                return itemNames.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView
                        : LayoutInflater.from(context).inflate(R.layout.item_action_popup_menu, parent, false);
                ImageView icon = row.findViewById(R.id.pop_iv);
                // A row gets an icon only when the icons list reaches its position and holds a
                // non-zero resource id. Otherwise the view is hidden, which also clears an icon
                // left on a reused row.
                Integer resId = itemIcons != null && position < itemIcons.size() ? itemIcons.get(position) : null;
                if (resId != null && resId != 0) {
                    icon.setImageResource(resId);
                    icon.setVisibility(View.VISIBLE);
                } else {
                    icon.setVisibility(View.GONE);
                }
                ((TextView) row.findViewById(R.id.pop_text)).setText(itemNames.get(position));
                return row;
            }
        });
        listView.setOnItemClickListener(getItemClickListener());
        return contentView;
    }

    public void show() {
        if (isShowing() || anchorView == null) {
            return;
        }
        // The x offset counts from the anchor's left edge. With a 100 px anchor and a 360 px menu,
        // -260 puts both right edges together.
        showAsDropDown(anchorView, alignLeft ? 0 : anchorView.getWidth() - popupWidth, 0);
    }
}
