package stubs.server;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app and configuration update server under /update/. It serves what was
 * published to it:
 * - /update/{appId}/check?versionCode=N[&org_bh=X]: the newest release above N whose orgs take in
 *   org_bh (a release with no orgs is for everyone; an org takes in the orgs below it), as
 *   {"update":true,"versionCode","versionName","description","size","sha256","url"}, else
 *   {"update":false};
 * - /update/{appId}/{versionCode}.apk (any extension, e.g. a card firmware's .bin): the release's package;
 * - /update/config/{resourceId}/check?version=N: {"update":true,"version","size","sha256","url"} for a newer
 *   configuration package, else {"update":false};
 * - /update/config/{resourceId}/{version}.zip: the configuration package;
 * - /lht/dradavo/patrolcard/{file}: the file server's copy of a card firmware, the same as
 *   /update/patrolcard/{file}.
 * The sha256 is the package's as published; a package damaged after that no longer matches it.
 * Parameters may come in the query or a form body; anything else answers 404.
 */
public final class UpdateHandler implements StubServer.Handler {
    /** Where the patrol card's firmware files are fetched from. */
    static final String FIRMWARE_FILES = "/lht/dradavo/patrolcard/";

    private static final class Release {
        int version;
        String name, description, sha256;
        List<String> orgs = new ArrayList<>();
        byte[] content;
    }

    private final Map<String, Map<Integer, Release>> apps = new LinkedHashMap<>();
    private final Map<String, Map<Integer, Release>> configs = new LinkedHashMap<>();

    /** A release of appId; orgs (org_bh codes) limit who sees it, none means everyone. */
    public synchronized void publish(String appId, int versionCode, String versionName, String description, byte[] apk, String... orgs) {
        Release release = new Release();
        release.version = versionCode;
        release.name = versionName;
        release.description = description;
        release.content = apk;
        release.sha256 = sha256(apk);
        release.orgs.addAll(java.util.Arrays.asList(orgs));
        apps.computeIfAbsent(appId, key -> new LinkedHashMap<>()).put(versionCode, release);
    }

    /** Takes back every release of appId: its check answers {"update":false} again. */
    public synchronized void withdraw(String appId) {
        apps.remove(appId);
    }

    /** A configuration package (a zip) of resourceId. */
    public synchronized void publishConfig(String resourceId, int version, byte[] zip) {
        Release release = new Release();
        release.version = version;
        release.content = zip;
        release.sha256 = sha256(zip);
        configs.computeIfAbsent(resourceId, key -> new LinkedHashMap<>()).put(version, release);
    }

    @Override
    public synchronized void handle(Exchange ex) throws IOException {
        String path = ex.path.startsWith(FIRMWARE_FILES) ? "/update/patrolcard/" + ex.path.substring(FIRMWARE_FILES.length()) : ex.path;
        String[] parts = path.substring("/update/".length()).split("/");
        boolean config = "config".equals(parts[0]);
        int at = config ? 1 : 0;
        if (parts.length != at + 2) {
            ex.send(404, "text/plain", new byte[0]);
            return;
        }
        Map<Integer, Release> releases = (config ? configs : apps).getOrDefault(parts[at], new LinkedHashMap<>());
        String last = parts[at + 1];
        if (!"check".equals(last)) {
            Release release = releases.get(parseInt(last.replaceFirst("\\.\\w+$", ""), Integer.MIN_VALUE));
            ex.send(release == null ? 404 : 200, "application/octet-stream", release == null ? new byte[0] : release.content);
            return;
        }
        int current = parseInt(ex.param(config ? "version" : "versionCode"), 0);
        String org = ex.param("org_bh");
        Release newest = null;
        for (Release release : releases.values()) {
            if (release.version <= current || newest != null && release.version <= newest.version) continue;
            if (!release.orgs.isEmpty() && !reaches(release.orgs, org)) continue;
            newest = release;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("update", newest != null);
        if (newest != null) {
            reply.addProperty(config ? "version" : "versionCode", newest.version);
            if (!config) {
                reply.addProperty("versionName", newest.name);
                reply.addProperty("description", newest.description);
            }
            reply.addProperty("size", newest.content.length);
            reply.addProperty("sha256", newest.sha256);
            reply.addProperty("url", "http://" + ex.header("Host") + "/update/" + (config ? "config/" : "") + parts[at] + "/"
                    + newest.version + (config ? ".zip" : ".apk"));
        }
        ex.json(reply);
    }

    private static String sha256(byte[] content) {
        try {
            return String.format("%064x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("SHA-256").digest(content)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean reaches(List<String> orgs, String org) {
        for (String allowed : orgs) {
            if (org != null && org.startsWith(allowed)) return true;
        }
        return false;
    }

    private static int parseInt(String text, int otherwise) {
        try {
            return Integer.parseInt(text);
        } catch (RuntimeException e) {
            return otherwise;
        }
    }
}
