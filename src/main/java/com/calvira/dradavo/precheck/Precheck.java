package com.calvira.dradavo.precheck;

import android.content.Context;

/**
 * A business check before an action; true means it handled the action and the action is skipped.
 */
public interface Precheck {
    boolean check(Context context, String action, Object params);

    /** Told when the action has run; a check that keeps no state has nothing to do. */
    default void complete(Context context, String action, Object params) {
    }
}
