/*
 * Gives every card callback an empty body, so a listener extends this class and overrides only the
 * events it handles; any event it does not override does nothing.
 */
package com.zallabex.zmnmodule.card;

import com.zallabex.zmnmodule.bluetooth2.CardInfo;
import com.zallabex.zmnmodule.bluetooth2.CommandFrame;
import com.zallabex.zmnmodule.bluetooth2.GpsRecord;

import java.util.List;

/** The card's events, each empty here: a listener overrides those it handles. */
public class BluetoothEventAdapter {
    public void onEnabledChanged(boolean enabled) {
    }

    public void onBusyChanged(boolean busy) {
    }

    public void onError(int code, String id) {
    }

    public void onStatusChanged(boolean success, String id) {
    }

    public void onConnectResult(boolean success, String id) {
    }

    public void onConnected(boolean success) {
    }

    /**
     * The two record-list callbacks have the same parameters, so a listener must override the one
     * that is actually fired.
     */
    public void onListUpdated(List<GpsRecord> records, boolean success) {
    }

    public void onRecordsLoaded(List<GpsRecord> records, boolean success) {
    }

    public void onStateChanged(int state) {
    }

    public void onCodeChanged(int code) {
    }

    public void onIndexChanged(int index) {
    }

    /**
     * Progress arrives as an offset within a total, so the completed fraction is offset divided by
     * total.
     */
    public void onProgressUpdate(int offset, int total) {
    }

    public void onDataReceived(GpsRecord point) {
    }

    public void onSessionStarted(CardInfo cardInfo) {
    }

    public void onMessage(String message) {
    }

    /**
     * This overload of onMessage takes command frames instead of text, so overriding one onMessage
     * does not cover the other.
     */
    public void onMessage(List<CommandFrame> frames) {
    }
}
