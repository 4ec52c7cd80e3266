// Stand-in for the GPX library's point: latitude, longitude and time.
package lib.gpx.io.model;

import java.util.Date;

public class Waypoint {

    private double latitude;
    private double longitude;
    private Date time;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }
}
