/*
 * Abstract Service base whose onBind creates a LocalBinder for this service on the first call and
 * returns that same binder afterwards.
 */
package com.zallabex.zmnmodule.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class ZmnService extends Service {
    LocalBinder binder = null;


    @Override
    public IBinder onBind(Intent intent) {
        if (binder == null) {
            binder = new LocalBinder(this);
        }
        return binder;
    }
}
