package com.draderio.core.action;

/**
 * Hears that something it waits for has happened (a track upload that changed the track list).
 */
public interface ActionListener {
    void onAction();
}
