/*
 * Reads the whole request once, when it is built, and folds the query string and body into params.
 * Each reply method sends the headers and closes the body, so a request gets one reply.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Part of the server stand-in (see StubServer): one request as the handlers read it. Query
 * string, url-encoded form and multipart text parts all land in params; multipart file parts in
 * files (by field name, their file names in fileNames).
 */
public final class Exchange {
    public final String method;
    /** The request path with repeated slashes folded into one. */
    public final String path;
    /** The request path as sent (an object key may hold "//"). */
    public final String sentPath;
    public final Map<String, String> params = new LinkedHashMap<>();
    public final Map<String, byte[]> files = new LinkedHashMap<>();
    public final Map<String, String> fileNames = new LinkedHashMap<>();
    public final byte[] body;
    private final HttpExchange http;

    Exchange(HttpExchange http) throws IOException {
        this.http = http;
        this.method = http.getRequestMethod();
        this.sentPath = http.getRequestURI().getPath();
        this.path = sentPath.replaceAll("/{2,}", "/");
        this.body = readAll(http.getRequestBody());
        parseForm(http.getRequestURI().getRawQuery());
        String type = header("Content-Type");
        if (type == null) type = "";
        if (type.startsWith("multipart/")) {
            parseMultipart(type);
        } else if (!type.contains("zip") && !type.contains("octet-stream") && body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8));
        }
    }

    public String header(String name) {
        return http.getRequestHeaders().getFirst(name);
    }

    public String param(String name) {
        return params.get(name);
    }

    /** The path's last segment, e.g. "auth.do". */
    public String endpoint() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The bytes sent as a file: the first file part, else the raw body. */
    public byte[] upload() {
        return files.isEmpty() ? body : files.values().iterator().next();
    }

    public void send(int status, String contentType, byte[] bytes) throws IOException {
        http.getResponseHeaders().set("Content-Type", contentType);
        // A length of -1 tells HttpExchange that no body follows, so an empty reply sends no
        // content.
        http.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = http.getResponseBody()) {
            out.write(bytes);
        }
    }

    public void text(String text) throws IOException {
        send(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    public void json(JsonElement json) throws IOException {
        send(200, "application/json; charset=utf-8", new Gson().toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    public void setHeader(String name, String value) {
        http.getResponseHeaders().set(name, value);
    }

    private void parseForm(String form) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (IllegalArgumentException | IOException e) {
                // A pair with malformed percent escapes is kept undecoded.
                params.put(key, value);
            }
        }
    }

    private void parseMultipart(String type) {
        int at = type.indexOf("boundary=");
        if (at < 0) return;
        // For boundary="abc"; charset=x the quotes are dropped and the text before the first
        // semicolon is kept, which gives abc.
        String boundary = type.substring(at + 9).replace("\"", "").split(";")[0].trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length;
            // A delimiter followed by -- is the closing one, and it ends the parts.
            if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') break;
            partStart += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            if (headersEnd < 0 || headersEnd > next) break;
            String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
            int dataStart = headersEnd + 4;
            int dataEnd = Math.max(dataStart, next - 2); // CRLF before the next delimiter
            byte[] data = java.util.Arrays.copyOfRange(body, dataStart, dataEnd);
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (name != null) {
                if (fileName != null) {
                    files.put(name, data);
                    fileNames.put(name, fileName);
                } else {
                    params.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            start = next;
        }
    }

    private static String attribute(String headers, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
