package com.calvira.dradavo.hook;

import android.content.Context;

/**
 * Business work of another module that runs before an action; false stops the action.
 */
public interface ActionHook {
    boolean beforeAction(Context context, String action, Object params);
}
