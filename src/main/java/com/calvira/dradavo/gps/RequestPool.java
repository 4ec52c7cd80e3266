package com.calvira.dradavo.gps;

import android.location.GpsStatus;

/**
 * One shared location session that many listeners register with.
 */
public interface RequestPool {

    void addListener(GpsListener listener);

    void removeListener(GpsListener listener);

    GpsStatus getGpsStatus();
}
