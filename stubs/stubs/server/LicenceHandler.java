package stubs.server;

import com.google.gson.JsonObject;

import java.io.IOException;

/**
 * Stand-in for the licence server, under /licence/: it grants nothing. Every request is refused
 * with 403 and {"status":"-1","code":"403","msg":"licence refused"}.
 */
public final class LicenceHandler implements StubServer.Handler {
    @Override
    public void handle(Exchange ex) throws IOException {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "-1");
        reply.addProperty("code", "403");
        reply.addProperty("msg", "licence refused");
        ex.send(403, "application/json; charset=utf-8", reply.toString().getBytes("UTF-8"));
    }
}
