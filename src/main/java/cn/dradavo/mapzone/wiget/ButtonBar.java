package cn.dradavo.mapzone.wiget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

/**
 * A row of equal tool buttons (batch select, invert, delete, export, cancel ...). Each item's
 * button carries the item as its tag; a click hands the button and the item's position to the
 * bar's listener.
 */
public class ButtonBar extends LinearLayout {
    private OnBarClickListener onBarClickListener;

    public interface OnBarClickListener {
        void onBarClick(View view, int position);

        void onBarClose();
    }

    /** One button: its type, title and icon (a drawable id as text, or a label text). */
    public static class ButtonBarItem {
        public int type;
        public String title;
        public String icon;

        public ButtonBarItem(int type, String title, String icon) {
            this.type = type;
            this.title = title;
            this.icon = icon;
        }
    }

    public static class BarItem extends ButtonBarItem {
        public BarItem(int type, String title, String icon) {
            super(type, title, icon);
        }
    }

    public ButtonBar(Context context) {
        this(context, null);
    }

    public ButtonBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setOnBarClickListener(OnBarClickListener listener) {
        this.onBarClickListener = listener;
    }

    public void setContent(List<? extends ButtonBarItem> items) {
        removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            ButtonBarItem item = items.get(i);
            ToolButton button = new ToolButton(getContext(), null);
            int iconRes = 0;
            try {
                iconRes = item.icon == null ? 0 : Integer.parseInt(item.icon);
            } catch (NumberFormatException e) {
                // a label text, not a drawable id: the title alone shows
            }
            button.setTextAndIcon(item.title, iconRes);
            button.setTag(item);
            final int position = i;
            button.setOnClickListener(v -> {
                if (onBarClickListener != null) {
                    onBarClickListener.onBarClick(v, position);
                }
            });
            addView(button, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
    }
}
