/*
 * Callback interface that receives a new android.location.Location when the location changes.
 */
package com.zallabex.zmnmodule.manager.session;

import android.location.Location;

public interface LocationCallback {
    void onLocationChanged(Location location);
}
