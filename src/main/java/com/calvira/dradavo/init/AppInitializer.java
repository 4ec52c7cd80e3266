package com.calvira.dradavo.init;

/**
 * The shared start-up object the patrol home screen makes early; it holds nothing of its own.
 */
public class AppInitializer {
    private static final AppInitializer instance = new AppInitializer();

    public static AppInitializer getInstance() {
        return instance;
    }
}
