package com.mzauthorization;

/**
 * A screen that shows the licence: told after an activation and after a verification.
 */
public interface AuthorizationListener {
    void onAuthorizationUpdated(LicenseInfo license, long expirationDate);

    void onAuthorizationChecked(LicenseInfo license);
}
