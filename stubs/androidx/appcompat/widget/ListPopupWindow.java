// Stand-in for androidx.appcompat.widget.ListPopupWindow (AndroidX AppCompat library): the
// framework's ListPopupWindow under the AppCompat name.
package androidx.appcompat.widget;

import android.content.Context;

public class ListPopupWindow extends android.widget.ListPopupWindow {
    public ListPopupWindow(Context context) {
        super(context);
    }
}
