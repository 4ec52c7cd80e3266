/*
 * Value object for one GPS fix: sequence, status, time, heading, coordinates, altitude, speed,
 * accuracy, satellites, battery and signal. Every field is set once in the constructor and read
 * through getters. The only derived value is getSpeed, which turns the stored km/h figure into
 * m/s.
 */
package com.zallabex.zmnmodule.bluetooth2;

public class GpsRecord {
    private int sequence; // 序列号
    private int status;
    private long timestamp;
    private int heading;
    private double latitude;
    private double longitude;
    private float altitude;
    /**
     * Stored exactly as passed in, in km/h; only getSpeed converts it.
     */
    private float speedKmh;
    private float accuracy;
    private int satelliteCount;
    private int batteryLevel;
    private int signalStrength;

    public GpsRecord(
        int sequence, 
        int status, 
        long timestamp, 
        int heading, 
        double latitude, 
        double longitude, 
        float altitude, 
        float speed, 
        float accuracy, 
        int satelliteCount, 
        int batteryLevel,
        int signalStrength
    ) {
        this.sequence = sequence;
        this.status = status;
        this.timestamp = timestamp;
        this.heading = heading;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        // The constructor's speed parameter lands in speedKmh, so callers pass km/h.
        this.speedKmh = speed;
        this.accuracy = accuracy;
        this.satelliteCount = satelliteCount;
        this.batteryLevel = batteryLevel;
        this.signalStrength = signalStrength;
    }

    public int getSignalStrength() {
        return signalStrength;
    }
    public int getBatteryLevel() {
        return batteryLevel;
    }
    public int getSatelliteCount() {
        return satelliteCount;
    }
    public float getAltitude() {
        return altitude;
    }
    public int getSequence() {
        return sequence;
    }
    public int getStatus() {
        return status;
    }
    public double getLongitude() {
        return longitude;
    }
    public double getLatitude() {
        return latitude;
    }
    public float getAccuracy() {
        return accuracy;
    }
    /**
     * Divides by 3.6 in double precision, so 36 km/h returns 10.0 m/s. A zero speed is returned as
     * is.
     */
    public float getSpeed() { // 将接收到的速度 km/h -> m/s
        if (speedKmh != 0) {
            return (float)((double)speedKmh / 3.6d);
        }
        return speedKmh;
    }
    public long getTimestamp() {
        return timestamp;
    }
    public int getHeading() {
        return heading;
    }
}
