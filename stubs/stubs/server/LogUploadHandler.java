package stubs.server;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the log upload server (patrol/mobile/app/uploadAppLog): keeps each log file with
 * the fields sent beside it, and answers {"success":true} when a non-empty file came.
 */
public final class LogUploadHandler implements StubServer.Handler {
    /** One upload: its form fields, the file's name and bytes. */
    public static final class Log {
        public final Map<String, String> fields;
        public final String fileName;
        public final byte[] content;

        Log(Map<String, String> fields, String fileName, byte[] content) {
            this.fields = fields;
            this.fileName = fileName;
            this.content = content;
        }
    }

    private final List<Log> logs = new ArrayList<>();

    public synchronized List<Log> logs() {
        return new ArrayList<>(logs);
    }

    @Override
    public synchronized void handle(Exchange ex) throws IOException {
        byte[] file = ex.files.get("file");
        JsonObject reply = new JsonObject();
        if (file == null || file.length == 0) {
            reply.addProperty("success", false);
            reply.addProperty("msg", "没有日志文件");
        } else {
            logs.add(new Log(new LinkedHashMap<>(ex.params), ex.fileNames.get("file"), file));
            reply.addProperty("success", true);
        }
        ex.json(reply);
    }
}
