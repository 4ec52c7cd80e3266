package stubs.server;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for OBS object storage, path style: the OBS SDK's signed requests (an "AWS" or "OBS"
 * Authorization header) to /{bucket}/{key}, or any request to /obs/{bucket}/{key}. PUT keeps the
 * object and answers its MD5 as the ETag header; GET and HEAD give it back; DELETE removes it.
 * Signatures are not checked.
 */
public final class ObsHandler implements StubServer.Handler {
    private final Map<String, byte[]> objects = new LinkedHashMap<>();

    /** The object stored under bucket and key, or null. */
    public synchronized byte[] object(String bucket, String key) {
        return objects.get(bucket + "/" + key);
    }

    @Override
    public synchronized void handle(Exchange ex) throws IOException {
        String name = ex.sentPath.substring(ex.sentPath.startsWith("/obs/") ? "/obs/".length() : 1);
        byte[] object = objects.get(name);
        switch (ex.method) {
            case "PUT":
            case "POST":
                objects.put(name, ex.upload());
                ex.setHeader("ETag", "\"" + md5(ex.upload()) + "\"");
                ex.send(200, "application/xml", new byte[0]);
                return;
            case "DELETE":
                objects.remove(name);
                ex.send(204, "application/xml", new byte[0]);
                return;
            default:
                if (object == null) {
                    ex.send(404, "application/xml", ("<Error><Code>NoSuchKey</Code><Key>" + name + "</Key></Error>").getBytes("UTF-8"));
                } else {
                    ex.setHeader("ETag", "\"" + md5(object) + "\"");
                    ex.send(200, "application/octet-stream", "HEAD".equals(ex.method) ? new byte[0] : object);
                }
        }
    }

    private static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
