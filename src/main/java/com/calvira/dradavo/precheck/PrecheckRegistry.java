package com.calvira.dradavo.precheck;

/**
 * The checks business modules register before actions by name. This app registers none, so no
 * action finds one.
 */
public class PrecheckRegistry {
    private static final PrecheckRegistry instance = new PrecheckRegistry();

    public static PrecheckRegistry getInstance() {
        return instance;
    }

    public Precheck getPrecheck(String action) {
        return null;
    }
}
