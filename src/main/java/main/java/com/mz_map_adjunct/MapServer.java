package main.java.com.mz_map_adjunct;

import android.text.TextUtils;

/**
 * The server attachments are downloaded from: host (and port) and the folder path under it.
 */
public class MapServer {

    private final String host;
    private final String path;
    private final boolean allowed;

    public MapServer(String host, String path, boolean allowed) {
        this.host = host == null ? "" : host;
        this.path = path == null ? "" : path;
        this.allowed = allowed;
    }

    public String getHost() {
        return host;
    }

    public String getPath() {
        return path;
    }

    /** Downloads are allowed and a host is set. */
    public boolean isReady() {
        return allowed && !TextUtils.isEmpty(host);
    }
}
