// Stand-in for the chat SDK's (com.hyphenate) HTTP client: a plain request, answering its status and body.
package com.hyphenate.cloud;

import android.util.Pair;

import com.hyphenate.exceptions.HyphenateException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class EMHttpClient {
    public static final String GET = "GET";
    private static final EMHttpClient instance = new EMHttpClient();

    public static EMHttpClient getInstance() {
        return instance;
    }

    /**
     * The headers argument is ignored and no token is attached, unlike the SDK, which sends the
     * signed-in user's token.
     */
    public Pair<Integer, String> sendRequestWithToken(String url, Map<String, String> headers, String method) throws HyphenateException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                in.close();
            }
            return new Pair<>(code, out.toString("UTF-8"));
        } catch (Exception e) {
            throw new HyphenateException(300, String.valueOf(e.getMessage()));
        }
    }
}
