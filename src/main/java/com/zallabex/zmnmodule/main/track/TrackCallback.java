package com.zallabex.zmnmodule.main.track;

/**
 * Marks the page that hosts a patrol track (XHMainActivity); the patrol code reaches it through
 * this type.
 */
public interface TrackCallback {
}
