package com.mzauthorization;

import android.content.Context;

import com.mzauthorization.util.InfoEncoder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.FormBody;

/**
 * An activation asked of the licence server: the device's UID file, the user's phone, the client
 * type, the product id, the activation code and the app name.
 */
public class AuthorizationRequest {
    final File uidFile;
    private final String phone;
    private final String clientType;
    private final String productId;
    private final String code;
    private final String appName;
    private boolean intranet;

    public AuthorizationRequest(Context context, String uidFilePath, String phone, String clientType,
                                String productId, String code, String appName) {
        this.uidFile = new File(uidFilePath);
        this.phone = phone;
        this.clientType = clientType;
        this.productId = productId;
        this.code = code;
        this.appName = appName;
    }

    public void setIntranet(boolean intranet) {
        this.intranet = intranet;
    }

    /** The request as an HTML form; the device info goes encoded. */
    FormBody toForm() throws IOException {
        String deviceInfo = new String(Files.readAllBytes(uidFile.toPath()), StandardCharsets.UTF_8);
        return new FormBody.Builder()
                .add("uid", uidFile.getName().replace("UUID_", "").replace(".uid", ""))
                .add("phone", phone).add("clientType", clientType).add("productId", productId)
                .add("code", code).add("appName", appName).add("intranet", String.valueOf(intranet))
                .add("deviceInfo", InfoEncoder.encode(deviceInfo)).build();
    }
}
