package com.mzauthorization;

import android.content.Context;

/**
 * The activation request under the name the licence screen builds it by.
 */
public class ActivationRequest extends AuthorizationRequest {
    public ActivationRequest(Context context, String uidFilePath, String phone, String clientType,
                             String productId, String code, String appName) {
        super(context, uidFilePath, phone, clientType, productId, code, appName);
    }
}
