// Stand-in for the map engine's popup: a focusable PopupWindow around a content view.
package mapengine.sdk.android.core.base.map.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class PopupDialog extends PopupWindow {
    public PopupDialog(Context context) {
        super(context);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    public void setView(android.view.View view) {
        setContentView(view);
    }
}
