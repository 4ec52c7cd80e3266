/*
 * Binder handed to bound clients so they can reach the running ZmnService instance directly.
 */
package com.zallabex.zmnmodule.service;

import android.os.Binder;

public class LocalBinder extends Binder {
    private ZmnService service;

    public LocalBinder(ZmnService service) {
        this.service = service;
    }

    public ZmnService getService() {
        return service;
    }
}
