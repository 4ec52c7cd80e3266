package com.mzauthorization;

/**
 * The licence as the screens show it. Licence type 1 is permanent, 2 is limited in time.
 */
public class LicenseInfo extends AuthorizationFile {
    public String getAppId() {
        return productId;
    }

    public int getLicenseType() {
        return licenseType;
    }
}
