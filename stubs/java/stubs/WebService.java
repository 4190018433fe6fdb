// Stand-in for the app's web service (https://app.service.example): session, CSRF, push-device
// binding and inbox endpoints, served over TLS on 127.0.0.1:443 with all state kept in memory.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebService {

    static final String SESSION_COOKIE = "itt_session";
    static final String CSRF_COOKIE = "itt_csrf";

    private record Device(long userId, String provider, String pushToken, String platform,
                          String appVersion, String secret) {}
    private record Message(long id, long userId, String peerNick, String typeText) {}
    private static final class FriendRequest {
        final long id, userId; final String peerNick; String status = "pending";
        FriendRequest(long id, long userId, String peerNick) { this.id = id; this.userId = userId; this.peerNick = peerNick; }
    }
    /** Status code, JSON body text and optional Set-Cookie value of one answer. */
    private record Reply(int code, String body, String setCookie) {
        Reply(int code, JSONObject body) { this(code, body.toString(), null); }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Long> sessions = new HashMap<>();          // session id -> user id
    private final Set<String> csrfTokens = new HashSet<>();              // tokens issued so far
    private final Map<String, Device> devices = new HashMap<>();         // app_install_id -> binding
    private final List<Message> messages = new ArrayList<>();
    private final Map<Long, FriendRequest> friendRequests = new LinkedHashMap<>();
    private long nextMessageId = 1, nextRequestId = 1, notifyPollMs = 0;

    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "web-service");
        t.setDaemon(true);
        return t;
    });
    private HttpsServer server;

    public WebService() {}

    // ---- lifecycle ----

    public synchronized void start() {
        if (server != null) return;
        try {
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            s.setExecutor(executor);
            s.createContext("/", this::handle);
            s.start();
            server = s;
        } catch (Exception e) {
            throw new IllegalStateException("cannot start web service", e);
        }
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        server = null;
    }

    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("stub.tls.keystore");
        if (path == null) throw new IllegalStateException("system property stub.tls.keystore is not set");
        char[] password = System.getProperty("stub.tls.password", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) { ks.load(in, password); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ---- what the web page and other users do ----

    public synchronized String login(long userId) {
        String id = newSecret();
        sessions.put(id, userId);
        return SESSION_COOKIE + "=" + id;
    }

    public synchronized void logout(long userId) {
        sessions.values().removeIf(u -> u == userId);
    }

    public synchronized long sendMessage(long toUserId, String peerNick, String typeText) {
        Message m = new Message(nextMessageId++, toUserId, peerNick, typeText);
        messages.add(m);
        return m.id();
    }

    public synchronized long sendFriendRequest(long toUserId, String peerNick) {
        FriendRequest r = new FriendRequest(nextRequestId++, toUserId, peerNick);
        friendRequests.put(r.id, r);
        return r.id;
    }

    public synchronized void answerFriendRequest(long requestId, boolean accept) {
        FriendRequest r = friendRequests.get(requestId);
        if (r == null) throw new IllegalArgumentException("no friend request " + requestId);
        r.status = accept ? "accepted" : "rejected";
    }

    public synchronized void setNotifyPollMs(long ms) {
        notifyPollMs = Math.max(ms, 0);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            Reply reply;
            try {
                reply = route(ex, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                reply = error(400, "bad_json");
            } catch (RuntimeException e) {
                reply = error(500, "internal");
            }
            byte[] out = reply.body().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            if (reply.setCookie() != null) ex.getResponseHeaders().add("Set-Cookie", reply.setCookie());
            ex.sendResponseHeaders(reply.code(), out.length);
            ex.getResponseBody().write(out);
        } finally {
            ex.close();
        }
    }

    private synchronized Reply route(HttpExchange ex, String rawBody) throws JSONException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        Map<String, String> cookies = cookies(ex.getRequestHeaders().getFirst("Cookie"));
        Long user = sessions.get(cookies.get(SESSION_COOKIE));
        boolean csrfOk = csrfValid(ex.getRequestHeaders().getFirst("X-CSRF-Token"), cookies.get(CSRF_COOKIE));
        String key = method + " " + path;
        switch (key) {
            case "GET /api/csrf": {
                String token = newSecret();
                csrfTokens.add(token);
                return new Reply(200, new JSONObject().put("csrf_token", token).toString(), CSRF_COOKIE + "=" + token + "; Path=/");
            }
            case "GET /api/me":
                if (user == null) return error(401, "unauthorized");
                return new Reply(200, new JSONObject().put("user", new JSONObject().put("id", (long) user)));
            case "POST /api/native/push/device/register": {
                if (user == null) return error(401, "unauthorized");
                if (!csrfOk) return error(403, "csrf");
                JSONObject b = json(rawBody);
                String id = field(b, "app_install_id"), provider = field(b, "provider"), token = field(b, "push_token"),
                        platform = field(b, "platform"), version = field(b, "app_version");
                if (id == null || provider == null || token == null || platform == null || version == null) {
                    return error(400, "missing_field");
                }
                Device old = devices.get(id);
                if (old != null && old.userId() != user) return error(409, "bound_to_other_user");
                String secret = newSecret();
                devices.put(id, new Device(user, provider, token, platform, version, secret));
                return new Reply(200, new JSONObject().put("ok", true).put("device_secret", secret));
            }
            case "POST /api/native/push/device/disable": {
                if (user == null) return error(401, "unauthorized");
                if (!csrfOk) return error(403, "csrf");
                String id = field(json(rawBody), "app_install_id");
                if (id == null) return error(400, "missing_field");
                Device d = devices.get(id);
                if (d != null && d.userId() == user) devices.remove(id);
                return new Reply(200, OK, null);
            }
            case "POST /api/native/push/device/unbind": {
                JSONObject b = json(rawBody);
                String id = field(b, "app_install_id"), secret = field(b, "device_secret");
                if (id == null || secret == null) return error(400, "missing_field");
                Device d = devices.get(id);
                if (d == null || !MessageDigest.isEqual(d.secret().getBytes(StandardCharsets.UTF_8),
                        secret.getBytes(StandardCharsets.UTF_8))) {
                    return error(401, "bad_secret");
                }
                devices.remove(id);
                return new Reply(200, OK, null);
            }
            case "GET /api/native/push/device/status": {
                if (user == null) return error(401, "unauthorized");
                String id = query(ex).get("app_install_id");
                if (id == null || id.isBlank()) return error(400, "missing_field");
                Device d = devices.get(id);
                JSONObject o = new JSONObject().put("ok", true).put("bound", d != null);
                if (d != null) o.put("user_id", d.userId()).put("provider", d.provider()).put("push_token", d.pushToken());
                return new Reply(200, o);
            }
            case "GET /api/inbox/messages":
                if (user == null) return error(401, "unauthorized");
                return inbox(user, query(ex));
            default:
                return error(404, "not_found");
        }
    }

    private Reply inbox(long user, Map<String, String> q) throws JSONException {
        long afterId, limit;
        try {
            afterId = Long.parseLong(q.getOrDefault("after_id", "0"));
            limit = Long.parseLong(q.getOrDefault("limit", "100"));
        } catch (NumberFormatException e) {
            return error(400, "bad_number");
        }
        long latest = 0;
        JSONArray list = new JSONArray();
        for (Message m : messages) {          // kept in ascending id order
            if (m.userId() != user) continue;
            latest = m.id();
            if (m.id() > afterId && list.length() < limit) {
                list.put(new JSONObject().put("id", m.id()).put("peer_nick", m.peerNick()).put("type_text", m.typeText()));
            }
        }
        JSONArray requests = new JSONArray();
        for (FriendRequest r : friendRequests.values()) {
            if (r.userId == user) requests.put(new JSONObject().put("id", r.id).put("peer_nick", r.peerNick).put("status", r.status));
        }
        JSONObject o = new JSONObject().put("ok", true).put("latest_id", latest)
                .put("messages", list).put("friend_requests", requests);
        if (notifyPollMs > 0) o.put("notify_poll_ms", notifyPollMs);
        return new Reply(200, o);
    }

    // ---- helpers ----

    private static final String OK = "{\"ok\":true}";

    private static Reply error(int code, String error) {
        return new Reply(code, "{\"ok\":false,\"error\":\"" + error + "\"}", null);
    }

    private boolean csrfValid(String header, String cookie) {
        return header != null && header.equals(cookie) && csrfTokens.contains(header);
    }

    private String newSecret() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static JSONObject json(String raw) throws JSONException {
        return raw.isBlank() ? new JSONObject() : new JSONObject(raw);
    }

    /** A string field, or null when missing, JSON null or blank. */
    private static String field(JSONObject o, String key) {
        if (o.isNull(key)) return null;
        String v = o.optString(key, "");
        return v.isBlank() ? null : v;
    }

    private static Map<String, String> cookies(String header) {
        Map<String, String> map = new HashMap<>();
        if (header == null) return map;
        for (String part : header.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) map.putIfAbsent(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
        }
        return map;
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> map = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return map;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq <= 0) continue;
            map.putIfAbsent(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }
}
