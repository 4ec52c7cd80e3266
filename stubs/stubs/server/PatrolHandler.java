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
 * patrol/mobile/app/uploadAppInfo, the task API, event templates and icons, and the patrol help
 * pages). It keeps users, tokens, templates, icons, tasks, the rows of dataTableOpt.do and what
 * each endpoint is sent (tracks, positions, events, attachments, device bindings, app info) and
 * answers from it. webService answers are Base64 of "<code>{json}" or "<code>[json]" (0 is
 * success, 1 a wrong password, 9 an unknown token); device answers are {"code":"1000","datas":...}.
 */
public final class PatrolHandler implements StubServer.Handler {
    /** The salt the client appends before its MD5 digest of the password. */
    private static final String DIGEST_SALT = "{SALT_PLACEHOLDER}";

    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, String> passwords = new LinkedHashMap<>();
    private final Map<String, String> tokens = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> records = new LinkedHashMap<>();
    private final Map<String, JsonObject> positions = new LinkedHashMap<>();
    private final List<JsonObject> tasks = new ArrayList<>();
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
        users.put(phone, user);
        passwords.put(phone, password);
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

    /** A help page served under patrol/help/. */
    public synchronized void addPage(String name, String html) {
        pages.put(name, html.getBytes(StandardCharsets.UTF_8));
    }

    /** The rows of a table that dataTableOpt.do keeps. */
    public synchronized List<JsonObject> rows(String table) {
        return new ArrayList<>(tables.getOrDefault(table, new LinkedHashMap<>()).values());
    }

    /** What an endpoint (its last path segment, e.g. "v2/uploadTrack.do" gives "uploadTrack.do") was sent. */
    public synchronized List<JsonObject> records(String endpoint) {
        return new ArrayList<>(records.getOrDefault(endpoint, new ArrayList<>()));
    }

    @Override
    public synchronized void handle(Exchange ex) throws IOException {
        String endpoint = ex.endpoint();
        if (ex.path.contains("/patrol/help/")) {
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
        switch (endpoint) {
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
            case "updatePassword.do": {
                String old = ex.param("oldPassword") != null ? ex.param("oldPassword") : ex.param("password");
                if (old != null && !digest(passwords.get(phone)).equals(old) && !passwords.get(phone).equals(old)) {
                    encoded(ex, "1", message("原密码错误"));
                    return;
                }
                String fresh = ex.param("newPassword");
                if (fresh != null) passwords.put(phone, fresh);
                encoded(ex, "0", message(""));
                return;
            }
            case "sendUserPosition.do":
                positions.put(phone, record);
                encoded(ex, "0", message(""));
                return;
            case "getHlyPosition.do":
            case "queryHlyOnlineInfoByCircle.do": {
                JsonArray array = new JsonArray();
                for (Map.Entry<String, JsonObject> position : positions.entrySet()) {
                    JsonObject mate = users.get(position.getKey()).deepCopy();
                    for (Map.Entry<String, JsonElement> field : position.getValue().entrySet()) mate.add(field.getKey(), field.getValue());
                    if (inCircle(ex, position.getValue())) array.add(mate);
                }
                encoded(ex, "0", array);
                return;
            }
            case "getMateDetails.do":
            case "getMateDetailsById.do":
            case "getAddressList.do": {
                JsonArray array = new JsonArray();
                for (JsonObject mate : users.values()) {
                    if (matches(mate, "tel", ex.param("tel")) && matches(mate, "user_id", ex.param("i_userid"))
                            && matches(mate, "org_bh", ex.param("c_orgbh"))) array.add(mate);
                }
                encoded(ex, "0", array);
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
                JsonArray array = new JsonArray();
                for (Map.Entry<String, Map<String, JsonObject>> table : tables.entrySet()) {
                    if (!matches(table.getKey(), ex.param("event_type"))) continue;
                    for (JsonObject event : table.getValue().values()) {
                        if (matches(string(event, "handle_type"), ex.param("handle_type"))) array.add(event);
                    }
                }
                encoded(ex, "0", array);
                return;
            }
            case "eventHandle.do": {
                for (Map<String, JsonObject> rows : tables.values()) {
                    JsonObject event = rows.get(ex.param("event_uuid"));
                    if (event == null) continue;
                    for (Map.Entry<String, JsonElement> field : record.entrySet()) event.add(field.getKey(), field.getValue());
                }
                encoded(ex, "0", message(""));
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
        if (password == null || !digest(password).equals(ex.param("password"))) {
            encoded(ex, "1", message("账号或密码错误"));
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, phone);
        JsonObject user = users.get(phone);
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

    /** patrol/mobile/device/...: the card bindings and team members, answered as BaseResponse. */
    private void device(Exchange ex, String endpoint) throws IOException {
        String tel = ex.param("tel") != null ? ex.param("tel") : ex.param("phone");
        JsonObject reply = new JsonObject();
        reply.addProperty("code", "1000");
        reply.addProperty("message", "");
        reply.addProperty("success", true);
        JsonObject record = record(ex, endpoint, null);
        switch (endpoint) {
            case "getUserByTel":
            case "binding": {
                JsonObject user = tel == null ? null : users.get(tel);
                if (user == null) {
                    reply.addProperty("code", "1001");
                    reply.addProperty("message", "用户不存在");
                    reply.addProperty("success", false);
                } else {
                    reply.add("datas", user);
                }
                break;
            }
            case "memberList": {
                JsonArray members = new JsonArray();
                for (JsonObject bound : records.getOrDefault("binding", new ArrayList<>())) {
                    boolean removed = false;
                    for (JsonObject gone : records.getOrDefault("deleteMemberByUserId", new ArrayList<>())) {
                        removed |= matches(bound, "userId", string(gone, "userId")) && gone.get("seq").getAsInt() > bound.get("seq").getAsInt();
                    }
                    if (!removed) members.add(bound);
                }
                reply.add("datas", members);
                break;
            }
            case "getSettings": {
                List<JsonObject> settings = records.getOrDefault("modifyWorkType", new ArrayList<>());
                reply.add("datas", settings.isEmpty() ? new JsonObject() : settings.get(settings.size() - 1));
                break;
            }
            default:
                reply.add("datas", record);
        }
        ex.json(reply);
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

    private static boolean inCircle(Exchange ex, JsonObject position) {
        String x = ex.param("x"), y = ex.param("y"), radius = ex.param("radius");
        if (x == null || y == null || radius == null) return true;
        double px = number(position, "x", "longitude", "lon"), py = number(position, "y", "latitude", "lat");
        return Math.hypot(px - Double.parseDouble(x), py - Double.parseDouble(y)) <= Double.parseDouble(radius);
    }

    private static double number(JsonObject object, String... keys) {
        for (String key : keys) {
            if (object.has(key)) return object.get(key).getAsDouble();
        }
        return Double.NaN;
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
