/*
 * A Runnable whose run method does nothing when it is invoked.
 */
package com.zallabex.zmnmodule.adapter;

class IdleTask implements Runnable {

    @Override
    public void run() {
    }
}
