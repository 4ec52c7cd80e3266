package com.zallabex.zmnmodule.main.track;

import android.location.Location;

/**
 * The page that hosts a patrol track (XHMainActivity): it takes the track's positions and the
 * card track's continue, finish, stop and reset steps.
 */
public interface TrackCallback {
    void onLocationReceived(Location location);

    void continueCardTrack();

    void finishCardTrack();

    void onStopTrack(boolean connected);

    void onTrackReset();
}
