/*
 * Answers each child query from MapzoneHandler's shared region map. pid is the parent's id, and
 * level counts parent links up to a region that has no parent.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;

/**
 * Stand-in for the region dictionary server: .../rest/zq/queryChild/{year}/{code}/{flag} answers
 * {"child":[{id, code, name, pid, level}...]} from the region tree the mapzone handler holds.
 */
public final class DictionaryHandler implements StubServer.Handler {
    private final MapzoneHandler regions;

    DictionaryHandler(MapzoneHandler regions) {
        this.regions = regions;
    }

    @Override
    public void handle(Exchange ex) throws IOException {
        String[] parts = ex.path.substring(ex.path.indexOf("/queryChild/") + "/queryChild/".length()).split("/");
        String code = parts.length > 1 ? parts[1] : "";
        MapzoneHandler.Region parent = regions.regions.get(code);
        JsonArray children = new JsonArray();
        for (MapzoneHandler.Region region : regions.children(code)) {
            JsonObject child = new JsonObject();
            child.addProperty("id", String.valueOf(region.id));
            child.addProperty("code", region.code);
            child.addProperty("name", region.name);
            child.addProperty("pid", parent == null ? "" : String.valueOf(parent.id));
            child.addProperty("level", depth(region));
            children.add(child);
        }
        JsonObject reply = new JsonObject();
        reply.add("child", children);
        ex.json(reply);
    }

    private int depth(MapzoneHandler.Region region) {
        int depth = 0;
        for (MapzoneHandler.Region at = region; at != null && at.parentCode != null; at = regions.regions.get(at.parentCode)) depth++;
        return depth;
    }
}
