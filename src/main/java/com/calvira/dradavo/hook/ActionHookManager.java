package com.calvira.dradavo.hook;

/**
 * The hooks business modules install before actions by name. This app installs none, so no action
 * finds one.
 */
public class ActionHookManager {
    private static final ActionHookManager instance = new ActionHookManager();

    public static ActionHookManager getInstance() {
        return instance;
    }

    public ActionHook getHook(String action) {
        return null;
    }
}
