/*
 * One shared holder for an address and a latitude/longitude pair, plus a factory for a fixed
 * default map envelope.
 */
package com.zallabex.zmnmodule.manager.session;

import app.map.geometry.Envelope;
import app.geometry.crs.CoordinateSystem;

public class LocationCache {
    private static LocationCache instance;
    private String address;
    /**
     * Both coordinates start at -1 and change only through their setters.
     */
    private double latitude = -1;
    private double longitude = -1;

    private LocationCache() {

    }

    public static LocationCache getInstance() {
        if (instance == null) {
            synchronized (LocationCache.class) {
                if (instance == null) {
                    instance = new LocationCache();
                }
            }
        }
        return instance;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public Envelope createDefaultLocation() {
        // Builds a new envelope on each call in the default coordinate system, zero-initialised
        // and then given fixed bounds: X from 73.635679 to 135.744953 and Y from 4.021766 to
        // 53.684336.
        Envelope envelope = new Envelope(CoordinateSystem.getDefault(), 0, 0, 0, 0);
        envelope.setMinX(73.635679);
        envelope.setMinY(4.021766);
        envelope.setMaxX(135.744953);
        envelope.setMaxY(53.684336);
        return envelope;
    }


}
