/*
 * Imitates the patrol backend in memory: the setup methods fill the users, passwords, tasks,
 * notices, templates, icons and pages; handle answers requests from those maps and logs what they
 * sent; and the read methods hand copies back for checks. handle picks a branch from the path and
 * its last segment. Pages, device calls, the task API, templates and icons, call-usage reports and
 * the token-free endpoints are handled first, then userLogin.do, and every request after that
 * needs a token that only a successful login puts into tokens. record logs each token-checked
 * request under its endpoint name before the switch, so records() shows the request even if its
 * branch fails afterwards. Most answers are Base64 of a status code followed by JSON, built by
 * encoded, while the device, task and track-page branches answer plain JSON. handle and every
 * public method are synchronized on the instance, so the shared maps only change under that one
 * lock.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the patrol server (patrol/mobile/webService/..., patrol/mobile/device/...,
 * patrol/mobile/app/uploadAppInfo, patrol/mobile/trtccalling, the heartbeat, the uploaded tracks (track/page), the task API, event templates and
 * icons, and the patrol help pages). It keeps users, tokens, templates, icons, tasks, the rows of dataTableOpt.do and what
 * each endpoint is sent (tracks, positions, events, attachments, device bindings, app info) and
 * answers from it. webService answers are Base64 of "<code>{json}" or "<code>[json]" (0 is
 * success, 1 a wrong password, 9 an unknown token); device answers are {"code":"1000","datas":...}.
 */
public final class PatrolHandler implements StubServer.Handler {
    /** The salt the client appends before its MD5 digest of the password. */
    private static final String DIGEST_SALT = "{SALT_PLACEHOLDER}";

    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    /** The password digests (MD5 of password and salt, as the client sends them). */
    private final Map<String, String> passwords = new LinkedHashMap<>();
    private final Map<String, String> tokens = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> records = new LinkedHashMap<>();
    private final Map<String, JsonObject> positions = new LinkedHashMap<>();
    private final List<JsonObject> tasks = new ArrayList<>();
    private final List<JsonObject> notices = new ArrayList<>();
    /** Card bindings: each team leader's members by user id. */
    private final Map<String, Map<String, JsonObject>> teams = new LinkedHashMap<>();
    private final Map<String, Integer> workTypes = new LinkedHashMap<>();
    private final Map<String, JsonArray> cardTracks = new LinkedHashMap<>();
    private final Map<String, byte[]> templates = new LinkedHashMap<>();
    private final Map<String, byte[]> icons = new LinkedHashMap<>();
    /** The rows dataTableOpt.do adds, updates and deletes, by table and GUID. */
    private final Map<String, Map<String, JsonObject>> tables = new LinkedHashMap<>();
    private final Map<String, byte[]> pages = new LinkedHashMap<>();
    /** The mapzone address a login hands out (server_address). */
    public String serverAddress = "";

    /** A patrol user; info holds the fields a login and getLoginUserInfo.do return (user_id, real_name, org_bh...). */
    public synchronized void addUser(String phone, String password, JsonObject info) {
        JsonObject user = info.deepCopy();
        user.addProperty("tel", phone);
        if (!user.has("user_id")) user.addProperty("user_id", "u" + (users.size() + 1));
        // a user given no role is a patrol member (role 1; 2 is an admin)
        if (!user.has("user_role")) user.addProperty("user_role", "1");
        users.put(phone, user);
        passwords.put(phone, digest(password));
    }

    // accounts the server has switched off
    private final java.util.Set<String> disabled = new java.util.HashSet<>();

    /** Switches a user's account off: its logins answer code 2 (账号未启用). */
    public synchronized void disable(String phone) {
        disabled.add(phone);
    }

    /** Where a user is (as its phone's last sendUserPosition.do says). */
    public synchronized void place(String phone, double lon, double lat) {
        JsonObject at = new JsonObject();
        at.addProperty("x", lon);
        at.addProperty("y", lat);
        at.addProperty("ts", now());
        positions.put(phone, at);
    }

    /** A task handed to a user: it needs taskId and allotedUserId; its updateTime is set now. */
    public synchronized void addTask(JsonObject task) {
        JsonObject copy = task.deepCopy();
        copy.addProperty("updateTime", now());
        tasks.add(copy);
    }

    /** A business (event) template's JSON, fetched by its key through v2/getBusinessJson.do. */
    public synchronized void addTemplate(String key, String json) {
        templates.put(key, json.getBytes(StandardCharsets.UTF_8));
    }

    /** A business icon, fetched through businessIco/{name}. */
    public synchronized void addIcon(String name, byte[] image) {
        icons.put(name, image);
    }

    /** A notice (content, sender, urgency 1-3) for one user's phone, or for all when to is null; any *message*.do or *notice*.do endpoint hands it out once. */
    public synchronized void addNotice(String to, String content, String sender, int urgency) {
        JsonObject notice = new JsonObject();
        if (to != null) notice.addProperty("to", to);
        notice.addProperty("content", content);
        notice.addProperty("sender", sender);
        notice.addProperty("urgency", String.valueOf(urgency));
        notice.addProperty("time", now());
        notice.add("seenBy", new JsonArray());
        notices.add(notice);
    }

    /** A help page, served by its file name at any path that ends in .htm or .html. */
    public synchronized void addPage(String name, String html) {
        pages.put(name, html.getBytes(StandardCharsets.UTF_8));
    }

    /** The card track points (each [lon, lat, time...] as sent) uploaded for a user through device/uploadTrackPoints. */
    public synchronized JsonArray cardTrackPoints(String userId) {
        return cardTracks.getOrDefault(userId, new JsonArray()).deepCopy();
    }

    /** The rows of a table that dataTableOpt.do keeps. */
    public synchronized List<JsonObject> rows(String table) {
        return new ArrayList<>(tables.getOrDefault(table, new LinkedHashMap<>()).values());
    }

    /** What an endpoint (its last path segment, e.g. "v2/uploadTrack.do" gives "uploadTrack.do") was sent. */
    public synchronized List<JsonObject> records(String endpoint) {
        return new ArrayList<>(records.getOrDefault(endpoint, new ArrayList<>()));
    }

    /** The tasks as kept, with what uploadTask sent merged in. */
    public synchronized List<JsonObject> tasks() {
        List<JsonObject> copies = new ArrayList<>();
        for (JsonObject task : tasks) copies.add(task.deepCopy());
        return copies;
    }

    /** Answers the endpoints that need no token: the app info (uploadAppInfo) and the user titles (dictionary/usertitle), from the users' positions. */
    private boolean open(Exchange ex, String endpoint) throws IOException {
        if ("uploadAppInfo".equals(endpoint)) {
            // the app and device facts are kept; the caller reads {"success":true}
            String phone = ex.param("token") == null ? null : tokens.get(ex.param("token"));
            record(ex, endpoint, phone == null ? null : users.get(phone));
            JsonObject reply = new JsonObject();
            reply.addProperty("success", true);
            ex.json(reply);
            return true;
        }
        if (!"usertitle".equals(endpoint)) return false;
        JsonArray titles = new JsonArray();
        for (JsonObject user : users.values()) {
            String title = string(user, "position");
            if (title == null || title.isEmpty()) continue;
            JsonObject item = new JsonObject();
            item.addProperty("code", title);
            item.addProperty("name", title);
            if (!titles.contains(item)) titles.add(item);
        }
        JsonObject reply = message("");
        reply.addProperty("status", "0");
        reply.add("data", titles);
        ex.text(Base64.getEncoder().encodeToString(reply.toString().getBytes(StandardCharsets.UTF_8)));
        return true;
    }

    @Override
    public synchronized void handle(Exchange ex) throws IOException {
        String endpoint = ex.endpoint();
        if (ex.path.matches(".*\\.html?")) {
            byte[] page = pages.get(endpoint);
            ex.send(page == null ? 404 : 200, "text/html; charset=utf-8", page == null ? new byte[0] : page);
            return;
        }
        if (ex.path.contains("/patrol/mobile/device/") || ex.path.contains("/user/getUserByTel")) {
            device(ex, endpoint);
            return;
        }
        if (endpoint.equals("hasUpdateRecord") || endpoint.equals("getTaskListByUserId") || endpoint.equals("uploadTask")) {
            tasks(ex, endpoint);
            return;
        }
        if ("getBusinessJson.do".equals(endpoint) || ex.path.contains("/businessIco/")) {
            byte[] kept = "getBusinessJson.do".equals(endpoint) ? templates.get(ex.param("key")) : icons.get(endpoint);
            ex.send(kept == null ? 404 : 200, kept == null || kept[0] == '{' ? "application/json; charset=utf-8" : "image/png", kept == null ? new byte[0] : kept);
            return;
        }
        if (ex.path.contains("/trtccalling/")) {
            // call usage: each report is kept; the answer counts the user's reports of today
            String caller = ex.param("token") == null ? null : tokens.get(ex.param("token"));
            JsonObject reply = new JsonObject();
            reply.addProperty("code", caller == null ? "1002" : "1000");
            reply.addProperty("message", caller == null ? "token失效" : "");
            if (caller != null) {
                JsonObject use = record(ex, "todayUsed", users.get(caller));
                use.addProperty("day", now().substring(0, 10));
                int count = 0;
                for (JsonObject earlier : records.get("todayUsed")) {
                    count += matches(earlier, "user_id", string(use, "user_id")) && matches(earlier, "day", string(use, "day")) ? 1 : 0;
                }
                JsonObject datas = new JsonObject();
                datas.addProperty("count", count);
                reply.add("datas", datas);
            }
            ex.json(reply);
            return;
        }
        if (open(ex, endpoint)) return;
        if (ex.path.endsWith("/event/file/attribute/add")) {
            // an attachment's object key for an event; the app names its user by user_id in "token"
            JsonObject owner = null;
            for (JsonObject someone : users.values()) if (matches(someone, "user_id", ex.param("token"))) owner = someone;
            JsonObject reply = message(owner == null ? "token失效" : "");
            reply.addProperty("status", owner == null ? 9 : 1);
            if (owner != null) record(ex, "event/file/attribute/add", owner);
            ex.json(reply);
            return;
        }
        if ("userLogin.do".equals(endpoint)) {
            login(ex);
            return;
        }
        JsonObject data = ex.param("data") == null ? null : JsonParser.parseString(ex.param("data")).getAsJsonObject();
        String token = data != null ? string(data, "token") : ex.param("token") != null ? ex.param("token") : ex.header("token");
        String phone = token == null ? null : tokens.get(token);
        if (phone == null && !"uploadAppInfo".equals(endpoint)) {
            encoded(ex, "9", message("token失效"));
            return;
        }
        JsonObject user = phone == null ? null : users.get(phone);
        JsonObject record = record(ex, endpoint, user);
        // the heartbeat (heartBeat.do) hands out the notices as the notice endpoints do
        switch (endpoint.matches("(?i).*(message|notice).*\\.do") || "heartBeat.do".equals(endpoint) ? "notices" : endpoint) {
            case "notices": {
                // each notice goes once to each user it is for
                JsonArray massage = new JsonArray();
                for (JsonObject notice : notices) {
                    JsonArray seen = notice.getAsJsonArray("seenBy");
                    boolean forMe = matches(notice, "to", phone) && !seen.contains(new com.google.gson.JsonPrimitive(phone));
                    if (!forMe) continue;
                    seen.add(phone);
                    JsonObject item = notice.deepCopy();
                    item.remove("seenBy");
                    item.remove("to");
                    massage.add(item);
                }
                JsonObject box = new JsonObject();
                box.add("massage", massage);
                JsonObject reply = message("");
                reply.addProperty("status", "0");
                reply.add("data", box);
                // the JSON carries its status: the notice list's direct fetch (HomeFragment) reads no code before it
                ex.text(Base64.getEncoder().encodeToString(reply.toString().getBytes(StandardCharsets.UTF_8)));
                return;
            }
            case "getLoginUserInfo.do": {
                JsonArray array = new JsonArray();
                array.add(user);
                encoded(ex, "0", array);
                return;
            }
            case "updateLoginUserInfo.do":
                for (Map.Entry<String, JsonElement> field : record.entrySet()) {
                    if (!"token".equals(field.getKey())) user.add("name".equals(field.getKey()) ? "real_name" : field.getKey(), field.getValue());
                }
                encoded(ex, "0", message(""));
                return;
            case "updatePassword.do":
                if (!passwords.get(phone).equals(ex.param("oldPassword"))) {
                    encoded(ex, "2", message("原密码错误"));
                    return;
                }
                passwords.put(phone, ex.param("newPassword"));
                encoded(ex, "0", message(""));
                return;
            case "sendUserPosition.do": {
                // position is [{"x":lon,"y":lat,"ts":"yyyyMMddHHmmss"}...]; the last one is where the user is
                JsonArray points = JsonParser.parseString(ex.param("position")).getAsJsonArray();
                if (points.size() > 0) positions.put(phone, points.get(points.size() - 1).getAsJsonObject());
                encoded(ex, "0", message(""));
                return;
            }
            case "getHlyPosition.do":
                encoded(ex, "0", teamPositions(ex));
                return;
            case "queryHlyOnlineInfoByCircle.do": {
                // the caller sends its latitude as x and longitude as y, the radius in metres
                double lat = Double.parseDouble(ex.param("x")), lon = Double.parseDouble(ex.param("y"));
                double radius = Double.parseDouble(ex.param("radius"));
                JsonArray array = new JsonArray();
                for (Map.Entry<String, JsonObject> at : positions.entrySet()) {
                    JsonObject mate = users.get(at.getKey());
                    if (matches(mate, "user_id", ex.param("hlyId")) && ex.param("hlyId") != null) continue;
                    double y = at.getValue().get("y").getAsDouble(), x = at.getValue().get("x").getAsDouble();
                    if (metres(lat, lon, y, x) > radius) continue;
                    JsonObject found = mate.deepCopy();
                    found.add("x", at.getValue().get("x"));
                    found.add("y", at.getValue().get("y"));
                    found.add("ts", at.getValue().get("ts"));
                    // the names the nearby list (TeammateBean) reads
                    found.add("user_lon", at.getValue().get("x"));
                    found.add("user_lat", at.getValue().get("y"));
                    found.add("user_tel", mate.get("tel"));
                    array.add(found);
                }
                encoded(ex, "0", array);
                return;
            }
            case "getMateDetails.do":
            case "getMateDetailsById.do": {
                JsonArray array = new JsonArray();
                for (JsonObject mate : users.values()) {
                    if (!matches(mate, "tel", ex.param("tel")) || !matches(mate, "user_id", ex.param("i_userid"))) continue;
                    // the details popup reads the name as "name"
                    JsonObject details = mate.deepCopy();
                    details.add("name", mate.get("real_name"));
                    array.add(details);
                }
                encoded(ex, "0", array);
                return;
            }
            case "getAddressList.do": {
                // members of the org and the orgs below it (org_bh starts with c_orgbh), one page of rowsnum
                int rows = Integer.parseInt(ex.param("rowsnum"));
                int first = (Integer.parseInt(ex.param("pagenum")) - 1) * rows;
                JsonArray page = new JsonArray();
                int index = 0;
                for (JsonObject mate : users.values()) {
                    if (!inOrg(mate, ex.param("c_orgbh"))) continue;
                    if (!"0".equals(ex.param("user_title")) && !matches(mate, "position", ex.param("user_title"))) continue;
                    if (index >= first && index < first + rows) {
                        // the list's row names (AddressBean) for the user's fields
                        JsonObject row = new JsonObject();
                        String[][] names = {{"user_id", "user_id"}, {"user_name", "real_name"}, {"user_tel", "tel"}, {"department_bh", "org_bh"},
                                {"department_name", "org_name"}, {"user_role", "user_role"}, {"user_title", "position"}};
                        for (String[] name : names) if (mate.has(name[1])) row.add(name[0], mate.get(name[1]));
                        row.addProperty("is_online", positions.containsKey(string(mate, "tel")) ? "1" : "0");
                        page.add(row);
                    }
                    index++;
                }
                JsonObject reply = new JsonObject();
                reply.add("data", page);
                encoded(ex, "0", reply);
                return;
            }
            case "getOrgLevelList.do": {
                // the orgs below c_orgbh that users belong to, as the org tree's rows (ItemBean)
                String parent = ex.param("c_orgbh") == null ? "" : ex.param("c_orgbh");
                Map<String, JsonObject> orgs = new LinkedHashMap<>();
                for (JsonObject mate : users.values()) {
                    String org = string(mate, "org_bh");
                    if (!inOrg(mate, parent) || org.equals(parent) || orgs.containsKey(org)) continue;
                    JsonObject level = new JsonObject();
                    level.addProperty("department_id", string(mate, "org_id"));
                    level.addProperty("department_pid", parent);
                    level.addProperty("department_bh", org);
                    level.addProperty("department_name", string(mate, "org_name"));
                    orgs.put(org, level);
                }
                JsonArray array = new JsonArray();
                for (JsonObject level : orgs.values()) {
                    // the next level only: an org below another listed one waits for that one's expansion
                    String org = string(level, "department_bh");
                    boolean end = true, direct = true;
                    for (String other : orgs.keySet()) {
                        end &= other.equals(org) || !other.startsWith(org);
                        direct &= other.equals(org) || !org.startsWith(other);
                    }
                    level.addProperty("is_end_level", end);
                    if (direct) array.add(level);
                }
                JsonObject reply = new JsonObject();
                reply.add("data", array);
                encoded(ex, "0", reply);
                return;
            }
            case "dataTableOpt.do":
                for (JsonElement entry : data.getAsJsonArray("tables")) {
                    for (Map.Entry<String, JsonElement> table : entry.getAsJsonObject().entrySet()) {
                        Map<String, JsonObject> rows = tables.computeIfAbsent(table.getKey(), key -> new LinkedHashMap<>());
                        for (Map.Entry<String, JsonElement> action : table.getValue().getAsJsonObject().entrySet()) {
                            for (JsonElement element : action.getValue().getAsJsonArray()) {
                                JsonObject row = element.getAsJsonObject();
                                String guid = row.has("GUID") ? string(row, "GUID") : UUID.randomUUID().toString();
                                if ("delete".equals(action.getKey())) {
                                    rows.remove(guid);
                                } else if (rows.containsKey(guid)) {
                                    for (Map.Entry<String, JsonElement> field : row.entrySet()) rows.get(guid).add(field.getKey(), field.getValue());
                                } else {
                                    row.addProperty("user_id", string(user, "user_id"));
                                    rows.put(guid, row);
                                }
                            }
                        }
                    }
                }
                encoded(ex, "0", message(""));
                return;
            case "getEventList.do": {
                // the admin list: the events of a type uploaded by the org's users, by handling
                // state (0 not handled, 1/2 handled, 10 all), collected between start_date and end_date,
                // one page of rowsnum, under the names the list reads (id, guid, lon, lat, upload_date...)
                int rows = Integer.parseInt(ex.param("rowsnum"));
                int first = (Integer.parseInt(ex.param("pagenum")) - 1) * rows;
                String handled = ex.param("handle_type"), from = ex.param("start_date"), to = ex.param("end_date");
                JsonArray events = new JsonArray();
                int index = 0;
                for (Map.Entry<String, Map<String, JsonObject>> table : tables.entrySet()) {
                    if (!matches(table.getKey(), ex.param("event_type"))) continue;
                    int id = 0;
                    for (JsonObject row : table.getValue().values()) {
                        id++;
                        JsonObject uploader = null;
                        for (JsonObject someone : users.values()) if (matches(someone, "user_id", string(row, "user_id"))) uploader = someone;
                        String status = row.has("respond_status") ? string(row, "respond_status") : "0";
                        String time = row.has("COLLECTION_TIME") ? string(row, "COLLECTION_TIME") : "";
                        if (uploader == null || !inOrg(uploader, ex.param("org_bh"))) continue;
                        if ("0".equals(handled) && !"0".equals(status) || ("1".equals(handled) || "2".equals(handled)) && "0".equals(status)) continue;
                        if (from != null && !from.isEmpty() && time.compareTo(from) < 0) continue;
                        if (to != null && !to.isEmpty() && time.substring(0, Math.min(time.length(), to.length())).compareTo(to) > 0) continue;
                        if (index >= first && index < first + rows) {
                            // the event's fields under lower-case names, as the server's view gives them
                            JsonObject event = new JsonObject();
                            for (Map.Entry<String, JsonElement> field : row.entrySet()) event.add(field.getKey().toLowerCase(), field.getValue());
                            event.addProperty("id", id);
                            event.addProperty("user_name", string(uploader, "real_name"));
                            event.addProperty("upload_time", string(row, "UPLOADE_TIME"));
                            event.addProperty("guid", string(row, "GUID"));
                            event.addProperty("lon", row.has("LONGITUDE") ? row.get("LONGITUDE").getAsDouble() : 0);
                            event.addProperty("lat", row.has("LATITUDE") ? row.get("LATITUDE").getAsDouble() : 0);
                            event.addProperty("upload_date", string(row, "UPLOADE_TIME"));
                            event.addProperty("collection_time", time);
                            event.addProperty("respond_status", status);
                            if (!event.has("files")) event.add("files", new JsonArray());
                            events.add(event);
                        }
                        index++;
                    }
                }
                JsonObject page = new JsonObject();
                page.add("events", events);
                JsonObject reply = message("");
                reply.addProperty("status", "0");
                reply.add("data", page);
                encoded(ex, "0", reply);
                return;
            }
            case "eventHandle.do": {
                // the handling is kept on the event as the detail page reads it (respond_*)
                JsonObject handler = null;
                for (JsonObject someone : users.values()) if (matches(someone, "user_id", ex.param("handle_user"))) handler = someone;
                for (Map<String, JsonObject> rows : tables.values()) {
                    JsonObject event = rows.get(ex.param("event_uuid"));
                    if (event == null) continue;
                    for (Map.Entry<String, JsonElement> field : record.entrySet()) event.add(field.getKey(), field.getValue());
                    event.addProperty("respond_status", ex.param("handle_type"));
                    event.addProperty("respond_content", ex.param("handle_describe"));
                    event.addProperty("respond_time", ex.param("handle_time"));
                    event.addProperty("respond_user_name", handler == null ? ex.param("handle_user") : string(handler, "real_name"));
                }
                encoded(ex, "0", message(""));
                return;
            }
            case "page": {
                // webService/track/page: the user's uploaded tracks (v1 or v2 uploadTrack.do, the
                // latest of track/modify for the same trackId) starting between startTime and
                // endTime, one page of rowsnum, as plain JSON with ISO times
                Map<String, JsonObject> uploaded = new LinkedHashMap<>();
                for (String sent : new String[]{"uploadTrack.do", "modify"}) {
                    for (JsonObject track : records.getOrDefault(sent, new ArrayList<>())) {
                        String start = string(track, "startTime");
                        if (!matches(track, "user_id", ex.param("userId")) || start == null) continue;
                        if (start.compareTo(ex.param("startTime")) < 0 || start.compareTo(ex.param("endTime")) > 0) continue;
                        uploaded.put(string(track, "trackId"), track);
                    }
                }
                int rows = Integer.parseInt(ex.param("rowsnum"));
                int first = (Integer.parseInt(ex.param("pagenum")) - 1) * rows;
                JsonArray page = new JsonArray();
                int index = 0;
                for (JsonObject track : uploaded.values()) {
                    if (index >= first && index < first + rows) {
                        JsonObject item = new JsonObject();
                        item.addProperty("trackUUID", string(track, "trackId"));
                        item.addProperty("startTime", iso(string(track, "startTime")));
                        item.addProperty("endTime", iso(string(track, "endTime")));
                        if (track.has("time")) item.add("trackTime", track.get("time"));
                        if (track.has("distance")) item.add("trackDistance", track.get("distance"));
                        page.add(item);
                    }
                    index++;
                }
                JsonObject reply = message("");
                reply.addProperty("status", "0");
                reply.add("data", page);
                ex.json(reply);
                return;
            }
            default: {
                JsonObject reply = message("");
                reply.addProperty("status", "0");
                reply.addProperty("id", record.get("id").getAsString());
                encoded(ex, "0", reply);
            }
        }
    }

    private void login(Exchange ex) throws IOException {
        String phone = ex.param("userName");
        String password = passwords.get(phone);
        if (password == null || !password.equals(ex.param("password"))) {
            encoded(ex, "1", message("账号或密码错误"));
            return;
        }
        if (disabled.contains(phone)) {
            encoded(ex, "2", message("账号未启用"));
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, phone);
        // the client cuts the answer at its last "[" and "{", so only values free of them go out here;
        // the rest (func_arg_authority...) comes with getLoginUserInfo.do
        JsonObject user = new JsonObject();
        for (Map.Entry<String, JsonElement> field : users.get(phone).entrySet()) {
            if (field.getValue().isJsonPrimitive() && !field.getValue().getAsString().matches(".*[\\[{].*")) user.add(field.getKey(), field.getValue());
        }
        user.addProperty("token", token);
        if (!user.has("server_address")) user.addProperty("server_address", serverAddress);
        if (!user.has("submit_rules")) user.addProperty("submit_rules", "");
        if (!user.has("business_version")) user.addProperty("business_version", "");
        JsonArray array = new JsonArray();
        array.add(user);
        encoded(ex, "0", array);
    }

    /** The task API: JSON bodies in, {"code":"1000","datas":...} out. */
    private void tasks(Exchange ex, String endpoint) throws IOException {
        JsonObject body = JsonParser.parseString(new String(ex.body, StandardCharsets.UTF_8)).getAsJsonObject();
        String userId = string(body, "userId");
        JsonObject datas = new JsonObject();
        switch (endpoint) {
            case "hasUpdateRecord": {
                String since = body.has("updateTime") ? string(body, "updateTime") : "0";
                boolean changed = false;
                for (JsonObject task : tasks) {
                    changed |= userId.equals(string(task, "allotedUserId")) && string(task, "updateTime").compareTo(since) > 0;
                }
                datas.addProperty("status", changed ? 1 : 0);
                break;
            }
            case "getTaskListByUserId": {
                int size = body.get("pageSize").getAsInt();
                int first = (body.get("pageIndex").getAsInt() - 1) * size;
                JsonArray page = new JsonArray();
                int index = 0;
                for (JsonObject task : tasks) {
                    if (!userId.equals(string(task, "allotedUserId"))) continue;
                    if (index >= first && index < first + size) page.add(task);
                    index++;
                }
                datas.add("tasks", page);
                datas.addProperty("total", index);
                break;
            }
            default:
                for (JsonObject task : tasks) {
                    if (!string(body, "taskId").equals(string(task, "taskId"))) continue;
                    for (Map.Entry<String, JsonElement> field : body.entrySet()) task.add(field.getKey(), field.getValue());
                    task.addProperty("updateTime", now());
                    datas = task;
                }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("code", datas.size() == 0 ? "1001" : "1000");
        reply.addProperty("message", datas.size() == 0 ? "没有这个任务" : "");
        reply.add("datas", datas);
        ex.json(reply);
    }

    /** patrol/mobile/device/...: card bindings, team members and settings of the token's user, answered as BaseResponse. */
    private void device(Exchange ex, String endpoint) throws IOException {
        JsonObject reply = new JsonObject();
        String leader = ex.param("token") == null ? null : tokens.get(ex.param("token"));
        if (leader == null) {
            reply.addProperty("code", "1002");
            reply.addProperty("message", "token失效");
            ex.json(reply);
            return;
        }
        reply.addProperty("code", "1000");
        reply.addProperty("message", "");
        reply.addProperty("success", true);
        JsonObject record = record(ex, endpoint, users.get(leader));
        Map<String, JsonObject> team = teams.computeIfAbsent(leader, key -> new LinkedHashMap<>());
        switch (endpoint) {
            case "getUserByTel":
            case "binding": {
                String tel = ex.param("deviceUserTel") != null ? ex.param("deviceUserTel") : ex.param("tel");
                JsonObject user = tel == null ? null : users.get(tel);
                if (user == null) {
                    reply.addProperty("code", "1001");
                    reply.addProperty("message", "用户不存在");
                    reply.addProperty("success", false);
                    break;
                }
                JsonObject member = new JsonObject();
                member.addProperty("userId", string(user, "user_id"));
                member.addProperty("userName", string(user, "real_name"));
                member.addProperty("userTel", tel);
                member.addProperty("orgId", string(user, "org_id"));
                member.addProperty("orgName", string(user, "org_name"));
                if ("binding".equals(endpoint)) {
                    member.addProperty("deviceId", ex.param("deviceId"));
                    member.addProperty("recordTime", now());
                    team.put(string(user, "user_id"), member);
                }
                reply.add("datas", member);
                break;
            }
            case "memberList": {
                int size = Integer.parseInt(ex.param("pageSize"));
                int first = (Integer.parseInt(ex.param("pageIndex")) - 1) * size;
                JsonArray page = new JsonArray();
                int index = 0;
                for (JsonObject member : team.values()) {
                    if (index >= first && index < first + size) page.add(member);
                    index++;
                }
                JsonObject pageData = new JsonObject();
                pageData.add("data", page);
                pageData.addProperty("total", team.size());
                reply.add("pageData", pageData);
                break;
            }
            case "deleteMemberByUserId":
                if (team.remove(ex.param("deviceUserId")) == null) {
                    reply.addProperty("code", "1001");
                    reply.addProperty("message", "没有这个成员");
                }
                break;
            case "getSettings": {
                // a team's cards work as vehicle patrol (1) until its leader picks walking (0)
                JsonObject settings = new JsonObject();
                settings.addProperty("workType", workTypes.getOrDefault(leader, 1));
                reply.add("datas", settings);
                break;
            }
            case "modifyWorkType":
                workTypes.put(leader, Integer.parseInt(ex.param("workType")));
                break;
            case "uploadTrackPoints":
                // a zip of track JSON files ({userId, deviceId, uploadTime, trackPoints:[[...]]}); the points are kept per user
                try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(ex.upload()))) {
                    int count = 0;
                    for (java.util.zip.ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                        if (entry.isDirectory()) continue;
                        JsonElement json = JsonParser.parseString(new String(Exchange.readAll(zip), StandardCharsets.UTF_8));
                        for (JsonElement track : json.isJsonArray() ? json.getAsJsonArray() : singleton(json)) {
                            JsonObject object = track.getAsJsonObject();
                            JsonArray points = cardTracks.computeIfAbsent(string(object, "userId"), key -> new JsonArray());
                            points.addAll(object.getAsJsonArray("trackPoints"));
                            count += object.getAsJsonArray("trackPoints").size();
                        }
                    }
                    if (count == 0) throw new IOException("no track points");
                } catch (RuntimeException | IOException e) {
                    reply.addProperty("code", "1001");
                    reply.addProperty("message", "轨迹文件无法读取: " + e.getMessage());
                }
                break;
            default:
                reply.add("datas", record);
        }
        ex.json(reply);
    }

    private static JsonArray singleton(JsonElement element) {
        JsonArray array = new JsonArray();
        array.add(element);
        return array;
    }

    /** Keeps what a request sent, files as their sizes, under the endpoint's name. */
    private JsonObject record(Exchange ex, String endpoint, JsonObject user) {
        JsonObject record = new JsonObject();
        for (Map.Entry<String, String> param : ex.params.entrySet()) record.addProperty(param.getKey(), param.getValue());
        for (Map.Entry<String, byte[]> file : ex.files.entrySet()) {
            record.addProperty(file.getKey(), ex.fileNames.get(file.getKey()));
            record.addProperty(file.getKey() + "_size", file.getValue().length);
        }
        if (user != null) record.addProperty("user_id", string(user, "user_id"));
        record.addProperty("id", UUID.randomUUID().toString());
        List<JsonObject> list = records.computeIfAbsent(endpoint, key -> new ArrayList<>());
        record.addProperty("seq", list.size());
        list.add(record);
        return record;
    }

    /**
     * The org's members inside extent ("minX,minY,maxX,maxY"): below zoom 12 members sharing a
     * cell of an 8x8 grid over the extent are merged into one aggregation point with their count.
     */
    private JsonObject teamPositions(Exchange ex) {
        String[] box = ex.param("extent").split(",");
        double minX = Double.parseDouble(box[0]), minY = Double.parseDouble(box[1]);
        double maxX = Double.parseDouble(box[2]), maxY = Double.parseDouble(box[3]);
        boolean merge = Integer.parseInt(ex.param("zoom")) < 12;
        Map<String, List<JsonObject>> cells = new LinkedHashMap<>();
        for (Map.Entry<String, JsonObject> at : positions.entrySet()) {
            JsonObject mate = users.get(at.getKey());
            double x = at.getValue().get("x").getAsDouble(), y = at.getValue().get("y").getAsDouble();
            if (!inOrg(mate, ex.param("org_bh")) || x < minX || x > maxX || y < minY || y > maxY) continue;
            JsonObject person = new JsonObject();
            JsonArray position = new JsonArray();
            position.add(x);
            position.add(y);
            person.add("position", position);
            person.addProperty("id", string(mate, "user_id"));
            person.addProperty("name", string(mate, "real_name"));
            person.addProperty("status", "1");
            String cell = merge ? (int) ((x - minX) / (maxX - minX) * 8) + "," + (int) ((y - minY) / (maxY - minY) * 8) : person.get("id").getAsString();
            cells.computeIfAbsent(cell, key -> new ArrayList<>()).add(person);
        }
        JsonArray aggregation = new JsonArray();
        JsonArray persons = new JsonArray();
        for (List<JsonObject> cell : cells.values()) {
            if (cell.size() == 1) {
                persons.add(cell.get(0));
                continue;
            }
            double x = 0, y = 0;
            for (JsonObject person : cell) {
                x += person.getAsJsonArray("position").get(0).getAsDouble() / cell.size();
                y += person.getAsJsonArray("position").get(1).getAsDouble() / cell.size();
            }
            JsonObject point = new JsonObject();
            JsonArray position = new JsonArray();
            position.add(x);
            position.add(y);
            point.add("position", position);
            point.addProperty("num", String.valueOf(cell.size()));
            aggregation.add(point);
        }
        JsonObject data = new JsonObject();
        data.add("aggregation", aggregation);
        data.add("person", persons);
        JsonObject reply = message("");
        reply.addProperty("status", "0");
        reply.add("data", data);
        return reply;
    }

    /** The user belongs to org or to an org below it (its org_bh starts with org's). */
    private static boolean inOrg(JsonObject user, String org) {
        String own = string(user, "org_bh");
        return own != null && own.startsWith(org == null ? "" : org);
    }

    private static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static boolean matches(JsonObject object, String key, String wanted) {
        return matches(string(object, key), wanted);
    }

    private static boolean matches(String value, String wanted) {
        return wanted == null || wanted.isEmpty() || wanted.equals(value);
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonObject message(String text) {
        JsonObject reply = new JsonObject();
        reply.addProperty("msg", text);
        return reply;
    }

    private static void encoded(Exchange ex, String code, JsonElement json) throws IOException {
        ex.text(Base64.getEncoder().encodeToString((code + json).getBytes(StandardCharsets.UTF_8)));
    }

    /** "yyyy-MM-dd HH:mm:ss" as "yyyy-MM-dd'T'HH:mm:ss.SSSZ" in this machine's zone; "" when unreadable. */
    private static String iso(String time) {
        try {
            java.util.Date date = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time);
            return new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(date);
        } catch (java.text.ParseException | NullPointerException e) {
            return "";
        }
    }

    private static String now() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
    }

    static String digest(String password) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest((password + DIGEST_SALT).getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, md5));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
