package com.mzauthorization;

/**
 * What a check of the licence file found: the status (1 valid, 0 not matching, -1 expired,
 * -2 local time turned back, -3 local time file changed, -4 UID file not of this device), the
 * licence's fields, and the time the check ran.
 */
public class AuthorizationData {
    int status;
    String productId;
    String uid;
    String startDate;
    String endDate;
    int licenseType;
    String subModuleId;
    long currentTime;

    public int getStatus() {
        return status;
    }

    public String getStartDate() {
        return startDate;
    }

    /** yyyyMMdd */
    public String getExpireDate() {
        return endDate;
    }

    /** The local time of the check, in milliseconds. */
    public long getCurrentTime() {
        return currentTime;
    }
}
