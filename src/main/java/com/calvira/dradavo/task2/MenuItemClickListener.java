/*
 * Popup menu clicks run onMenuItemClick_try inside the final onMenuItemClick, with exceptions
 * going to onError and then defErrorHandle.
 */
package com.calvira.dradavo.task2;

import android.content.Context;
import android.view.MenuItem;

import com.calvira.dradavo.error.ErrorHandlingBase;

/**
 * Popup menu listener whose exceptions are reported instead of crashing the app.
 */
public abstract class MenuItemClickListener extends ErrorHandlingBase implements android.widget.PopupMenu.OnMenuItemClickListener {
    /**
     * MenuItem carries no context, so the one given at construction is what errors are reported
     * through.
     */
    private final Context context;

    public MenuItemClickListener(Context context) {
        this.context = context;
    }

    @Deprecated
    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        try {
            onMenuItemClick_try(menuItem);
        } catch (Exception e) {
            e.printStackTrace();
            if (!onError(e, context, null)) {
                defErrorHandle(e, context, null);
            }
        }
        // True marks every click as consumed, even one whose handler threw.
        return true;
    }

    public abstract void onMenuItemClick_try(MenuItem menuItem) throws Exception;
}
