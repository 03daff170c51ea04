/*
 * Stands in for the cinema API (OfficialApiClient.BASE_URL, host cinema.fausto.example) that the
 * movies and series screens, the access guard and the metadata refresh call. Every route needs the
 * Channels session's content token as a bearer: SessionHost says which account a token belongs to,
 * and this host keeps each account's cinema access (authed unless a test expires or revokes it;
 * expired for an account whose access ended in the session data, as SessionHost says).
 * Answers are computed from stubs/data/cinema-catalog.json: the catalogue by kind with the title
 * search, series details with seasons and episodes, movie and deferred episode sources, and the
 * catalogue metadata per type with an ETag derived from its content and 304 for a matching
 * If-None-Match.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CinemaHost {
    static final String HOST = "cinema.fausto.example";
    private static final String DATA = "cinema-catalog.json";
    /** Cinema access per account e-mail: "authed", "expired" or "revoked"; absent means authed. */
    private static final Map<String, String> ACCESS = new ConcurrentHashMap<>();
    /** How long metadata replies are held back, so a test can cancel a refresh mid-request. */
    private static volatile long metadataDelayMs;
    /** Metadata requests answered per status, for tests: 200 and 304. */
    private static final Map<Integer, AtomicInteger> METADATA_REPLIES = new ConcurrentHashMap<>();
    /** Metadata requests received, counted on arrival. */
    private static final AtomicInteger METADATA_REQUESTS = new AtomicInteger();

    private CinemaHost() {}

    /** Sets an account's cinema access; "authed" restores it. */
    public static void setAccess(String email, String status) {
        ACCESS.put(email.trim().toLowerCase(Locale.ROOT), status);
    }

    public static void reset() {
        ACCESS.clear();
        metadataDelayMs = 0;
        METADATA_REPLIES.clear();
        METADATA_REQUESTS.set(0);
    }

    public static void delayMetadata(long millis) {
        metadataDelayMs = millis;
    }

    public static int metadataRequests() {
        return METADATA_REQUESTS.get();
    }

    public static int metadataReplies(int status) {
        AtomicInteger count = METADATA_REPLIES.get(status);
        return count == null ? 0 : count.get();
    }

    static void register() {
        StubServer.route(HOST, "/api/auth/me", CinemaHost::me);
        StubServer.route(HOST, "/api/catalog/category", CinemaHost::category);
        StubServer.route(HOST, "/api/catalog/metadata", CinemaHost::metadata);
        StubServer.route(HOST, "/api/series/details", CinemaHost::seriesDetails);
        StubServer.route(HOST, "/api/series/episode-sources", CinemaHost::episodeSources);
        StubServer.route(HOST, "/api/movies/sources", CinemaHost::movieSources);
    }

    /** The bearer token of a request, or null. */
    private static String token(HttpExchange exchange) {
        String header = StubServer.header(exchange, "Authorization");
        return header == null || !header.startsWith("Bearer ") ? null : header.substring(7).trim();
    }

    /** The account a bearer token belongs to (its access may have ended), or null. */
    private static String account(String token) {
        String email = SessionHost.accountForToken(token);
        if (email == null) email = SessionHost.expiredAccount(token);
        return email == null ? null : email.trim().toLowerCase(Locale.ROOT);
    }

    private static String access(String token, String email) {
        return SessionHost.expiredAccount(token) != null ? "expired" : ACCESS.getOrDefault(email, "authed");
    }

    private static void me(HttpExchange exchange) throws Exception {
        String token = token(exchange);
        String email = account(token);
        if (email == null) {
            StubServer.json(exchange, 401, new JSONObject().put("error", "unauthorized"));
            return;
        }
        String access = access(token, email);
        StubServer.json(exchange, 200, new JSONObject().put("email", email)
                .put("authed", "authed".equals(access))
                .put("expired", "expired".equals(access))
                .put("revoked", "revoked".equals(access)));
    }

    /** Content routes answer only an authed account: 401 without one, 403 when access ended. */
    private static boolean allowed(HttpExchange exchange) throws Exception {
        String token = token(exchange);
        String email = account(token);
        if (email == null) {
            StubServer.json(exchange, 401, new JSONObject().put("error", "Sessão inválida"));
            return false;
        }
        if (!"authed".equals(access(token, email))) {
            StubServer.json(exchange, 403, new JSONObject().put("error", "Acesso encerrado"));
            return false;
        }
        return true;
    }

    private static void category(HttpExchange exchange) throws Exception {
        if (!allowed(exchange)) return;
        Map<String, String> query = StubServer.query(exchange);
        String kind = query.getOrDefault("kind", "");
        String type = "movies".equals(kind) ? "movie" : "series".equals(kind) ? "series" : null;
        if (type == null) {
            StubServer.json(exchange, 400, new JSONObject().put("error", "Tipo inválido"));
            return;
        }
        int limit = Math.max(1, Math.min(200, parse(query.get("limit"), 48)));
        String wanted = key(query.getOrDefault("q", ""));
        JSONArray items = StubServer.data(DATA).getJSONArray("items");
        JSONArray found = new JSONArray();
        for (int index = 0; index < items.length() && found.length() < limit; index++) {
            JSONObject item = items.getJSONObject(index);
            if (!type.equals(item.optString("type"))) continue;
            if (!wanted.isEmpty() && !key(item.optString("name")).contains(wanted)) continue;
            found.put(item);
        }
        StubServer.json(exchange, 200, new JSONObject().put("items", found));
    }

    /** The catalogue item at an index whose identity matches, or null. */
    private static JSONObject item(String type, Map<String, String> query) throws Exception {
        int index = parse(query.get("catalogIndex"), -1);
        String identity = query.getOrDefault("catalogIdentity", "");
        JSONArray items = StubServer.data(DATA).getJSONArray("items");
        for (int position = 0; position < items.length(); position++) {
            JSONObject item = items.getJSONObject(position);
            if (type.equals(item.optString("type")) && item.optInt("catalogIndex", -2) == index
                    && identity.equals(item.optString("catalogIdentity", ""))) return item;
        }
        return null;
    }

    private static void seriesDetails(HttpExchange exchange) throws Exception {
        if (!allowed(exchange)) return;
        Map<String, String> query = StubServer.query(exchange);
        JSONObject item = item("series", query);
        JSONObject details = item == null ? null : StubServer.data(DATA).getJSONObject("series")
                .optJSONObject(String.valueOf(item.getInt("catalogIndex")));
        if (details == null) {
            StubServer.json(exchange, 404, new JSONObject().put("error", "Série não encontrada"));
            return;
        }
        StubServer.json(exchange, 200, details);
    }

    private static void episodeSources(HttpExchange exchange) throws Exception {
        if (!allowed(exchange)) return;
        Map<String, String> query = StubServer.query(exchange);
        JSONObject details = StubServer.data(DATA).getJSONObject("series")
                .optJSONObject(String.valueOf(parse(query.get("catalogIndex"), -1)));
        int season = parse(query.get("season"), -1);
        int episode = parse(query.get("episode"), -1);
        String id = query.getOrDefault("id", "");
        JSONArray seasons = details == null ? new JSONArray() : details.getJSONArray("seasons");
        for (int s = 0; s < seasons.length(); s++) {
            if (seasons.getJSONObject(s).optInt("number") != season) continue;
            JSONArray episodes = seasons.getJSONObject(s).getJSONArray("episodes");
            for (int e = 0; e < episodes.length(); e++) {
                JSONObject entry = episodes.getJSONObject(e);
                if (entry.optInt("episode") != episode || !id.equals(entry.optString("id"))) continue;
                JSONArray sources = StubServer.data(DATA).getJSONObject("episodeSources")
                        .optJSONArray(id);
                if (sources == null) sources = entry.optJSONArray("sources");
                StubServer.json(exchange, 200, new JSONObject()
                        .put("sources", sources == null ? new JSONArray() : sources));
                return;
            }
        }
        StubServer.json(exchange, 404, new JSONObject().put("error", "Episódio não encontrado"));
    }

    private static void movieSources(HttpExchange exchange) throws Exception {
        if (!allowed(exchange)) return;
        JSONObject item = item("movie", StubServer.query(exchange));
        JSONArray sources = item == null ? null : StubServer.data(DATA)
                .getJSONObject("movieSources").optJSONArray(String.valueOf(item.getInt("catalogIndex")));
        if (sources == null) {
            StubServer.json(exchange, 404, new JSONObject().put("error", "Filme não encontrado"));
            return;
        }
        StubServer.json(exchange, 200, new JSONObject().put("sources", sources));
    }

    private static void metadata(HttpExchange exchange) throws Exception {
        METADATA_REQUESTS.incrementAndGet();
        if (metadataDelayMs > 0) Thread.sleep(metadataDelayMs);
        if (!allowed(exchange)) return;
        String type = StubServer.query(exchange).getOrDefault("type", "");
        JSONObject document = StubServer.data(DATA).getJSONObject("metadata").optJSONObject(type);
        if (document == null) {
            StubServer.json(exchange, 404, new JSONObject().put("error", "Tipo inválido"));
            return;
        }
        byte[] body = document.toString().getBytes(StandardCharsets.UTF_8);
        String etag = "\"" + hex(MessageDigest.getInstance("SHA-256").digest(body)).substring(0, 24)
                + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        int status = etag.equals(StubServer.header(exchange, "If-None-Match")) ? 304 : 200;
        METADATA_REPLIES.computeIfAbsent(status, ignored -> new AtomicInteger()).incrementAndGet();
        StubServer.send(exchange, status, "application/json; charset=utf-8", status == 304 ? null : body);
    }

    /** Lowercase, no accents, punctuation as single spaces: what the title search compares. */
    private static String key(String value) {
        return Normalizer.normalize(value.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").replaceAll("[\\p{Punct}\\s]+", " ").trim();
    }

    private static int parse(String value, int fallback) {
        try { return Integer.parseInt(value); } catch (RuntimeException invalid) { return fallback; }
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) text.append(String.format("%02x", b & 0xff));
        return text.toString();
    }
}
