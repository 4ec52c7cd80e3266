package com.draderio.core.action;

/**
 * Told when an action it waits for has happened (a track was uploaded, a list row was acted on).
 */
public interface ActionListener {

    void onAction();
}
