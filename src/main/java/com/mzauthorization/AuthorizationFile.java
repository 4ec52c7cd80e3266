package com.mzauthorization;

/**
 * The licence (.lic) file as the last check read it.
 */
public class AuthorizationFile extends AuthorizationData {
    public String getProductId() {
        return productId;
    }

    public String getEndDate() {
        return endDate;
    }
}
