package com.mzauthorization;

import android.content.Context;

import com.mzauthorization.util.InfoEncoder;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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

    /** The request as an HTML form body; the device info goes encoded. */
    String toForm() throws IOException {
        String deviceInfo = new String(Files.readAllBytes(uidFile.toPath()), StandardCharsets.UTF_8);
        String uid = uidFile.getName().replace("UUID_", "").replace(".uid", "");
        return field("uid", uid) + "&" + field("phone", phone) + "&" + field("clientType", clientType)
                + "&" + field("productId", productId) + "&" + field("code", code)
                + "&" + field("appName", appName) + "&" + field("intranet", String.valueOf(intranet))
                + "&" + field("deviceInfo", InfoEncoder.encode(deviceInfo));
    }

    private static String field(String name, String value) throws UnsupportedEncodingException {
        return name + "=" + URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
