package com.lorvetec.common.model;

import com.lorvetec.common.dialog.AutoGpsDialog;

/**
 * Hears each position fix while a form's position source is locating.
 */
public interface FormEvent {
    void onGpsUpdated(AutoGpsDialog.GpsInfo info);
}
