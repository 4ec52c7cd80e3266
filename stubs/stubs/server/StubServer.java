package stubs.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

/**
 * Stand-in for the servers the program talks to: one JDK HttpServer on a free localhost port,
 * with one handler per backend. Each handler keeps what it is sent and answers from it. The
 * start and the tests start it and point the program's own settings at host().
 */
public final class StubServer {
    /** One backend: answers the requests routed to it. */
    public interface Handler {
        void handle(Exchange exchange) throws IOException;
    }

    private static StubServer running;

    public final MapzoneHandler mapzone = new MapzoneHandler();
    public final PatrolHandler patrol = new PatrolHandler();
    public final LogUploadHandler logs = new LogUploadHandler();
    public final ObsHandler obs = new ObsHandler();
    public final TileHandler tiles = new TileHandler();
    public final MediaHandler media = new MediaHandler();
    public final PointQueryHandler pointQuery = new PointQueryHandler();
    public final DictionaryHandler dictionary = new DictionaryHandler(mapzone);
    public final LicenceHandler licence = new LicenceHandler();
    public final UpdateHandler update = new UpdateHandler();
    private final HttpServer http;

    private StubServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", raw -> {
            try {
                Exchange exchange = new Exchange(raw);
                route(exchange).handle(exchange);
            } catch (RuntimeException | IOException e) {
                byte[] message = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
                raw.sendResponseHeaders(500, message.length);
                raw.getResponseBody().write(message);
            } finally {
                raw.close();
            }
        });
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stub-server");
            thread.setDaemon(true);
            return thread;
        }));
        http.start();
        patrol.serverAddress = host();
        mapzone.media = media;
    }

    /** The one server of this process, started on first use. */
    public static synchronized StubServer start() throws IOException {
        if (running == null) running = new StubServer();
        return running;
    }

    /** "127.0.0.1:port", the form the program's host settings take. */
    public String host() {
        return http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort();
    }

    public String url() {
        return "http://" + host();
    }

    private Handler route(Exchange exchange) {
        String path = exchange.path;
        String signed = exchange.header("Authorization");
        if (path.startsWith("/obs/") || signed != null && (signed.startsWith("AWS ") || signed.startsWith("OBS "))) return obs;
        if (path.contains("/patrol/mobile/app/uploadAppLog")) return logs;
        if (path.contains("/patrol/") || path.matches(".*/(hasUpdateRecord|getTaskListByUserId|uploadTask)$|.*\\.html?")) return patrol;
        if (path.startsWith("/obs/")) return obs;
        if (path.startsWith("/tiles/")) return tiles;
        if (path.startsWith("/fileserver/")) return media;
        if (path.startsWith("/pointquery/")) return pointQuery;
        if (path.contains("/rest/zq/queryChild/")) return dictionary;
        if (path.startsWith("/licence/")) return licence;
        if (path.startsWith("/update/") || path.startsWith(UpdateHandler.FIRMWARE_FILES)) return update;
        return mapzone;
    }
}
