// Stand-in for the library's API server, its transfer server, its push server and the
// link-sharing partner. None of them can be had here, so this small working replacement keeps
// real state in memory and answers from it. It serves only what the library calls, on
// 127.0.0.1 with a port of its own choosing; tests start it in-process.
package com.lanlazo.paprika.transfer.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer implements AutoCloseable {
    /** A registered device. */
    public static final class Device {
        public final String id;
        final String password;
        String profileName, deviceName, osType, pushId, userId;
        byte[] picture;

        Device(String id, String password) {
            this.id = id;
            this.password = password;
        }
    }

    static final class User {
        String password, name;
    }

    /** A file under a key: its bytes as far as the sender has put them. */
    public static final class Blob {
        final String name;
        final long size;
        long time;
        final byte[] data;
        volatile long stored;
        public final AtomicInteger gets = new AtomicInteger();

        Blob(String name, long size) {
            this.name = name;
            this.size = size;
            this.data = new byte[(int) Math.max(size, 0)];
        }
    }

    /** A key and what both sides did with it. */
    public static final class Key {
        final String key, owner;
        String mode;
        public volatile long created, expires;
        long lifetime;
        public final List<Blob> files = new ArrayList<>();
        public volatile boolean receiverAsked, cancelled;
        volatile byte[] thumbnail;
        boolean watch;
        String pushComment, pushThumbnail, pushSender;
        /** Own-device requests: the asking device, its folder or asked paths; unregistered until the responder adds its files. */
        String requester, destDir;
        JSONArray requested;
        volatile boolean registered = true;
        long pushSentTime;
        /** The push reply of the receiving device: accept or ignore. */
        public volatile String pushReply;

        Key(String key, String owner) {
            this.key = key;
            this.owner = owner;
        }
    }

    /** Thrown by a handler to answer with a status code and no body. */
    static final class Status extends RuntimeException {
        final int code;

        Status(int code) {
            this.code = code;
        }
    }

    /** One API request: its path after the API base, JSON body and the caller's credentials. */
    final class Call {
        final String path;
        final JSONObject body;
        final String token;
        final String basic;

        Call(String path, JSONObject body, String token, String basic) {
            this.path = path;
            this.body = body;
            this.token = token;
            this.basic = basic;
        }

        /** The device behind a valid bearer token; 401 otherwise. */
        Device device() {
            String[] owner = token == null ? null : tokens.get(token);
            if (owner == null) throw new Status(401);
            return devices.get(owner[0]);
        }

        /** The user a valid token is bound to; 401 for a device-only token. */
        User user() {
            device();
            String id = tokens.get(token)[1];
            if (id == null) throw new Status(401);
            return users.get(id);
        }

        String userId() {
            user();
            return tokens.get(token)[1];
        }
    }

    /** A link-sharing key at the partner service: its auth key and the files shared under it. */
    static final class Share {
        String authz, terms;
        final JSONArray contents = new JSONArray();
    }

    private final HttpServer http;
    private HttpServer partner;
    /** Link-sharing keys by upper-case key; partner users: uid to {refresh token, access token}. */
    final Map<String, Share> shares = new ConcurrentHashMap<>();
    final Map<String, String[]> partnerUsers = new ConcurrentHashMap<>();
    public final AtomicInteger registrations = new AtomicInteger(), refreshes = new AtomicInteger();
    private final String base;
    private final AtomicInteger counter = new AtomicInteger();
    public final String apiKey;
    public final Map<String, Device> devices = new ConcurrentHashMap<>();
    /** token → {device id, user id or null} */
    final Map<String, String[]> tokens = new ConcurrentHashMap<>();
    final Map<String, User> users = new ConcurrentHashMap<>();
    final Map<String, Boolean> nearby = new ConcurrentHashMap<>();
    /** Requests received, by API path. */
    public final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    /** Extra fields device/update answers with (required_version, need_update, update_message). */
    public final JSONObject updateInfo = new JSONObject();
    public int nearbyTimeout = 300;
    public final Map<String, Key> keys = new ConcurrentHashMap<>();
    /** Lifetime in seconds of keys that are not uploaded (direct, hybrid). */
    public long directTimeout = 600;
    /** How long a direct sender's request is held while no receiver has asked. */
    public long holdMillis = 1000;
    /** While set, each file PUT stops after its first bytes (a transfer under way). */
    public volatile boolean stallUploads;
    /** The start of each ranged GET of file data. */
    public final List<Long> rangeStarts = new CopyOnWriteArrayList<>();
    /** Relay requests received: "send" or "recv", then the state, then "direct" when asked so. */
    public final List<String> relayCalls = new CopyOnWriteArrayList<>();
    final Map<String, byte[]> webFiles = new ConcurrentHashMap<>();
    /** Per device: notices that push "get" hands out, and action objects that "sub" answers with. */
    final Map<String, List<JSONObject>> notices = new ConcurrentHashMap<>(), actions = new ConcurrentHashMap<>();
    /** How long a push "sub" is held while nothing is pending. */
    public long subHoldMillis = 15000;

    public StubServer(String apiKey) throws IOException {
        this.apiKey = apiKey;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/api/v1/", this::api);
        http.createContext("/picture/", this::picture);
        http.createContext("/relay/", this::relay);
        http.createContext("/data/", this::data);
        http.createContext("/thumb/", this::thumbnail);
        http.createContext("/web/", this::web);
        http.createContext("/push/v1/", this::push);
        http.createContext("/authorization", this::partner);
        http.createContext("/download/", this::partner);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public String apiUrl() {
        return base + "/api/v1/";
    }

    public int hits(String path) {
        AtomicInteger n = hits.get(path);
        return n == null ? 0 : n.get();
    }

    /** Whether a token is still accepted. */
    public boolean isValid(String token) {
        return token != null && tokens.containsKey(token);
    }

    public String userOf(String deviceId) {
        return devices.get(deviceId).userId;
    }

    /** Serves bytes at a URL that redirects once to the file's own URL. */
    public String webFile(String name, byte[] bytes) {
        webFiles.put(name, bytes);
        return base + "/web/go/" + name;
    }

    public String pushUrl() {
        return base + "/push/v1/";
    }

    /** Devices that hold a push "sub" now. */
    public final Set<String> subscribed = ConcurrentHashMap.newKeySet();

    private static void queue(Map<String, List<JSONObject>> queues, String deviceId, JSONObject item) {
        queues.computeIfAbsent(deviceId, k -> new CopyOnWriteArrayList<>()).add(item);
    }

    /** Tells the user's other devices that this one came or went. */
    private void myDeviceChanged(Device d, String user, boolean registered) throws JSONException {
        for (Device other : devices.values()) {
            if (other != d && user.equals(other.userId)) {
                queue(actions, other.id, new JSONObject().put("action", registered ? "register_mydevice" : "unregister_mydevice").put("device_id", d.id));
            }
        }
    }

    public Key key(String key) {
        return keys.get(key);
    }

    public byte[] bytes(String key, int index) {
        return keys.get(key).files.get(index).data;
    }

    public byte[] thumbnail(String key) {
        return keys.get(key).thumbnail;
    }

    /** Shares a file under a link-sharing key with the given auth key. */
    public void share(String key, String authz, String name, byte[] bytes) throws JSONException {
        Share sh = shares.computeIfAbsent(key.toUpperCase(Locale.ENGLISH), k -> new Share());
        sh.authz = authz;
        sh.terms = base + "/terms";
        webFiles.put(name, bytes);
        sh.contents.put(new JSONObject().put("name", name).put("original", base + "/web/files/" + name).put("size", bytes.length));
    }

    /** Every partner access token stops working; refresh tokens still do. */
    public void expireAccessTokens() {
        for (String[] tokens : partnerUsers.values()) tokens[1] = null;
    }

    /**
     * Serves the partner's sign-in on 127.0.0.1:443 over TLS with the test key store named by the
     * partner.keystore property; the test run resolves the partner's fixed host name to 127.0.0.1.
     */
    public void startPartner() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("partner.keystore"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/register", this::partner);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        partner = https;
    }

    @Override
    public void close() {
        if (partner != null) partner.stop(0);
        http.stop(0);
    }

    private String newId(String prefix) {
        return prefix + counter.incrementAndGet();
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private void api(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/api/v1/".length());
        byte[] raw = read(ex.getRequestBody());
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        try {
            JSONObject body = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
            hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
            if (!apiKey.equals(ex.getRequestHeaders().getFirst("Paprika-Key"))) throw new Status(403);
            Call call = new Call(path, body,
                    auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null,
                    auth != null && auth.startsWith("Basic ") ? new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8) : null);
            Object reply = route(call);
            send(ex, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Status s) {
            send(ex, s.code, new byte[0]);
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
            send(ex, 400, new byte[0]);
        }
    }

    private Object route(Call c) throws JSONException {
        switch (c.path) {
            case "device/create": return createDevice(c);
            case "auth/device": return authDevice(c);
            case "auth/user": return authUser(c);
            case "auth/logout": return logout(c);
            case "device/update": return updateDevice(c);
            case "device/upload/profile": return new JSONObject().put("upload_url", base + "/picture/" + c.device().id);
            case "user/register": return registerUser(c);
            case "user/update": return updateUser(c);
            case "user/device/list": return deviceList(c);
            case "friend/search": return friendSearch(c);
            case "device/nearby/publish": nearby.put(c.device().id, true); return new JSONObject().put("timeout", nearbyTimeout);
            case "device/nearby/search": return nearbySearch(c);
            case "device/nearby/close": nearby.remove(c.device().id); return new JSONObject();
            case "key/create": return createKey(c, null);
            case "key/delete": return deleteKeys(c);
            case "user/upload/list": return uploadList(c);
            case "mydevice/upload": return myDeviceRequest(c, "upload");
            case "mydevice/download": return myDeviceRequest(c, "download");
        }
        String name = c.path.substring(c.path.lastIndexOf('/') + 1);
        if (c.path.startsWith("key/update/")) return createKey(c, keys.get(name) == null ? liveKey(name) : keys.get(name));
        if (c.path.startsWith("mydevice/")) return myDeviceInfo(c, keys.get(name));
        Share sh = shares.get(name.toUpperCase(Locale.ENGLISH));
        if (c.path.startsWith("key/search/") && sh != null) {
            return new JSONObject().put("is_link_sharing", true).put("authz_key", sh.authz).put("device_id", "partner").put("terms_url", sh.terms);
        }
        if (c.path.startsWith("key/search/")) return search(c, liveKey(name));
        if (c.path.startsWith("key/relay/query/")) return relayQuery(c, liveKey(name));
        if (c.path.startsWith("key/delete/")) return new JSONObject().put("key", deleteKey(c.device().id, name));
        if (c.path.startsWith("key/renew/")) return renew(c, liveKey(name));
        if (c.path.startsWith("key/push/query/")) return pushQuery(c, liveKey(name));
        if (c.path.startsWith("key/push/reply/")) {
            c.device();
            liveKey(name).pushReply = c.body.optString("status", null);
            return new JSONObject();
        }
        if (c.path.startsWith("key/push/")) return pushKey(c, liveKey(c.path.split("/")[2]), devices.get(name));
        throw new Status(404);
    }

    private JSONObject createDevice(Call c) throws JSONException {
        Device d = new Device(newId("device-"), UUID.randomUUID().toString());
        profile(d, c.body);
        devices.put(d.id, d);
        return new JSONObject().put("device_id", d.id).put("password", d.password);
    }

    private static void profile(Device d, JSONObject body) {
        d.profileName = body.optString("profile_name", d.profileName);
        d.deviceName = body.optString("device_name", d.deviceName);
        d.osType = body.optString("os_type", d.osType);
        d.pushId = body.optString("push_id", d.pushId);
    }

    private JSONObject token(String deviceId, String userId) throws JSONException {
        String token = UUID.randomUUID().toString();
        tokens.put(token, new String[] { deviceId, userId });
        return new JSONObject().put("access_token", token);
    }

    private JSONObject authDevice(Call c) throws JSONException {
        String[] idPassword = c.basic == null ? new String[0] : c.basic.split(":", 2);
        Device d = idPassword.length == 2 ? devices.get(idPassword[0]) : null;
        if (d == null || !d.password.equals(idPassword[1])) throw new Status(401);
        return token(d.id, null);
    }

    private JSONObject authUser(Call c) throws JSONException {
        Device d = c.device();
        String id = c.body.optString("user_id", null);
        User u = id == null ? null : users.get(id);
        if (u == null || !u.password.equals(c.body.optString("password", null))) throw new Status(401);
        if (!id.equals(d.userId)) myDeviceChanged(d, id, true);
        d.userId = id;
        return token(d.id, id);
    }

    private JSONObject logout(Call c) throws JSONException {
        Device d = c.device();
        String user = tokens.remove(c.token)[1];
        if (user != null && user.equals(d.userId)) {
            d.userId = null;
            myDeviceChanged(d, user, false);
        }
        return new JSONObject();
    }

    private JSONObject updateDevice(Call c) throws JSONException {
        Device d = c.device();
        profile(d, c.body);
        JSONObject reply = new JSONObject(updateInfo.toString());
        return reply.put("device_name", d.deviceName);
    }

    private static boolean invalidPassword(String password) {
        return password == null || password.length() < 4;
    }

    private JSONObject registerUser(Call c) throws JSONException {
        c.device();
        String id = c.body.optString("user_id", "");
        String error = null;
        if (id.isEmpty() || id.matches(".*\\s.*")) error = "invalid_user_id";
        else if (users.containsKey(id)) error = "exist_user_id";
        else if (invalidPassword(c.body.optString("password", null))) error = "invalid_password";
        else {
            User u = new User();
            u.password = c.body.getString("password");
            u.name = c.body.optString("user_name", null);
            users.put(id, u);
        }
        return error == null ? new JSONObject() : new JSONObject().put("error", error);
    }

    private JSONObject updateUser(Call c) throws JSONException {
        User u = c.user();
        String password = c.body.optString("password", null);
        if (invalidPassword(password)) return new JSONObject().put("error", "invalid_password");
        u.password = password;
        u.name = c.body.optString("user_name", u.name);
        return new JSONObject();
    }

    JSONObject describe(Device d) throws JSONException {
        JSONObject o = new JSONObject().put("device_id", d.id).put("device_name", d.deviceName)
                .put("profile_name", d.profileName).put("os_type", d.osType)
                .put("has_pushid", d.pushId != null && !d.pushId.isEmpty());
        if (d.picture != null) o.put("profile_url", base + "/picture/" + d.id);
        return o;
    }

    private JSONObject devicesOf(Iterable<Device> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (Device d : list) array.put(describe(d));
        return new JSONObject().put("device", array);
    }

    private JSONObject deviceList(Call c) throws JSONException {
        String user = c.userId();
        List<Device> list = new ArrayList<>();
        for (Device d : devices.values()) if (user.equals(d.userId)) list.add(d);
        return devicesOf(list);
    }

    private JSONObject friendSearch(Call c) throws JSONException {
        c.device();
        List<Device> list = new ArrayList<>();
        JSONArray ids = c.body.optJSONArray("device");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            Device d = devices.get(ids.getString(i));
            if (d != null) list.add(d);
        }
        return devicesOf(list);
    }

    private JSONObject nearbySearch(Call c) throws JSONException {
        String self = c.device().id;
        List<Device> list = new ArrayList<>();
        for (String id : nearby.keySet()) if (!id.equals(self)) list.add(devices.get(id));
        return devicesOf(list);
    }

    /** A key that exists and has not expired; 404 otherwise. */
    Key liveKey(String key) {
        Key k = keys.get(key);
        if (k == null || !k.registered || k.expires < System.currentTimeMillis() / 1000) throw new Status(404);
        return k;
    }

    private JSONObject createKey(Call c, Key k) throws JSONException {
        String owner = c.device().id;
        String mode = c.body.optString("mode", "direct");
        long lifetime = "upload".equals(mode) ? c.body.optLong("timeout", 86400) : directTimeout;
        if (k == null) k = newKey(owner, mode, lifetime);
        else if (!k.owner.equals(owner)) throw new Status(403);
        else hold(k, mode, lifetime);
        k.registered = true;
        k.watch = c.body.optBoolean("watch", false);
        k.files.clear();
        JSONArray files = c.body.getJSONArray("file");
        for (int i = 0; i < files.length(); i++) {
            k.files.add(new Blob(files.getJSONObject(i).getString("name"), files.getJSONObject(i).getLong("size")));
        }
        return new JSONObject().put("key", k.key).put("link", base + "/link/" + k.key).put("server", base + "/relay/")
                .put("region", c.body.optString("region", "local")).put("created_time", k.created)
                .put("expires_time", k.expires).put("thumbnail_url", base + "/thumb/" + k.key);
    }

    /** A new key, held from now on for its lifetime in seconds. */
    private Key newKey(String owner, String mode, long lifetime) {
        Key k = new Key(String.valueOf(100000 + counter.incrementAndGet()), owner);
        hold(k, mode, lifetime);
        keys.put(k.key, k);
        return k;
    }

    private static void hold(Key k, String mode, long lifetime) {
        k.mode = mode;
        k.created = System.currentTimeMillis() / 1000;
        k.lifetime = lifetime;
        k.expires = k.created + lifetime;
    }

    private JSONObject search(Call c, Key k) throws JSONException {
        c.device();
        return new JSONObject().put("key", k.key).put("device_id", k.owner).put("server", base + "/relay/")
                .put("mode", k.mode).put("expires_time", k.expires);
    }

    private void relay(HttpExchange ex) throws IOException {
        try {
            JSONObject body = new JSONObject(new String(read(ex.getRequestBody()), StandardCharsets.UTF_8));
            String side = ex.getRequestURI().getPath().substring("/relay/".length());
            String state = body.optString("state", "transfer");
            boolean direct = "direct".equals(body.optString("mode", null));
            relayCalls.add(side + " " + state + (direct ? " direct" : ""));
            Key k = keys.get(body.optString("key"));
            JSONObject reply = k == null ? new JSONObject().put("state", "fail").put("no_retry", true) : relay(k, side, state, direct, body);
            send(ex, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
            send(ex, 400, new byte[0]);
        }
    }

    private JSONObject relay(Key k, String side, String state, boolean direct, JSONObject body) throws JSONException {
        JSONObject reply = new JSONObject().put("peer_device_id", k.owner);
        JSONArray mine = body.optJSONArray("file");
        // A hybrid key's direct leg ends alone; any other cancel ends the key for both sides.
        if ("cancel".equals(state) && (!direct || !"hybrid".equals(k.mode))) k.cancelled = true;
        if ("cancel".equals(state)) return reply.put("state", "cancel");
        if (k.cancelled) return reply.put("state", "cancel");
        if ("fail".equals(state)) return reply.put("state", "fail");
        if ("complete".equals(state)) {
            if ("recv".equals(side) && k.watch) {
                queue(notices, k.owner, new JSONObject().put("action", "peer_recv_completed").put("key", k.key).put("peer_device_id", body.optString("device_id")));
            }
            return reply.put("state", "complete");
        }
        boolean sender = "send".equals(side);
        if (sender) {
            for (int i = 0; mine != null && i < mine.length() && i < k.files.size(); i++) {
                k.files.get(i).time = mine.getJSONObject(i).optLong("time", 0);
            }
            if ("direct".equals(k.mode) || direct) {
                long until = System.currentTimeMillis() + holdMillis;
                while (!k.receiverAsked && !k.cancelled && System.currentTimeMillis() < until) pause(20);
                if (!k.receiverAsked) return reply.put("state", "no_request");
            }
        } else if ("transfer".equals(state)) {
            k.receiverAsked = true;
        }
        JSONArray files = new JSONArray();
        for (int i = 0; i < k.files.size(); i++) {
            Blob b = k.files.get(i);
            long held = sender ? b.stored : (mine != null && i < mine.length() ? mine.getJSONObject(i).optLong("size", 0) : 0);
            files.put(new JSONObject().put("name", b.name).put("size", b.size).put("time", b.time)
                    .put("sent", Math.max(0, Math.min(held, b.size))).put("url", base + "/data/" + k.key + "/" + i));
        }
        return reply.put("state", "query".equals(state) ? "query" : "transfer").put("file", files);
    }

    private JSONObject pushKey(Call c, Key k, Device target) throws JSONException {
        k.pushSender = c.device().id;
        if (target == null) throw new Status(404);
        k.pushComment = c.body.optString("comment", null);
        k.pushThumbnail = c.body.optString("thumbnail", null);
        k.pushSentTime = System.currentTimeMillis() / 1000;
        queue(notices, target.id, new JSONObject().put("action", "recv_key").put("key", k.key));
        return new JSONObject().put("received_device_id", target.id);
    }

    private JSONObject pushQuery(Call c, Key k) throws JSONException {
        c.device();
        Device sender = devices.get(k.pushSender == null ? k.owner : k.pushSender);
        long size = 0;
        for (Blob b : k.files) size += b.size;
        JSONObject reply = new JSONObject().put("key", k.key).put("expires_time", k.expires).put("file_number", k.files.size())
                .put("file_size", size).put("comment", k.pushComment).put("sent_time", k.pushSentTime)
                .put("device_id", sender.id).put("device_name", sender.deviceName).put("profile_name", sender.profileName)
                .put("os_type", sender.osType);
        if (k.pushThumbnail != null) reply.put("thumbnail", k.pushThumbnail);
        else if (k.thumbnail != null) reply.put("thumbnail_url", base + "/thumb/" + k.key);
        return reply;
    }

    private void push(HttpExchange ex) throws IOException {
        read(ex.getRequestBody());
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String[] owner = auth == null || !auth.startsWith("Bearer ") ? null : tokens.get(auth.substring(7));
        if (owner == null) {
            send(ex, 401, new byte[0]);
            return;
        }
        String device = owner[0];
        Object reply;
        if (ex.getRequestURI().getPath().endsWith("/get")) {
            List<JSONObject> pending = notices.remove(device);
            reply = new JSONArray(pending == null ? new ArrayList<>() : pending);
        } else {
            subscribed.add(device);
            long until = System.currentTimeMillis() + subHoldMillis;
            while (System.currentTimeMillis() < until && actions.getOrDefault(device, Collections.emptyList()).isEmpty()
                    && notices.getOrDefault(device, Collections.emptyList()).isEmpty()) pause(20);
            subscribed.remove(device);
            List<JSONObject> own = actions.getOrDefault(device, Collections.emptyList());
            reply = own.isEmpty() ? new JSONObject() : own.remove(0);
        }
        send(ex, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A key between two devices of one user: "upload" pushes files to the peer, "download" asks the peer for them. */
    private JSONObject myDeviceRequest(Call c, String action) throws JSONException {
        String user = c.userId();
        Device peer = devices.get(c.body.getString("peer_device_id"));
        if (peer == null || !user.equals(peer.userId)) throw new Status(404);
        boolean upload = "upload".equals(action);
        Key k = newKey(upload ? c.device().id : peer.id, "direct", directTimeout);
        k.requester = c.device().id;
        k.destDir = c.body.optString("dest_dir", null);
        k.requested = c.body.getJSONArray("file");
        k.registered = upload;
        queue(notices, peer.id, new JSONObject().put("action", action).put("key", k.key));
        return new JSONObject().put("key", k.key);
    }

    private JSONObject myDeviceInfo(Call c, Key k) throws JSONException {
        c.userId();
        if (k == null || k.requester == null) throw new Status(404);
        JSONObject reply = new JSONObject().put("req_device", describe(devices.get(k.requester)));
        return c.path.startsWith("mydevice/upload/") ? reply.put("dest_dir", k.destDir) : reply.put("file", k.requested);
    }

    private JSONObject relayQuery(Call c, Key k) throws JSONException {
        c.device();
        return new JSONObject().put("key", k.key).put("server", base + "/relay/").put("expires_time", k.expires);
    }

    /** Deletes a key of this device; 404 when unknown, 403 when another device's. */
    private String deleteKey(String deviceId, String key) {
        Key k = liveKey(key);
        if (!k.owner.equals(deviceId)) throw new Status(403);
        keys.remove(key);
        return key;
    }

    private JSONArray deleteKeys(Call c) throws JSONException {
        String device = c.device().id;
        JSONArray asked = c.body.getJSONArray("keys"), reply = new JSONArray();
        for (int i = 0; i < asked.length(); i++) {
            int code = 200;
            try {
                deleteKey(device, asked.getString(i));
            } catch (Status s) {
                code = s.code;
            }
            reply.put(new JSONObject().put("key", asked.getString(i)).put("code", code));
        }
        return reply;
    }

    /** Restarts the lifetime of an uploaded key of this device. */
    private JSONObject renew(Call c, Key k) throws JSONException {
        if (!k.owner.equals(c.device().id)) throw new Status(403);
        if (!"upload".equals(k.mode)) throw new Status(400);
        long now = System.currentTimeMillis() / 1000;
        k.expires = now + k.lifetime;
        return new JSONObject().put("key", k.key).put("updated_time", now).put("expires_time", k.expires);
    }

    private JSONObject uploadList(Call c) throws JSONException {
        String user = c.userId();
        JSONArray list = new JSONArray();
        for (Key k : keys.values()) {
            if (!user.equals(devices.get(k.owner).userId)) continue;
            JSONArray files = new JSONArray();
            for (Blob b : k.files) {
                files.put(new JSONObject().put("name", b.name).put("size", b.size).put("time", b.time)
                        .put("thumbnail_url", k.thumbnail == null ? null : base + "/thumb/" + k.key));
            }
            list.put(new JSONObject().put("key", k.key).put("device_id", k.owner).put("created_time", k.created)
                    .put("expires_time", k.expires).put("file", files));
        }
        return new JSONObject().put("key", list);
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void data(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().split("/");
        Key k = keys.get(parts[2]);
        Blob b = k == null ? null : k.files.get(Integer.parseInt(parts[3]));
        if (b == null) {
            send(ex, 404, new byte[0]);
        } else if ("PUT".equals(ex.getRequestMethod())) {
            String range = ex.getRequestHeaders().getFirst("Content-Range");
            int at = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes (\\d+)-.*", "$1"));
            InputStream in = ex.getRequestBody();
            byte[] buffer = new byte[8192];
            for (int n; at < b.data.length && (n = in.read(buffer, 0, Math.min(buffer.length, b.data.length - at))) > 0; at += n) {
                System.arraycopy(buffer, 0, b.data, at, n);
                b.stored = Math.max(b.stored, at + n);
                while (stallUploads && !k.cancelled) pause(20);
            }
            send(ex, k.cancelled ? 410 : 200, new byte[0]);
        } else {
            long until = System.currentTimeMillis() + 8000;
            while (b.stored < b.size && !k.cancelled && System.currentTimeMillis() < until) pause(20);
            if (k.cancelled || b.stored < b.size) {
                send(ex, k.cancelled ? 410 : 404, new byte[0]);
                return;
            }
            b.gets.incrementAndGet();
            String range = ex.getRequestHeaders().getFirst("Range");
            int from = range == null ? 0 : (int) Math.min(b.size, Long.parseLong(range.replaceAll("bytes=(\\d+)-.*", "$1")));
            if (range != null) rangeStarts.add((long) from);
            byte[] part = Arrays.copyOfRange(b.data, from, b.data.length);
            if (from > 0) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (b.size - 1) + "/" + b.size);
            send(ex, from > 0 ? 206 : 200, part);
        }
    }

    private void thumbnail(HttpExchange ex) throws IOException {
        Key k = keys.get(ex.getRequestURI().getPath().substring("/thumb/".length()));
        byte[] raw = read(ex.getRequestBody());
        if (k != null && "PUT".equals(ex.getRequestMethod())) k.thumbnail = raw;
        byte[] thumb = k == null ? null : k.thumbnail;
        send(ex, thumb == null ? 404 : 200, "PUT".equals(ex.getRequestMethod()) || thumb == null ? new byte[0] : thumb);
    }

    private void web(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (path.startsWith("/web/go/")) {
            ex.getResponseHeaders().set("Location", base + "/web/files/" + name);
            send(ex, 302, new byte[0]);
        } else {
            byte[] bytes = webFiles.get(name);
            send(ex, bytes == null ? 404 : 200, bytes == null ? new byte[0] : bytes);
        }
    }

    /** The partner: register (TLS), then on the share server authorization and download/{KEY}. */
    private void partner(HttpExchange ex) throws IOException {
        read(ex.getRequestBody());
        Headers h = ex.getRequestHeaders();
        String path = ex.getRequestURI().getPath(), authz = h.getFirst("Authorization"), uid = h.getFirst("Uid");
        String[] user = uid == null ? null : partnerUsers.get(uid);
        try {
            JSONObject reply = new JSONObject();
            if (path.equals("/register")) {
                registrations.incrementAndGet();
                uid = UUID.randomUUID().toString();
                partnerUsers.put(uid, new String[] { UUID.randomUUID().toString(), UUID.randomUUID().toString() });
                reply.put("uid", uid).put("refresh_token", partnerUsers.get(uid)[0]).put("access_token", partnerUsers.get(uid)[1])
                        .put("urls", new JSONArray().put(new JSONObject().put("scheme", "http").put("address", "127.0.0.1")
                                .put("port", http.getAddress().getPort())));
            } else if (user == null) {
                throw new Status(400);
            } else if (path.endsWith("/authorization")) {
                if (!user[0].equals(h.getFirst("Refresh-Token"))) throw new Status(400);
                refreshes.incrementAndGet();
                user[1] = UUID.randomUUID().toString();
                reply.put("access_token", user[1]);
            } else {
                if (user[1] == null || !user[1].equals(h.getFirst("Access-Token"))) throw new Status(400);
                Share sh = shares.get(path.substring(path.lastIndexOf('/') + 1));
                if (sh == null || !sh.authz.equals(authz)) reply.put("rcode", "4000201016");
                else reply.put("rcode", "0").put("contents", sh.contents);
            }
            send(ex, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Status s) {
            send(ex, s.code, new byte[0]);
        } catch (JSONException e) {
            send(ex, 500, new byte[0]);
        }
    }

    private void picture(HttpExchange ex) throws IOException {
        Device d = devices.get(ex.getRequestURI().getPath().substring("/picture/".length()));
        byte[] raw = read(ex.getRequestBody());
        if (d == null) {
            send(ex, 404, new byte[0]);
        } else if ("PUT".equals(ex.getRequestMethod())) {
            d.picture = raw;
            send(ex, 200, new byte[0]);
        } else {
            send(ex, d.picture == null ? 404 : 200, d.picture == null ? new byte[0] : d.picture);
        }
    }
}
