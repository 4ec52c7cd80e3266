package com.zallabex.zmnmodule.card;

import com.zallabex.zmnmodule.bluetooth2.GpsRecord;

import java.util.List;

/** Receives the track records read from the card; complete is false when the transfer failed. */
public class RecordListener {
    public void onRecordsLoaded(List<GpsRecord> records, boolean complete) {
    }
}
