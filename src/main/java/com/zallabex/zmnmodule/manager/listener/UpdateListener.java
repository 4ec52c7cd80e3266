/*
 * One-method callback interface with a no-argument onUpdate notification.
 */
package com.zallabex.zmnmodule.manager.listener;

public interface UpdateListener {

    void onUpdate();
}
