/*
 * Routes each request by its path to registration, project-data tasks, the v1 API, attachment
 * upload or the login actions. All of them run under one lock on the handler, which owns every
 * in-memory map. Tokens map to users, and their issue times are kept apart so that user(token) can
 * reject expired ones.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the mapzone login and data server: the RSA public key and login (getPublicKey.do,
 * auth.do, getUserInfo.do), the region tree and outlines (queryZqChildren.do, queryZqGraph.do), schemes, scopes, missions,
 * project packages (v1/*.do), the dataSyncService/projectdata tasks, attachments
 * (uploadAdjunct.do) and registration (-register/...). It keeps users, tokens, regions, schemes,
 * missions, projects and uploads in memory. Login actions answer "<version>{json}"; v1 answers
 * {"code":"100",...}, and "106" for a token that has expired.
 */
public final class MapzoneHandler implements StubServer.Handler {
    private static final class User {
        String name, password, userId, userName, zqCode, zqName, tel;
    }

    static final class Region {
        long id;
        String code, name, parentCode, outline;
    }

    private static final class Scheme {
        String id, name, topCode, createTime;
        byte[] template;
    }

    private static final class Mission {
        String id, name, schemeId, scopes, createUserId, createTime;
        int downloadCount;
    }

    private static final class Project {
        String id, name, missionId;
        byte[] data;
        final List<byte[]> uploads = new ArrayList<>();
    }

    private static final class Worker {
        String projectId, state = "Y", detail = "";
    }

    private final KeyPair keys;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> tokens = new LinkedHashMap<>();
    private final Map<String, Long> tokenTimes = new LinkedHashMap<>();
    final Map<String, Region> regions = new LinkedHashMap<>();
    private final Map<String, Scheme> schemes = new LinkedHashMap<>();
    private final Map<String, Mission> missions = new LinkedHashMap<>();
    private final Map<String, Project> projects = new LinkedHashMap<>();
    private final Map<String, Worker> workers = new LinkedHashMap<>();
    private final Map<String, Project> tasks = new LinkedHashMap<>();
    private final Map<String, byte[]> adjuncts = new LinkedHashMap<>();
    /** The attachment server, which keeps the files of the attachment packages. */
    MediaHandler media;
    private final Map<String, String> phoneCodes = new LinkedHashMap<>();
    private final Random random = new Random();
    /** How long a token lasts; past it the v1 endpoints answer code 106. */
    public long tokenLifetimeMillis = 2 * 60 * 60 * 1000L;

    MapzoneHandler() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            keys = generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- what the start and the tests hand the server ----

    public synchronized void addUser(String name, String password, String userId, String userName, String zqCode, String tel) {
        User user = new User();
        user.name = name;
        user.password = password;
        user.userId = userId;
        user.userName = userName;
        user.zqCode = zqCode;
        Region region = regions.get(zqCode);
        // The region name is looked up when the user is added, so regions must be added first;
        // otherwise the code stands in as the name.
        user.zqName = region == null ? zqCode : region.name;
        user.tel = tel;
        users.put(name, user);
    }

    public synchronized void addRegion(String code, String name, String parentCode) {
        Region region = new Region();
        // The first region added gets id 1, the next gets 2, and so on.
        region.id = regions.size() + 1;
        region.code = code;
        region.name = name;
        region.parentCode = parentCode;
        regions.put(code, region);
    }

    /** The outline of a region (WKT in WGS84) that queryZqGraph.do answers. */
    public synchronized void setRegionOutline(String code, String wkt) {
        regions.get(code).outline = wkt;
    }

    /** A scheme whose scopes are the regions below topCode and whose projects start from template (a zip). */
    public synchronized void addScheme(String id, String name, String topCode, byte[] template) {
        Scheme scheme = new Scheme();
        scheme.id = id;
        scheme.name = name;
        scheme.topCode = topCode;
        scheme.template = template;
        scheme.createTime = now();
        schemes.put(id, scheme);
    }

    /** Every token issued so far stops working. */
    public synchronized void expireTokens() {
        // An issue time of zero makes user(token) treat the token as expired. The token-to-user
        // map is kept, so auth.do reuses the same token.
        for (String token : tokenTimes.keySet()) tokenTimes.put(token, 0L);
    }

    public synchronized List<byte[]> uploads(String projectId) {
        Project project = projects.containsKey(projectId) ? projects.get(projectId) : tasks.get(projectId);
        return project == null ? new ArrayList<>() : new ArrayList<>(project.uploads);
    }

    public synchronized byte[] adjunct(String name) {
        return adjuncts.get(name);
    }

    /** The attachment packages, in the order they came. */
    public synchronized List<byte[]> adjuncts() {
        return new ArrayList<>(adjuncts.values());
    }

    /** The code sent to a phone by -register/mobile/sendPhoneCode (the message itself goes nowhere). */
    public synchronized String phoneCode(String tel) {
        return phoneCodes.get(tel);
    }

    synchronized List<Region> children(String code) {
        List<Region> found = new ArrayList<>();
        for (Region region : regions.values()) {
            if (code.equals(region.parentCode)) found.add(region);
        }
        return found;
    }

    // ---- requests ----

    @Override
    public synchronized void handle(Exchange ex) throws IOException {
        String endpoint = ex.endpoint();
        if (ex.path.contains("-register/")) {
            register(ex, endpoint);
        } else if (ex.path.contains("/dataSyncService/projectdata/")) {
            projectData(ex);
        } else if (ex.path.contains("/v1/")) {
            v1(ex, endpoint);
        } else if ("uploadAdjunct.do".equals(endpoint)) {
            String name = ex.fileNames.isEmpty() ? ex.param("fileName") : ex.fileNames.values().iterator().next();
            adjuncts.put(name == null ? UUID.randomUUID().toString() : name, ex.upload());
            // the package's files go to the attachment server, each under its path in the package (<ADJUNCT_PATH>/<name>)
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(ex.upload()))) {
                for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                    if (!entry.isDirectory()) media.keep(entry.getName(), in.readAllBytes());
                }
            }
            JsonObject data = new JsonObject();
            data.addProperty("status", "1");
            data.addProperty("fileName", name);
            data.addProperty("msg", "上传成功");
            action(ex, "uploadAdjunct", data);
        } else {
            loginAction(ex, endpoint);
        }
    }

    private void loginAction(Exchange ex, String endpoint) throws IOException {
        // Login actions carry their input as JSON in the param field, under actionParam; a missing
        // field reads as an empty object.
        JsonObject param = ex.param("param") == null ? new JsonObject() : JsonParser.parseString(ex.param("param")).getAsJsonObject();
        JsonObject actionParam = param.has("actionParam") ? param.getAsJsonObject("actionParam") : new JsonObject();
        JsonObject data = new JsonObject();
        data.addProperty("version", "1001");
        switch (endpoint) {
            case "getPublicKey.do": {
                RSAPublicKey key = (RSAPublicKey) keys.getPublic();
                JsonObject publicKey = new JsonObject();
                publicKey.addProperty("module", key.getModulus().toString(16));
                publicKey.addProperty("empoent", key.getPublicExponent().toString(16));
                data.addProperty("status", "1");
                data.add("publicKey", publicKey);
                action(ex, "publicKey", data);
                return;
            }
            case "auth.do": {
                User user = users.get(string(actionParam, "name"));
                String password = decrypt(string(actionParam, "password"));
                if (user == null || !user.password.equals(password)) {
                    data.addProperty("status", "-1");
                    data.addProperty("msg", "用户名或者密码出错");
                } else {
                    // One token a user: logging in again renews it, so a request built before
                    // an expiry works once its sender has logged in again.
                    String token = UUID.randomUUID().toString().replace("-", "");
                    for (Map.Entry<String, User> issued : tokens.entrySet()) {
                        if (issued.getValue() == user) token = issued.getKey();
                    }
                    tokens.put(token, user);
                    tokenTimes.put(token, System.currentTimeMillis());
                    data.addProperty("status", "1");
                    data.addProperty("token", token);
                }
                action(ex, "auth", data);
                return;
            }
            case "getUserInfo.do": {
                User user = user(string(actionParam, "token"));
                if (user == null) {
                    data.addProperty("status", "0");
                    data.addProperty("msg", "token失效");
                } else {
                    data.addProperty("status", "1");
                    data.addProperty("zqCode", user.zqCode);
                    data.addProperty("zqName", user.zqName);
                    data.addProperty("userName", user.userName);
                    data.addProperty("userId", user.userId);
                    data.addProperty("userTel", user.tel);
                }
                action(ex, "getUserInfo", data);
                return;
            }
            case "queryZqChildren.do": {
                String code = string(actionParam, "zqCode");
                for (Region region : regions.values()) {
                    // zqCode may carry a region name, which is turned into its code; when several
                    // regions match, the last match wins.
                    if (region.name.equals(code)) code = region.code;
                }
                JsonArray children = new JsonArray();
                for (Region region : children(code)) {
                    JsonObject child = new JsonObject();
                    child.addProperty("code", region.code);
                    child.addProperty("name", region.name);
                    children.add(child);
                }
                data.addProperty("status", user(string(actionParam, "token")) == null ? "0" : "1");
                data.add("children", children);
                action(ex, "queryZqChildren", data);
                return;
            }
            case "queryZqGraph.do": {
                String name = string(actionParam, "zqName");
                Region found = null;
                for (Region region : regions.values()) {
                    if (region.name.equals(name) || region.code.equals(name)) found = region;
                }
                // Status is 1 only with a live token, a region matched by name or code, and an
                // outline set for that region.
                boolean ok = user(string(actionParam, "token")) != null && found != null && found.outline != null;
                data.addProperty("status", ok ? "1" : "0");
                data.addProperty("msg", ok ? "" : "没有“" + name + "”的政区图形");
                if (ok) {
                    data.addProperty("wkt", found.outline);
                    data.addProperty("srid", 4326);
                }
                action(ex, "queryZqGraph", data);
                return;
            }
            default:
                ex.send(404, "text/plain", ("no such endpoint " + ex.path).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void action(Exchange ex, String action, JsonObject actionData) throws IOException {
        JsonObject reply = new JsonObject();
        reply.addProperty("action", action);
        reply.addProperty("status", "1");
        reply.addProperty("msg", "");
        reply.add("actionData", actionData);
        // The reply is the version parameter (1001 by default) followed directly by the JSON, e.g.
        // 1001{"action":"auth",...}. The outer status is always 1, and the result is in
        // actionData's status.
        String version = ex.param("version") == null ? "1001" : ex.param("version");
        ex.text(version + reply);
    }

    private void v1(Exchange ex, String endpoint) throws IOException {
        // Any v1 call with a missing, unknown or expired token gets code 106 before the endpoint
        // is read, even when the endpoint is unknown.
        User user = user(ex.param("token"));
        if (user == null) {
            ex.json(code("106", "token失效"));
            return;
        }
        JsonObject reply = code("100", "");
        switch (endpoint) {
            case "schemes.do": {
                JsonArray list = new JsonArray();
                for (Scheme scheme : schemes.values()) {
                    JsonObject item = new JsonObject();
                    item.addProperty("schemeID", scheme.id);
                    item.addProperty("schemeName", scheme.name);
                    item.addProperty("createTime", scheme.createTime);
                    item.addProperty("enable", 1);
                    list.add(item);
                }
                reply.add("data", list);
                break;
            }
            case "scheme_info.do": {
                Scheme scheme = schemes.get(ex.param("scheme_id"));
                if (scheme == null) {
                    ex.json(code("101", "方案不存在"));
                    return;
                }
                JsonObject data = new JsonObject();
                data.addProperty("schemeID", scheme.id);
                data.addProperty("schemeName", scheme.name);
                JsonArray tops = new JsonArray();
                Region top = regions.get(scheme.topCode);
                JsonObject level = new JsonObject();
                level.addProperty("lableName", top == null ? scheme.topCode : top.name);
                level.add("subScopes", scopes(scheme.topCode));
                tops.add(level);
                data.add("topScopeCodes", tops);
                reply.add("data", data);
                break;
            }
            case "scope.do": {
                JsonObject scope = JsonParser.parseString(ex.param("scope")).getAsJsonObject();
                JsonObject data = new JsonObject();
                data.add("subScopes", scopes(string(scope, "scopeCode")));
                reply.add("data", data);
                break;
            }
            case "getMissionIdBySchemeAndScopes.do": {
                JsonObject data = new JsonObject();
                String id = "";
                for (Mission mission : missions.values()) {
                    // Scopes are compared as parsed JSON, so spacing doesn't matter. With several
                    // matches the last one added wins, and no match gives an empty id.
                    if (mission.schemeId.equals(ex.param("scheme_id")) && sameScopes(mission.scopes, ex.param("scopes"))) id = mission.id;
                }
                data.addProperty("missionID", id);
                reply.add("data", data);
                break;
            }
            case "missions.do": {
                JsonArray list = new JsonArray();
                for (Mission mission : missions.values()) {
                    if (mission.schemeId.equals(ex.param("scheme_id"))) list.add(mission(mission));
                }
                reply.add("data", list);
                break;
            }
            case "mission_info.do": {
                Mission mission = missions.get(ex.param("mission_id"));
                if (mission == null) {
                    ex.json(code("101", "任务不存在"));
                    return;
                }
                reply.add("data", mission(mission));
                break;
            }
            case "create_project_by_scheme.do":
            case "create_project_by_mission.do": {
                Mission mission;
                if (ex.param("mission_id") != null) {
                    mission = missions.get(ex.param("mission_id"));
                } else {
                    mission = new Mission();
                    mission.id = newId();
                    mission.schemeId = ex.param("scheme_id");
                    mission.scopes = ex.param("scopes");
                    mission.name = ex.param("project_name");
                    mission.createUserId = user.userId;
                    mission.createTime = now();
                    if (schemes.containsKey(mission.schemeId)) missions.put(mission.id, mission);
                }
                Scheme scheme = mission == null ? null : schemes.get(mission.schemeId);
                if (scheme == null) {
                    ex.json(code("101", mission == null ? "任务不存在" : "方案不存在"));
                    return;
                }
                Project project = new Project();
                project.id = newId();
                project.name = ex.param("project_name");
                project.missionId = mission.id;
                project.data = repackage(scheme.template, project.name);
                projects.put(project.id, project);
                Worker worker = new Worker();
                worker.projectId = project.id;
                String workerId = newId();
                workers.put(workerId, worker);
                JsonObject data = new JsonObject();
                data.addProperty("projectID", project.id);
                data.addProperty("workerID", workerId);
                data.addProperty("missionID", mission.id);
                reply.add("data", data);
                break;
            }
            case "get_progress.do": {
                Worker worker = workers.get(ex.param("worker_id"));
                JsonObject data = new JsonObject();
                // A known worker always reports its state (Y as created) at 100 percent, with no
                // work in progress to track.
                data.addProperty("state", worker == null ? "N" : worker.state);
                data.addProperty("percent", worker == null ? "0" : "100");
                data.addProperty("detailMessage", worker == null ? "" : worker.detail);
                reply.addProperty("message", worker == null ? "没有这个任务" : "");
                reply.add("data", data);
                break;
            }
            case "download.do": {
                Worker worker = workers.get(ex.param("worker_id"));
                Project project = worker == null ? null : projects.get(worker.projectId);
                if (project == null) {
                    ex.send(404, "text/plain", new byte[0]);
                    return;
                }
                Mission mission = missions.get(project.missionId);
                if (mission != null) mission.downloadCount++;
                ex.send(200, "application/zip", project.data);
                return;
            }
            case "upload.do": {
                Project project = projects.get(ex.param("project_id"));
                byte[] file = ex.upload();
                CRC32 crc = new CRC32();
                // The client's crc must be the unsigned CRC-32 of the file in decimal, e.g. 0 for
                // an empty file.
                crc.update(file);
                if (project == null) {
                    ex.json(code("101", "工程不存在"));
                    return;
                }
                if (!String.valueOf(crc.getValue()).equals(ex.param("crc"))) {
                    ex.json(code("101", "crc校验失败"));
                    return;
                }
                project.uploads.add(file);
                Worker worker = new Worker();
                worker.projectId = project.id;
                String workerId = newId();
                workers.put(workerId, worker);
                JsonObject data = new JsonObject();
                data.addProperty("workerID", workerId);
                reply.add("data", data);
                break;
            }
            default:
                ex.send(404, "text/plain", ("no such endpoint " + ex.path).getBytes(StandardCharsets.UTF_8));
                return;
        }
        ex.json(reply);
    }

    /**
     * /dataSyncService/projectdata/{create|getState|download|upload}/{type}/{guid}: create builds
     * the package of the scheme named by msg_body's mapProjectName (or whose id is the type).
     */
    private void projectData(Exchange ex) throws IOException {
        String[] parts = ex.path.substring(ex.path.indexOf("/projectdata/") + 13).split("/");
        String guid = parts[parts.length - 1];
        JsonObject reply = new JsonObject();
        Project task = tasks.get(guid);
        switch (parts[0]) {
            case "create": {
                JsonObject body = JsonParser.parseString(ex.param("msg_body")).getAsJsonObject();
                String name = string(body, "mapProjectName");
                Scheme found = null;
                for (Scheme scheme : schemes.values()) {
                    // A scheme matches on name or id against mapProjectName, or on id against the
                    // type segment; the last matching scheme wins.
                    if (scheme.name.equals(name) || scheme.id.equals(name) || scheme.id.equals(parts[1])) found = scheme;
                }
                if (found == null) {
                    reply.addProperty("retCode", "101");
                    reply.addProperty("message", "没有工程 " + name);
                    break;
                }
                task = new Project();
                task.id = guid;
                task.name = name;
                task.data = repackage(found.template, name);
                tasks.put(guid, task);
                reply.addProperty("retCode", "100");
                break;
            }
            case "getState":
                reply.addProperty("state", task == null ? "N" : "Y");
                reply.addProperty("message", task == null ? "没有这个任务" : "");
                reply.addProperty("detailMessage", "");
                break;
            case "download":
                if (task == null) {
                    ex.send(404, "text/plain", new byte[0]);
                } else {
                    ex.send(200, "application/zip", task.data);
                }
                return;
            case "upload":
                if (task == null) {
                    task = new Project();
                    task.id = guid;
                    tasks.put(guid, task);
                }
                task.uploads.add(ex.upload());
                reply.addProperty("retCode", "100");
                break;
            default:
                ex.send(404, "text/plain", new byte[0]);
                return;
        }
        ex.json(reply);
    }

    private void register(Exchange ex, String endpoint) throws IOException {
        String tel = ex.param("utel");
        boolean known = false;
        for (User user : users.values()) {
            if (tel != null && tel.equals(user.tel)) known = true;
        }
        JsonObject reply = new JsonObject();
        switch (endpoint) {
            case "sendPhoneCode":
                // Codes are six digits with leading zeros, e.g. 42 gives 000042. A new request
                // replaces the phone's earlier code.
                phoneCodes.put(tel, String.format("%06d", random.nextInt(1000000)));
                reply.addProperty("success", tel != null);
                break;
            case "checkTel":
                reply.addProperty("success", !known);
                break;
            case "apply": {
                String code = phoneCodes.get(tel);
                if (known) {
                    reply.addProperty("success", false);
                    reply.addProperty("msg", "手机号已注册");
                } else if (code == null || !code.equals(ex.param("telcode"))) {
                    reply.addProperty("success", false);
                    reply.addProperty("msg", "验证码错误");
                } else {
                    String password = decrypt(ex.param("upwd"));
                    // A password that won't decrypt is stored as sent. The user id is taken before
                    // the add, so it is u3 when two users exist.
                    addUser(tel, password == null ? ex.param("upwd") : password, "u" + (users.size() + 1), tel, "", tel);
                    phoneCodes.remove(tel);
                    reply.addProperty("success", true);
                }
                break;
            }
            default:
                ex.send(404, "text/plain", new byte[0]);
                return;
        }
        ex.json(reply);
    }

    // ---- helpers ----

    private User user(String token) {
        Long issued = token == null ? null : tokenTimes.get(token);
        if (issued == null || System.currentTimeMillis() - issued > tokenLifetimeMillis) return null;
        return tokens.get(token);
    }

    /** Undoes the client's encryption: RSA with the private key, then the reversed byte order. */
    private String decrypt(String hex) {
        if (hex == null || hex.isEmpty() || !hex.matches("[0-9a-fA-F]+")) return null;
        RSAPrivateKey key = (RSAPrivateKey) keys.getPrivate();
        // Raw RSA, c^d mod n. toByteArray can add a leading zero byte, so zeros are skipped before
        // looking for the 02 block type.
        byte[] block = new BigInteger(hex, 16).modPow(key.getPrivateExponent(), key.getModulus()).toByteArray();
        int start = 0;
        while (start < block.length && block[start] == 0) start++;
        int length = (key.getModulus().bitLength() + 7) / 8;
        // A block counts as padded only when it starts with 02 and is one byte shorter than the
        // modulus (its leading 00 is gone). Otherwise the whole block is the message.
        if (start < block.length && block[start] == 2 && block.length - start == length - 1) {
            // PKCS#1 v1.5: 02, padding, 00, message
            start++;
            while (start < block.length && block[start] != 0) start++;
            start++;
        }
        byte[] reversed = new byte[Math.max(0, block.length - start)];
        // The message bytes are read from the end backwards, e.g. block bytes 63 62 61 give abc.
        for (int i = 0; i < reversed.length; i++) reversed[i] = block[block.length - 1 - i];
        return new String(reversed, StandardCharsets.UTF_8);
    }

    private JsonArray scopes(String parentCode) {
        JsonArray list = new JsonArray();
        for (Region region : children(parentCode)) {
            JsonObject scope = new JsonObject();
            scope.addProperty("scopeCode", region.code);
            scope.addProperty("scopeID", String.valueOf(region.id));
            scope.addProperty("scopeName", region.name);
            list.add(scope);
        }
        return list;
    }

    private static boolean sameScopes(String a, String b) {
        if (a == null || b == null) return a == b;
        try {
            return JsonParser.parseString(a).equals(JsonParser.parseString(b));
        } catch (RuntimeException e) {
            return a.equals(b);
        }
    }

    private JsonObject mission(Mission mission) {
        JsonObject item = new JsonObject();
        item.addProperty("missionID", mission.id);
        item.addProperty("missionName", mission.name);
        item.addProperty("schemeID", mission.schemeId);
        item.addProperty("createTime", mission.createTime);
        item.addProperty("createUserID", mission.createUserId);
        item.addProperty("enableDownload", 1);
        item.addProperty("enableUpload", 1);
        item.addProperty("downloadCount", mission.downloadCount);
        return item;
    }

    /** The template's files under one top folder named after the project. */
    static byte[] repackage(byte[] template, String projectName) throws IOException {
        List<String> names = new ArrayList<>();
        List<byte[]> contents = new ArrayList<>();
        if (template != null) {
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(template))) {
                for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                    if (entry.isDirectory()) continue;
                    names.add(entry.getName());
                    contents.add(Exchange.readAll(in));
                }
            }
        }
        // If every entry shares one first folder, e.g. tpl/a.shp and tpl/b.dbf, that folder is
        // dropped, so project P gets P/a.shp and P/b.dbf. Otherwise the entries keep their paths
        // under P/.
        String common = names.isEmpty() || !names.get(0).contains("/") ? null : names.get(0).substring(0, names.get(0).indexOf('/') + 1);
        for (String name : names) {
            if (common != null && !name.startsWith(common)) common = null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry(projectName + "/"));
            for (int i = 0; i < names.size(); i++) {
                String name = common == null ? names.get(i) : names.get(i).substring(common.length());
                out.putNextEntry(new ZipEntry(projectName + "/" + name));
                out.write(contents.get(i));
            }
        }
        return bytes.toByteArray();
    }

    private static JsonObject code(String code, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("message", message);
        return reply;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    private String newId() {
        return Long.toString(Math.abs(random.nextLong()), 36);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
