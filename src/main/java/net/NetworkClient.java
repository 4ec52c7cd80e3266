/*
 * Sends requests over OkHttp. postAction and postLogin enqueue asynchronously with the request
 * object as its own callback, executeAction blocks and returns the raw Response, and uploadFile
 * posts an UploadCallback's body. Without a file, version and param go as form fields; with a
 * file, the file becomes the zip-typed body and version and param move into the URL query. Each
 * call builds a fresh client from the three static timeouts, so a change to them affects later
 * calls only. Only uploadFile uses the certificates, and setCertificates must run before it for
 * them to apply.
 */
package net;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.tls.OkHostnameVerifier;

public class NetworkClient {

    /**
     * Used by uploadFile for the empty body it sends when the callback has no file.
     */
    public static final MediaType PARAM_MEDIA_TYPE = MediaType.parse("application/param; charset=utf-8");

    public static final MediaType ZIP_MEDIA_TYPE = MediaType.parse("application/x-zip; charset=utf-8");

    /**
     * Timeouts are 3600 seconds, one hour each; they are public, static and mutable, so every
     * NetworkClient instance shares them.
     */
    public static int connectTimeoutSeconds = 3600;

    public static int readTimeoutSeconds = 3600;
    public static int writeTimeoutSeconds = 3600;

    /**
     * Both stay null until setCertificates succeeds, and uploadFile checks sslSocketFactory to
     * choose the pinned client or the default one.
     */
    private SSLSocketFactory sslSocketFactory;
    private X509TrustManager trustManager;

    public int postAction(ActionRequest actionRequest) {
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(connectTimeoutSeconds, TimeUnit.SECONDS)//设置连接超时时间
                .readTimeout(readTimeoutSeconds, TimeUnit.SECONDS)//设置读取超时时间
                .writeTimeout(writeTimeoutSeconds, TimeUnit.SECONDS)//设置写的超时时间
                .build();
        Request request;
        // Without a file, the body is a form with exactly two fields, version then param.
        if (actionRequest.getFile() == null) {
            FormBody.Builder paramBuilder = new FormBody.Builder();
            paramBuilder.add("version", actionRequest.getVersion()).add("param", actionRequest.getParam());
            RequestBody formBody = paramBuilder.build();
            request = new Request.Builder()
                    .url(actionRequest.getUrl())
                    .post(formBody)
                    .build();
        } else {
            RequestBody requestBody = RequestBody.create(ZIP_MEDIA_TYPE, actionRequest.getFile());
            String url = String.format("%s?%s=%s&%s=%s", actionRequest.getUrl(), "version", actionRequest.getVersion(), "param", actionRequest.getParam());

            request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();
        }
        // enqueue returns at once; the outcome reaches the request's onResponse or onFailure on an
        // OkHttp worker thread, and the return value is always 0.
        okHttpClient.newCall(request).enqueue(actionRequest);
        return 0;
    }

    /**
     * Blocks the calling thread until the reply arrives. The request's onResponse and onFailure
     * are not invoked here, so the caller parses the returned Response itself and is responsible
     * for closing it.
     */
    public Response executeAction(ActionRequest actionRequest) {
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(connectTimeoutSeconds, TimeUnit.SECONDS)//设置连接超时时间
                .readTimeout(readTimeoutSeconds, TimeUnit.SECONDS)//设置读取超时时间
                .writeTimeout(writeTimeoutSeconds, TimeUnit.SECONDS)//设置写的超时时间
                .build();
        Request request;
        if (actionRequest.getFile() == null) {
            FormBody.Builder paramBuilder = new FormBody.Builder();
            paramBuilder.add("version", actionRequest.getVersion()).add("param", actionRequest.getParam());
            RequestBody formBody = paramBuilder.build();
            request = new Request.Builder()
                    .url(actionRequest.getUrl())
                    .post(formBody)
                    .build();
        } else {
            RequestBody requestBody = RequestBody.create(ZIP_MEDIA_TYPE, actionRequest.getFile());
            String url = String.format("%s?%s=%s&%s=%s", actionRequest.getUrl(), "version", actionRequest.getVersion(), "param", actionRequest.getParam());

            request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();
        }
        Response response = null;
        try {
            // An IOException is printed and swallowed, so a null return means the call failed.
            response = okHttpClient.newCall(request).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Same request shape as postAction, but getVersion on a LoginRequest is always "1".
     */
    public int postLogin(LoginRequest loginRequest) {
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(connectTimeoutSeconds, TimeUnit.SECONDS)//设置连接超时时间
                .readTimeout(readTimeoutSeconds, TimeUnit.SECONDS)//设置读取超时时间
                .writeTimeout(writeTimeoutSeconds, TimeUnit.SECONDS)//设置写的超时时间
                .build();
        Request request;
        if (loginRequest.getFile() == null) {
            FormBody.Builder paramBuilder = new FormBody.Builder();
            paramBuilder.add("version", loginRequest.getVersion()).add("param", loginRequest.getParam());
            RequestBody formBody = paramBuilder.build();
            request = new Request.Builder()
                    .url(loginRequest.getUrl())
                    .post(formBody)
                    .build();
        } else {
            RequestBody requestBody = RequestBody.create(ZIP_MEDIA_TYPE, loginRequest.getFile());
            String url = String.format("%s?%s=%s&%s=%s", loginRequest.getUrl(), "version", loginRequest.getVersion(), "param", loginRequest.getParam());

            request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();
        }
        okHttpClient.newCall(request).enqueue(loginRequest);
        return 0;
    }

    public int uploadFile(UploadCallback uploadCallback) {
        OkHttpClient okHttpClient;
        // The pinned trust setup applies only when setCertificates completed; otherwise the
        // platform default trust is used.
        if (sslSocketFactory != null) {
            okHttpClient = new OkHttpClient.Builder()
                    .sslSocketFactory(sslSocketFactory, trustManager)
                    .hostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            // Delegates to OkHttp's own hostname verifier, so hostname checks
                            // match the default client's behaviour.
                            return OkHostnameVerifier.INSTANCE.verify(hostname, session);
                        }
                    })
                    .connectTimeout(connectTimeoutSeconds, TimeUnit.SECONDS)//设置连接超时时间
                    .readTimeout(readTimeoutSeconds, TimeUnit.SECONDS)//设置读取超时时间
                    .writeTimeout(writeTimeoutSeconds, TimeUnit.SECONDS)//设置写的超时时间
                    .build();
        } else {
            okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(connectTimeoutSeconds, TimeUnit.SECONDS)//设置连接超时时间
                    .readTimeout(readTimeoutSeconds, TimeUnit.SECONDS)//设置读取超时时间
                    .writeTimeout(writeTimeoutSeconds, TimeUnit.SECONDS)//设置写的超时时间
                    .build();
        }
        // With no file, an empty body typed with PARAM_MEDIA_TYPE is posted; otherwise the file is
        // sent as zip content.
        RequestBody requestBody = uploadCallback.getFile() == null ? RequestBody.create(PARAM_MEDIA_TYPE, "") :
                RequestBody.create(ZIP_MEDIA_TYPE, uploadCallback.getFile());

        String url = uploadCallback.getUrl();
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();

        // The reply goes to UploadCallback, whose listener must already be set.
        okHttpClient.newCall(request).enqueue(uploadCallback);
        return 0;
    }

    /**
     * Each stream is parsed as an X.509 certificate and stored in a fresh in-memory keystore under
     * aliases "0", "1" and so on; load(null) creates the empty store. The streams are closed here,
     * so the caller gives up ownership of them. On any exception the stack trace is printed, and
     * sslSocketFactory may remain unset.
     */
    public void setCertificates(InputStream... certificates) {
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null);
            int index = 0;
            for (InputStream certificate : certificates) {
                String certificateAlias = Integer.toString(index++);
                keyStore.setCertificateEntry(certificateAlias, certificateFactory.generateCertificate(certificate));

                try {
                    if (certificate != null) {
                        certificate.close();
                    }
                } catch (IOException e) {
                }
            }

            SSLContext sslContext = SSLContext.getInstance("TLS");

            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

            // The factory is initialised from this keystore alone, so its trust managers accept
            // only the supplied certificates.
            trustManagerFactory.init(keyStore);
            // OkHttp's sslSocketFactory(factory, trustManager) needs the X509 trust manager
            // alongside the factory; the first one the factory returns is used.
            trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];

            sslContext.init
                    (
                            null,
                            trustManagerFactory.getTrustManagers(),
                            new SecureRandom()
                    );

            // Assigned last, so the null check in uploadFile sees a factory only when every
            // earlier step succeeded.
            sslSocketFactory = sslContext.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
