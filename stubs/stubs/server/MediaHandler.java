package stubs.server;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the media file server under /fileserver/: imgupload.do keeps the uploaded file at
 * {tableName}/{mzguid}/{file name} and answers {"status":true,"url":...}; the files of the data
 * server's attachment packages are kept at their paths in the package; a GET of /fileserver/{path}
 * gives a kept file back, 404 otherwise.
 */
public final class MediaHandler implements StubServer.Handler {
    private final Map<String, byte[]> files = new LinkedHashMap<>();

    public synchronized byte[] file(String path) {
        return files.get(path);
    }

    /** Keeps a file at path: one of an attachment package the data server received, or one a run gives the server. */
    public synchronized void keep(String path, byte[] file) {
        files.put(path, file);
    }

    @Override
    public synchronized void handle(Exchange ex) throws IOException {
        if (ex.path.endsWith("/imgupload.do")) {
            JsonObject reply = new JsonObject();
            byte[] file = ex.files.get("file");
            if (file == null) {
                reply.addProperty("status", false);
                reply.addProperty("msg", "没有文件");
            } else {
                String path = ex.param("tableName") + "/" + ex.param("mzguid") + "/" + ex.fileNames.get("file");
                files.put(path, file);
                reply.addProperty("status", true);
                reply.addProperty("url", "/fileserver/" + path);
            }
            ex.json(reply);
            return;
        }
        byte[] file = files.get(ex.path.substring("/fileserver/".length()));
        ex.send(file == null ? 404 : 200, "application/octet-stream", file == null ? new byte[0] : file);
    }
}
