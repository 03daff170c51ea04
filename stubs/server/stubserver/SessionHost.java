/*
 * Stands in for the session server (api.fausto.example: e-mail sign-in, token verify, the TV themes
 * catalogue) and for the theme media host (media.fausto.example, and media.example that theme
 * audio and video are fetched from). Accounts come from stubs/data/session-accounts.json, each
 * with its status ("active", "blocked", "expired") and accessExpiresAt; an account whose
 * accessExpiresAt has passed is expired whatever its status says. Sign-in issues a random token;
 * an account already holding its limit of live sessions gets a pending token (verify answers
 * concurrent_limit) until it signs in again, which replaces its oldest session (verify answers
 * session_replaced for that one). The themes catalogue is built from
 * stubs/data/session-themes.json, with each media file's path, size and SHA-256 computed from the
 * file the media host serves. Tests change accounts through the static methods below.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SessionHost {
    public static final String HOST = "api.fausto.example";
    private static final String[] MEDIA_HOSTS = { "media.fausto.example", "media.example" };
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Accounts by normalised e-mail, loaded from the data file by reset(). */
    private static final Map<String, Account> ACCOUNTS = new LinkedHashMap<>();
    /** Every token issued since the last reset, by token text. */
    private static final Map<String, Token> TOKENS = new HashMap<>();
    private static boolean available = true;
    private static long issued;

    private SessionHost() {}

    private static final class Account {
        String email;
        String status;
        Object accessExpiresAt;
        int maxSessions;
        JSONObject ottProfile;
    }

    private static final class Token {
        final String account;
        final long order;
        /** "live", "pending" (over the session limit) or "replaced". */
        String state;

        Token(String account, long order, String state) {
            this.account = account;
            this.order = order;
            this.state = state;
        }
    }

    static void register() {
        reset();
        StubServer.route(HOST, "/api/auth/email", SessionHost::signIn);
        StubServer.route(HOST, "/api/auth/me", SessionHost::verify);
        StubServer.route(HOST, "/api/themes", SessionHost::themes);
        for (String host : MEDIA_HOSTS) StubServer.route(host, "/downloads/themes/", SessionHost::media);
    }

    /** Reloads the accounts from their data file, forgets every token and ends any outage. */
    public static synchronized void reset() {
        ACCOUNTS.clear();
        TOKENS.clear();
        available = true;
        try {
            JSONObject data = StubServer.data("session-accounts.json");
            JSONArray list = data.getJSONArray("accounts");
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                Account account = new Account();
                account.email = normalize(item.getString("email"));
                account.status = item.optString("status", "active");
                account.accessExpiresAt = item.opt("accessExpiresAt");
                account.maxSessions = item.optInt("maxSessions", data.optInt("maxSessions", 3));
                account.ottProfile = item.optJSONObject("ottProfile");
                ACCOUNTS.put(account.email, account);
            }
        } catch (Exception error) {
            throw new IllegalStateException("session-accounts.json", error);
        }
    }

    /** Sets an account's status: "active", "blocked" or "expired". */
    public static synchronized void setStatus(String email, String status) {
        ACCOUNTS.get(normalize(email)).status = status;
    }

    /** Sets an account's accessExpiresAt (an ISO-8601 UTC instant, or null for no deadline). */
    public static synchronized void setAccessExpiresAt(String email, String instant) {
        ACCOUNTS.get(normalize(email)).accessExpiresAt = instant == null ? JSONObject.NULL : instant;
    }

    /** While false, every session server route answers 503 (maintenance). */
    public static synchronized void setAvailable(boolean value) {
        available = value;
    }

    /** False during the outage setAvailable(false) starts. */
    public static synchronized boolean available() {
        return available;
    }

    /**
     * The account e-mail a bearer token (with or without the "Bearer " prefix) belongs to, when it
     * is a live session of an active, unexpired account; null otherwise. Other stub hosts use it to
     * accept the Channels session's token.
     */
    public static synchronized String accountForToken(String token) {
        if (token == null) return null;
        Token value = TOKENS.get(token.startsWith("Bearer ") ? token.substring(7).trim() : token);
        if (value == null || !"live".equals(value.state)) return null;
        Account account = ACCOUNTS.get(value.account);
        return account == null || denial(account) != null ? null : account.email;
    }

    /**
     * The account e-mail of a live session token whose account's access ended (status "expired",
     * or accessExpiresAt passed), or null. Other stub hosts answer such a session as expired.
     */
    public static synchronized String expiredAccount(String token) {
        Token value = token == null ? null : TOKENS.get(token);
        Account account = value == null || !"live".equals(value.state) ? null : ACCOUNTS.get(value.account);
        return account != null && "expired".equals(denial(account)) ? account.email : null;
    }

    /**
     * Signs an account in as the e-mail route does and returns its token (null when refused), for
     * tests that need a session without the sign-in screen.
     */
    public static synchronized String issueToken(String email) {
        Account account = ACCOUNTS.get(normalize(email));
        return account == null || denial(account) != null ? null : issue(account);
    }

    private static void signIn(HttpExchange exchange) throws Exception {
        if (!"POST".equals(exchange.getRequestMethod())) {
            StubServer.json(exchange, 405, new JSONObject().put("code", "method_not_allowed"));
            return;
        }
        String body = StubServer.body(exchange);
        String email;
        try { email = normalize(new JSONObject(body).optString("email", "")); }
        catch (Exception notJson) { email = ""; }
        int status;
        JSONObject reply = new JSONObject();
        synchronized (SessionHost.class) {
            Account account = ACCOUNTS.get(email);
            String refused = account == null ? null : denial(account);
            if (!available) { status = 503; reply.put("code", "maintenance"); }
            else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) { status = 400; reply.put("code", "invalid_email"); }
            else if (account == null) { status = 404; reply.put("code", "account_not_found"); }
            else if (refused != null) {
                status = 403;
                reply.put("code", refused).put("blocked", "app_blocked".equals(refused))
                        .put("expired", "expired".equals(refused));
            } else {
                status = 200;
                reply.put("token", issue(account)).put("email", account.email)
                        .put("accessExpiresAt", account.accessExpiresAt == null ? JSONObject.NULL : account.accessExpiresAt);
            }
        }
        StubServer.json(exchange, status, reply);
    }

    private static void verify(HttpExchange exchange) throws Exception {
        String header = StubServer.header(exchange, "Authorization");
        JSONObject reply = new JSONObject();
        int status = answer(header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : "", reply);
        StubServer.json(exchange, status, reply);
    }

    /**
     * The verify body the server keeps for a token (authed, email, blocked, expired,
     * accessExpiresAt, and a code when refused), or null for an unknown token or during an
     * outage. Other stub hosts use it as the session account's access profile.
     */
    public static synchronized JSONObject profile(String token) throws Exception {
        JSONObject reply = new JSONObject();
        int status = answer(token == null ? "" : token.startsWith("Bearer ") ? token.substring(7).trim() : token, reply);
        return status == 401 || status == 503 ? null : reply;
    }

    /**
     * Fills the verify reply and returns its status. Denials come in the order a server checks
     * them: the token itself (unknown, pending, replaced), then the account (blocked, expired).
     */
    private static synchronized int answer(String bearer, JSONObject reply) throws Exception {
        Token token = TOKENS.get(bearer);
        Account account = token == null ? null : ACCOUNTS.get(token.account);
        if (!available) {
            reply.put("code", "maintenance");
            return 503;
        }
        if (account == null) {
            reply.put("authed", false).put("code", "invalid_token");
            return 401;
        }
        String refused = denial(account);
        reply.put("email", account.email).put("blocked", "app_blocked".equals(refused))
                .put("expired", "expired".equals(refused))
                .put("accessExpiresAt", account.accessExpiresAt == null ? JSONObject.NULL : account.accessExpiresAt);
        if ("replaced".equals(token.state)) {
            reply.put("authed", false).put("code", "session_replaced");
            return 403;
        }
        if ("pending".equals(token.state)) {
            reply.put("authed", false).put("code", "concurrent_limit");
            return 403;
        }
        if ("app_blocked".equals(refused)) {
            reply.put("authed", false).put("code", "app_blocked");
            return 403;
        }
        if ("expired".equals(refused)) {
            // An expired account still gets a 200 that says so, with its deadline.
            reply.put("authed", false).put("code", "expired");
            return 200;
        }
        reply.put("authed", true).put("revoked", false);
        if (account.ottProfile != null) reply.put("ottProfile", account.ottProfile);
        return 200;
    }

    private static void themes(HttpExchange exchange) throws Exception {
        synchronized (SessionHost.class) {
            if (!available) {
                StubServer.json(exchange, 503, new JSONObject().put("code", "maintenance"));
                return;
            }
        }
        if (accountForToken(StubServer.header(exchange, "Authorization")) == null) {
            StubServer.json(exchange, 401, new JSONObject().put("authed", false).put("code", "invalid_token"));
            return;
        }
        JSONObject data = StubServer.data("session-themes.json");
        JSONArray themes = new JSONArray();
        JSONArray source = data.getJSONArray("themes");
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.getJSONObject(i);
            JSONObject theme = new JSONObject();
            for (String key : new String[] { "id", "name", "group", "order", "visible", "platforms", "palette" }) {
                if (item.has(key)) theme.put(key, item.get(key));
            }
            for (Map.Entry<String, String> entry : media(item).entrySet()) {
                String role = entry.getValue();
                if (!role.equals("thumbnail") && !role.equals("poster")) continue;
                byte[] bytes = StubServer.bytes(item.getString(role));
                theme.put(role, new JSONObject().put("path", entry.getKey())
                        .put("bytes", bytes.length).put("sha256", sha256(bytes)));
            }
            JSONObject audio = item.optJSONObject("audio");
            if (audio != null) {
                byte[] bytes = StubServer.bytes(audio.getString("file"));
                String sha = sha256(bytes);
                theme.put("audio", new JSONObject().put("version", 1).put("loop", true)
                        .put("volume", audio.getDouble("volume"))
                        .put("asset", new JSONObject().put("mime", "audio/ogg").put("codec", "vorbis")
                                .put("bytes", bytes.length).put("sampleRate", audio.getInt("sampleRate"))
                                .put("channels", audio.getInt("channels")).put("durationMs", audio.getLong("durationMs"))
                                .put("sha256", sha).put("path", audioPath(item.getString("id"), sha))));
            }
            JSONArray variants = item.optJSONArray("variants");
            if (variants != null) {
                JSONArray clips = new JSONArray();
                for (int v = 0; v < variants.length(); v++) {
                    JSONObject variant = variants.getJSONObject(v);
                    byte[] bytes = StubServer.bytes(variant.getString("file"));
                    String sha = sha256(bytes);
                    JSONObject clip = new JSONObject(variant.toString());
                    clip.remove("file");
                    clips.put(clip.put("bytes", bytes.length).put("sha256", sha)
                            .put("path", videoPath(sha, variant.getString("file"))));
                }
                theme.put("variants", clips);
            }
            themes.put(theme);
        }
        StubServer.json(exchange, 200, new JSONObject().put("schemaVersion", 1)
                .put("revision", data.getLong("revision")).put("revoked", data.optJSONArray("revoked"))
                .put("themes", themes));
    }

    /** Serves a media file by the path the catalogue gives it; its body is the file as stored. */
    private static void media(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        JSONArray source = StubServer.data("session-themes.json").getJSONArray("themes");
        for (int i = 0; i < source.length(); i++) {
            for (Map.Entry<String, String> entry : media(source.getJSONObject(i)).entrySet()) {
                if (entry.getKey().equals(path)) {
                    StubServer.send(exchange, 200, type(path), StubServer.bytes(file(source.getJSONObject(i), entry.getValue())));
                    return;
                }
            }
        }
        StubServer.send(exchange, 404, "text/plain", "not found".getBytes());
    }

    /** Every media path of one theme entry, with the role ("thumbnail", "poster", "audio", "variant:N") it has. */
    private static Map<String, String> media(JSONObject item) throws Exception {
        Map<String, String> paths = new LinkedHashMap<>();
        for (String role : new String[] { "thumbnail", "poster" }) {
            if (!item.has(role)) continue;
            String file = item.getString(role);
            paths.put("/downloads/themes/art-v1/" + sha256(StubServer.bytes(file)) + "/"
                    + Paths.get(file).getFileName(), role);
        }
        JSONObject audio = item.optJSONObject("audio");
        if (audio != null) paths.put(audioPath(item.getString("id"), sha256(StubServer.bytes(audio.getString("file")))), "audio");
        JSONArray variants = item.optJSONArray("variants");
        for (int v = 0; variants != null && v < variants.length(); v++) {
            String file = variants.getJSONObject(v).getString("file");
            paths.put(videoPath(sha256(StubServer.bytes(file)), file), "variant:" + v);
        }
        return paths;
    }

    private static String file(JSONObject item, String role) throws Exception {
        if (role.equals("audio")) return item.getJSONObject("audio").getString("file");
        if (role.startsWith("variant:")) {
            return item.getJSONArray("variants").getJSONObject(Integer.parseInt(role.substring(8))).getString("file");
        }
        return item.getString(role);
    }

    private static String audioPath(String id, String sha) {
        return "/downloads/themes/audio-v1/" + id + "/" + sha + "/ambient.ogg";
    }

    private static String videoPath(String sha, String file) {
        return "/downloads/themes/catalog-v1/" + sha + "/" + Paths.get(file).getFileName();
    }

    private static String type(String path) {
        return path.endsWith(".ogg") ? "audio/ogg" : path.endsWith(".mp4") ? "video/mp4" : "image/jpeg";
    }

    /** The denial code an account earns now ("app_blocked", "expired"), or null when it may use the app. */
    private static String denial(Account account) {
        if ("blocked".equals(account.status)) return "app_blocked";
        if ("expired".equals(account.status)) return "expired";
        Object deadline = account.accessExpiresAt;
        if (deadline instanceof String && !Instant.parse((String) deadline).isAfter(Instant.now())) return "expired";
        return null;
    }

    /**
     * A new live token, or a pending one when the account already holds its limit of live
     * sessions; signing in while a pending token exists confirms the swap: the oldest live session
     * is replaced and the pending token dropped.
     */
    private static String issue(Account account) {
        List<Map.Entry<String, Token>> live = new ArrayList<>();
        String pending = null;
        for (Map.Entry<String, Token> entry : TOKENS.entrySet()) {
            if (!entry.getValue().account.equals(account.email)) continue;
            if ("live".equals(entry.getValue().state)) live.add(entry);
            if ("pending".equals(entry.getValue().state)) pending = entry.getKey();
        }
        String state = "live";
        if (live.size() >= account.maxSessions) {
            if (pending == null) state = "pending";
            else {
                TOKENS.remove(pending);
                live.sort((left, right) -> Long.compare(left.getValue().order, right.getValue().order));
                live.get(0).getValue().state = "replaced";
            }
        }
        byte[] raw = new byte[30];
        RANDOM.nextBytes(raw);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
        TOKENS.put(token, new Token(account.email, ++issued, state));
        return token;
    }

    private static String normalize(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder(64);
        for (byte value : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", value & 0xff));
        return hex.toString();
    }
}
