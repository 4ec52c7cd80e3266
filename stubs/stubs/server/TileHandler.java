package stubs.server;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for a web tile server: /tiles/{layer}/{z}/{x}/{y}[.png]. It serves the tiles it was
 * given (addTile, or a PUT to the same path) and answers 404 for any other.
 */
public final class TileHandler implements StubServer.Handler {
    private final Map<String, byte[]> tiles = new LinkedHashMap<>();

    public synchronized void addTile(String layer, int z, int x, int y, byte[] image) {
        tiles.put(layer + "/" + z + "/" + x + "/" + y, image);
    }

    /** Forgets every tile of the layer: the server answers 404 for them again. */
    public synchronized void removeLayer(String layer) {
        tiles.keySet().removeIf(key -> key.startsWith(layer + "/"));
    }

    /** The URL template the tile layers take, with {z}, {x} and {y} left in. */
    public static String template(StubServer server, String layer) {
        return server.url() + "/tiles/" + layer + "/{z}/{x}/{y}.png";
    }

    @Override
    public synchronized void handle(Exchange ex) throws IOException {
        String key = ex.path.substring("/tiles/".length()).replaceFirst("\\.[a-z]+$", "");
        if ("PUT".equals(ex.method)) {
            tiles.put(key, ex.body);
            ex.send(201, "text/plain", new byte[0]);
            return;
        }
        byte[] tile = tiles.get(key);
        if (tile == null) {
            ex.send(404, "text/plain", new byte[0]);
        } else {
            ex.send(200, "image/png", tile);
        }
    }
}
