package stubs.server;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the app update server under /update/: it serves the versions published to it.
 * GET /update/{appId}/latest answers {"versionCode", "versionName", "description", "url"} of the
 * highest version published, or 404 when none; GET /update/{appId}/{versionCode}.apk gives the
 * package back.
 */
public final class UpdateHandler implements StubServer.Handler {
    private static final class Release {
        int versionCode;
        String versionName, description;
        byte[] apk;
    }

    private final Map<String, Map<Integer, Release>> apps = new LinkedHashMap<>();

    public synchronized void publish(String appId, int versionCode, String versionName, String description, byte[] apk) {
        Release release = new Release();
        release.versionCode = versionCode;
        release.versionName = versionName;
        release.description = description;
        release.apk = apk;
        apps.computeIfAbsent(appId, key -> new LinkedHashMap<>()).put(versionCode, release);
    }

    @Override
    public synchronized void handle(Exchange ex) throws IOException {
        String[] parts = ex.path.substring("/update/".length()).split("/");
        Map<Integer, Release> releases = apps.get(parts[0]);
        Release latest = null;
        if (releases != null) {
            for (Release release : releases.values()) {
                if (latest == null || release.versionCode > latest.versionCode) latest = release;
            }
        }
        if (parts.length > 1 && parts[1].endsWith(".apk")) {
            Release release = releases == null ? null : releases.get(Integer.valueOf(parts[1].replace(".apk", "")));
            ex.send(release == null ? 404 : 200, "application/vnd.android.package-archive", release == null ? new byte[0] : release.apk);
            return;
        }
        if (latest == null) {
            ex.send(404, "application/json", new byte[0]);
            return;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("versionCode", latest.versionCode);
        reply.addProperty("versionName", latest.versionName);
        reply.addProperty("description", latest.description);
        reply.addProperty("url", "http://" + ex.header("Host") + "/update/" + parts[0] + "/" + latest.versionCode + ".apk");
        ex.json(reply);
    }
}
