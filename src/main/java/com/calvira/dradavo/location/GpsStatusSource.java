package com.calvira.dradavo.location;

/**
 * A location source whose satellite status a status view shows (the GPS helper).
 */
public interface GpsStatusSource {
}
