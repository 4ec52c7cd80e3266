package com.mzauthorization;

/**
 * Told the end of each licence check or activation. data is null when there is no licence file.
 */
public interface AuthCallback {
    void onFailed(AuthorizationData data, long resetTimestamp);

    void onSucceeded(AuthorizationData data);
}
