package com.calvira.dradavo.gps;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Receives what the location source reports: positions, provider changes and, where a listener
 * wants them, the satellite counts and NMEA sentences.
 */
public interface GpsListener extends LocationListener {

    @Override
    void onLocationChanged(Location location);

    @Override
    void onProviderDisabled(String provider);

    @Override
    void onProviderEnabled(String provider);

    @Override
    void onStatusChanged(String provider, int status, Bundle extras);

    default void onSatelliteStatus(int inuse, int signal) {
    }

    default void onNmeaMessage(long timestamp, String nmeaSentence) {
    }
}
