/*
 * Stands in for the launcher hub's remote side: on the session server (api.fausto.example) the
 * launcher API's owner check and the YouTube device-code broker (device/start, device/poll,
 * refresh); the Google device verification page at https://www.google.com/device, where a code is
 * approved or denied for one of the Google accounts in the data; and the YouTube Data API at
 * https://www.googleapis.com/youtube/v3 for the reads and writes the hub's policy allows.
 * Everything is computed from stubs/data/launcher-google.json, the session accounts of SessionHost
 * and the requests: a device code stays pending until its user code is approved on the page,
 * polling faster than the interval answers slow_down, tokens expire, and subscriptions and likes
 * change per Google account. State lives in static fields; reset() drops it.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LauncherHosts {
    static final String API = "api.fausto.example", PAGE = "www.google.com", DATA = "www.googleapis.com";
    private static final String FILE = "launcher-google.json";
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Pending device codes by handle, issued tokens, and the Google accounts' changed state
     * (subscriptions and liked videos), made from the data on first use.
     */
    private static final Map<String, Device> DEVICES = new ConcurrentHashMap<>();
    private static final Map<String, Grant> ACCESS = new ConcurrentHashMap<>();
    private static final Map<String, Grant> REFRESH = new ConcurrentHashMap<>();
    private static final Map<String, List<JSONObject>> SUBSCRIPTIONS = new ConcurrentHashMap<>();
    private static final Map<String, Set<String>> LIKES = new ConcurrentHashMap<>();

    private LauncherHosts() {}

    static void register() {
        StubServer.route(API, "/api/launcher/owner", LauncherHosts::owner);
        StubServer.route(API, "/api/yt/oauth/device/start", LauncherHosts::deviceStart);
        StubServer.route(API, "/api/yt/oauth/device/poll", LauncherHosts::devicePoll);
        StubServer.route(API, "/api/yt/oauth/refresh", LauncherHosts::refresh);
        StubServer.route(PAGE, "/device", LauncherHosts::verificationPage);
        StubServer.route(DATA, "/youtube/v3/", LauncherHosts::youtube);
    }

    /** Forgets every device code, token and change, so the data's state is back. */
    public static synchronized void reset() {
        DEVICES.clear(); ACCESS.clear(); REFRESH.clear(); SUBSCRIPTIONS.clear(); LIKES.clear();
    }

    /** Makes every issued access token expired, as if its hour had passed. */
    public static void expireAccessTokens() {
        for (Grant grant : ACCESS.values()) grant.expiresAt = 0;
    }

    /** Makes every device code expired, as if its lifetime had passed unanswered. */
    public static void expireDeviceCodes() {
        for (Device device : DEVICES.values()) device.expiresAt = 0;
    }

    // ---- launcher API ----

    /**
     * The session account's access profile as the session server keeps it (authed, email,
     * expired, blocked, accessExpiresAt), with the session server's statuses: 401 for an unknown
     * token, 403 with its code for a replaced, waiting or blocked session, 503 in maintenance, 200
     * otherwise (an expired account is a 200 that says so).
     */
    private static void owner(HttpExchange ex) throws Exception {
        if (!"GET".equals(ex.getRequestMethod())) { StubServer.json(ex, 405, error("method_not_allowed")); return; }
        if (maintenance(ex)) return;
        JSONObject account = sessionAccount(ex);
        if (account == null) { StubServer.json(ex, 401, new JSONObject().put("authed", false).put("code", "invalid_token")); return; }
        String code = account.optString("code", "");
        boolean refused = "session_replaced".equals(code) || "concurrent_limit".equals(code) || "app_blocked".equals(code);
        StubServer.json(ex, refused ? 403 : 200, account);
    }

    /**
     * Issues one device code for the signed-in app account. Denied accounts get the session
     * server's 403 codes.
     */
    private static void deviceStart(HttpExchange ex) throws Exception {
        JSONObject account = allowed(ex);
        if (account == null) return;
        JSONObject broker = StubServer.data(FILE).getJSONObject("broker");
        long now = System.currentTimeMillis();
        Device device = new Device(random(30), userCode(), account.getString("email"), now,
                now + broker.getLong("expiresIn") * 1000L, broker.getInt("interval"));
        DEVICES.put(device.handle, device);
        String url = broker.getString("verificationUrl");
        StubServer.json(ex, 200, new JSONObject().put("device_code", device.handle)
                .put("user_code", device.userCode).put("verification_url", url)
                .put("verification_uri_complete", url + "?user_code=" + device.userCode)
                .put("expires_in", broker.getLong("expiresIn")).put("interval", device.interval));
    }

    /**
     * 428 authorization_pending until the code is approved, 429 slow_down when polled before the
     * interval passed (which grows by 5 s), 403 access_denied, 400 expired_token, and the tokens
     * once, after approval.
     */
    private static void devicePoll(HttpExchange ex) throws Exception {
        JSONObject account = allowed(ex);
        if (account == null) return;
        String handle = new JSONObject(StubServer.body(ex)).optString("handle", "");
        Device device = DEVICES.get(handle);
        if (device == null || !device.owner.equals(account.getString("email"))) {
            StubServer.json(ex, 400, error("invalid_grant")); return;
        }
        long now = System.currentTimeMillis();
        synchronized (device) {
            if (device.expiresAt <= now) { DEVICES.remove(handle); StubServer.json(ex, 400, error("expired_token")); return; }
            if ("denied".equals(device.state)) { DEVICES.remove(handle); StubServer.json(ex, 403, error("access_denied")); return; }
            if ("approved".equals(device.state)) {
                DEVICES.remove(handle);
                StubServer.json(ex, 200, tokens(device.google, device.owner, true)); return;
            }
            boolean early = now - device.lastPollAt < device.interval * 1000L;
            device.lastPollAt = now;
            if (early) {
                device.interval += 5;
                StubServer.json(ex, 429, error("slow_down")); return;
            }
            StubServer.json(ex, 428, error("authorization_pending"));
        }
    }

    /**
     * A new access token for a refresh token issued to this same app account; anything else is
     * 400 invalid_grant. The refresh token itself is kept, so the reply omits it.
     */
    private static void refresh(HttpExchange ex) throws Exception {
        JSONObject account = allowed(ex);
        if (account == null) return;
        Grant grant = REFRESH.get(new JSONObject(StubServer.body(ex)).optString("refresh_token", ""));
        if (grant == null || !grant.owner.equals(account.getString("email"))) {
            StubServer.json(ex, 400, error("invalid_grant")); return;
        }
        StubServer.json(ex, 200, tokens(grant.google, grant.owner, false));
    }

    private static JSONObject tokens(String google, String owner, boolean withRefresh) throws Exception {
        long lifetime = StubServer.data(FILE).getJSONObject("broker").getLong("accessLifetime");
        Grant grant = new Grant(google, owner);
        grant.expiresAt = System.currentTimeMillis() + lifetime * 1000L;
        String access = "ya29.stub-" + random(32);
        ACCESS.put(access, grant);
        JSONObject reply = new JSONObject().put("access_token", access).put("expires_in", lifetime)
                .put("token_type", "Bearer").put("scope", "https://www.googleapis.com/auth/youtube");
        if (withRefresh) {
            String refresh = "1//stub-" + random(32);
            REFRESH.put(refresh, grant);
            reply.put("refresh_token", refresh);
        }
        return reply;
    }

    /**
     * The bearer's session account when it is allowed; otherwise the reply is sent here (403 with
     * the session server's code for a blocked or expired account, 401 for any other session that
     * is not authed) and null returned.
     */
    private static JSONObject allowed(HttpExchange ex) throws Exception {
        if (!"POST".equals(ex.getRequestMethod())) { StubServer.json(ex, 405, error("method_not_allowed")); return null; }
        if (maintenance(ex)) return null;
        JSONObject account = sessionAccount(ex);
        if (account == null) { StubServer.json(ex, 401, error("invalid_token")); return null; }
        if (account.optBoolean("blocked")) { StubServer.json(ex, 403, error("app_blocked")); return null; }
        if (account.optBoolean("expired")) { StubServer.json(ex, 403, error("expired")); return null; }
        if (!account.optBoolean("authed")) { StubServer.json(ex, 401, error(account.optString("code", "invalid_token"))); return null; }
        return account;
    }

    /** The session server's maintenance answers 503 here as on every session server route. */
    private static boolean maintenance(HttpExchange ex) throws Exception {
        if (SessionHost.available()) return false;
        StubServer.json(ex, 503, new JSONObject().put("code", "maintenance"));
        return true;
    }

    private static JSONObject sessionAccount(HttpExchange ex) throws Exception {
        String authorization = StubServer.header(ex, "Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        return SessionHost.profile(authorization.substring(7));
    }

    // ---- verification page ----

    /**
     * GET shows the code form with the data's Google accounts; POST approves or denies the
     * pending code for the chosen account.
     */
    private static void verificationPage(HttpExchange ex) throws Exception {
        if (!"/device".equals(ex.getRequestURI().getPath())) { page(ex, 404, "Página não encontrada."); return; }
        if ("GET".equals(ex.getRequestMethod())) {
            String code = StubServer.query(ex).getOrDefault("user_code", "");
            StringBuilder accounts = new StringBuilder();
            JSONArray list = StubServer.data(FILE).getJSONArray("accounts");
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                accounts.append("<label><input type=\"radio\" name=\"account\" value=\"").append(html(item.getString("email")))
                        .append(i == 0 ? "\" checked> " : "\"> ").append(html(item.getString("name"))).append(" (")
                        .append(html(item.getString("email"))).append(")</label><br>");
            }
            // The real Google device page asks the user to sign in; here the Google account is
            // chosen from the data's list by radio button, with the first one preselected, and the
            // posted email is taken as given.
            page(ex, 200, "<form method=\"post\" action=\"/device\"><p>Digite o código exibido na TV:</p>"
                    + "<input name=\"user_code\" value=\"" + html(code) + "\" autocomplete=\"off\"><p>Conta:</p>" + accounts
                    + "<button name=\"decision\" value=\"allow\">Permitir</button> "
                    + "<button name=\"decision\" value=\"deny\">Negar</button></form>");
            return;
        }
        if (!"POST".equals(ex.getRequestMethod())) { page(ex, 405, "Método não permitido."); return; }
        Map<String, String> form = StubServer.form(ex);
        String code = form.getOrDefault("user_code", "").trim().toUpperCase(Locale.ROOT);
        String email = form.getOrDefault("account", "");
        String decision = form.getOrDefault("decision", "");
        Device device = null;
        for (Device item : DEVICES.values()) if (item.userCode.equals(code)) device = item;
        if (device == null || device.expiresAt <= System.currentTimeMillis()) { page(ex, 400, "Código inválido ou expirado."); return; }
        if (googleAccount(email) == null || !("allow".equals(decision) || "deny".equals(decision))) {
            page(ex, 400, "Escolha uma conta e uma resposta."); return;
        }
        synchronized (device) {
            if (!"pending".equals(device.state)) { page(ex, 409, "Este código já foi usado."); return; }
            device.state = "allow".equals(decision) ? "approved" : "denied";
            device.google = email;
        }
        page(ex, 200, "allow".equals(decision) ? "Pronto! Volte para a TV." : "Acesso negado.");
    }

    private static void page(HttpExchange ex, int status, String body) throws Exception {
        StubServer.send(ex, status, "text/html; charset=utf-8", ("<!doctype html><html lang=\"pt-BR\"><meta charset=\"utf-8\">"
                + "<title>Conectar dispositivo</title><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    // ---- YouTube Data API ----

    private static void youtube(HttpExchange ex) throws Exception {
        String authorization = StubServer.header(ex, "Authorization");
        Grant grant = authorization == null || !authorization.startsWith("Bearer ") ? null : ACCESS.get(authorization.substring(7));
        if (grant == null || grant.expiresAt <= System.currentTimeMillis()) {
            StubServer.json(ex, 401, googleError(401, "Invalid Credentials")); return;
        }
        String api = ex.getRequestURI().getPath().substring("/youtube/v3".length());
        Map<String, String> query = StubServer.query(ex);
        String method = ex.getRequestMethod();
        JSONObject account = googleAccount(grant.google);
        if ("GET".equals(method) && "/channels".equals(api)) channels(ex, account, query);
        else if ("GET".equals(method) && "/subscriptions".equals(api)) subscriptions(ex, account, query);
        else if ("POST".equals(method) && "/subscriptions".equals(api)) subscribe(ex, account);
        else if ("DELETE".equals(method) && "/subscriptions".equals(api)) unsubscribe(ex, account, query);
        else if ("GET".equals(method) && "/playlists".equals(api)) playlists(ex, account, query);
        else if ("GET".equals(method) && "/playlistItems".equals(api)) playlistItems(ex, account, query);
        else if ("GET".equals(method) && "/videos".equals(api)) videos(ex, account, query);
        else if ("POST".equals(method) && "/videos/rate".equals(api)) rate(ex, account, query);
        else StubServer.json(ex, 404, googleError(404, "Not Found"));
    }

    private static void channels(HttpExchange ex, JSONObject account, Map<String, String> query) throws Exception {
        // A comma-separated id list matches no channel in this stub, so it gives an empty items
        // array, while the real API accepts several ids at once.
        String id = "true".equals(query.get("mine")) ? account.getString("channelId") : query.getOrDefault("id", "");
        JSONArray items = new JSONArray();
        JSONObject channel = channel(id);
        if (channel != null) items.put(channelResource(channel, query.getOrDefault("part", "")));
        StubServer.json(ex, 200, new JSONObject().put("kind", "youtube#channelListResponse").put("items", items)
                .put("pageInfo", new JSONObject().put("totalResults", items.length()).put("resultsPerPage", 5)));
    }

    private static JSONObject channelResource(JSONObject channel, String part) throws Exception {
        String id = channel.getString("id");
        JSONObject item = new JSONObject().put("kind", "youtube#channel").put("id", id);
        if (part.contains("snippet")) item.put("snippet", new JSONObject().put("title", channel.getString("title"))
                .put("thumbnails", new JSONObject().put("default", new JSONObject()
                        .put("url", channel.getString("thumbnail")).put("width", 88).put("height", 88))));
        if (part.contains("contentDetails")) item.put("contentDetails", new JSONObject().put("relatedPlaylists",
                new JSONObject().put("uploads", "UU" + id.substring(2)).put("likes", "LL")));
        return item;
    }

    /**
     * The account's subscriptions, newest first (or by title for order=relevance), paged; with
     * forChannelId, the one subscription to that channel or none.
     */
    private static void subscriptions(HttpExchange ex, JSONObject account, Map<String, String> query) throws Exception {
        List<JSONObject> all = new ArrayList<>(subscriptionsOf(account));
        String only = query.get("forChannelId");
        List<JSONObject> source = new ArrayList<>();
        for (JSONObject item : all)
            if (only == null || only.equals(item.getJSONObject("snippet").getJSONObject("resourceId").getString("channelId")))
                source.add(item);
        // Only order=relevance sorts, by title. With no order the list stays newest first, and
        // order=alphabetical is not sorted here, whereas the real API sorts by relevance when no
        // order is given.
        if ("relevance".equals(query.get("order")))
            source.sort((a, b) -> a.optJSONObject("snippet").optString("title").compareTo(b.optJSONObject("snippet").optString("title")));
        pageOf(ex, "youtube#subscriptionListResponse", source, query);
    }

    private static void subscribe(HttpExchange ex, JSONObject account) throws Exception {
        JSONObject body = new JSONObject(StubServer.body(ex));
        JSONObject resource = body.optJSONObject("snippet") == null ? null : body.getJSONObject("snippet").optJSONObject("resourceId");
        JSONObject channel = resource == null ? null : channel(resource.optString("channelId", ""));
        if (channel == null) { StubServer.json(ex, 404, googleError(404, "publisherNotFound")); return; }
        List<JSONObject> list = subscriptionsOf(account);
        synchronized (list) {
            for (JSONObject item : list)
                if (channel.getString("id").equals(item.getJSONObject("snippet").getJSONObject("resourceId").getString("channelId"))) {
                    StubServer.json(ex, 400, googleError(400, "subscriptionDuplicate")); return;
                }
            JSONObject created = subscription(account, channel, System.currentTimeMillis());
            list.add(0, created);
            StubServer.json(ex, 200, created);
        }
    }

    private static void unsubscribe(HttpExchange ex, JSONObject account, Map<String, String> query) throws Exception {
        List<JSONObject> list = subscriptionsOf(account);
        synchronized (list) {
            for (JSONObject item : list)
                if (item.getString("id").equals(query.get("id"))) {
                    list.remove(item);
                    StubServer.send(ex, 204, null, null); return;
                }
        }
        StubServer.json(ex, 404, googleError(404, "subscriptionNotFound"));
    }

    private static void playlists(HttpExchange ex, JSONObject account, Map<String, String> query) throws Exception {
        List<JSONObject> items = new ArrayList<>();
        JSONArray lists = account.getJSONArray("playlists");
        for (int i = 0; i < lists.length(); i++) {
            JSONObject list = lists.getJSONObject(i);
            JSONArray videos = list.getJSONArray("videos");
            JSONObject first = videos.length() == 0 ? null : video(videos.getString(0));
            items.add(new JSONObject().put("kind", "youtube#playlist").put("id", list.getString("id"))
                    .put("snippet", new JSONObject().put("title", list.getString("title"))
                            .put("channelId", account.getString("channelId"))
                            .put("thumbnails", first == null ? new JSONObject() : thumbnails(first.getString("id"))))
                    .put("contentDetails", new JSONObject().put("itemCount", videos.length())));
        }
        pageOf(ex, "youtube#playlistListResponse", items, query);
    }

    /**
     * One of the account's playlists, its uploads (UU plus the channel id's tail) or its liked
     * videos (LL).
     */
    private static void playlistItems(HttpExchange ex, JSONObject account, Map<String, String> query) throws Exception {
        String id = query.getOrDefault("playlistId", "");
        List<String> videos = null;
        if ("LL".equals(id)) videos = new ArrayList<>(likesOf(account));
        else if (("UU" + account.getString("channelId").substring(2)).equals(id)) videos = strings(account.getJSONArray("uploads"));
        else {
            JSONArray lists = account.getJSONArray("playlists");
            for (int i = 0; i < lists.length(); i++)
                if (lists.getJSONObject(i).getString("id").equals(id)) videos = strings(lists.getJSONObject(i).getJSONArray("videos"));
        }
        if (videos == null) { StubServer.json(ex, 404, googleError(404, "playlistNotFound")); return; }
        List<JSONObject> items = new ArrayList<>();
        for (String videoId : videos) {
            JSONObject video = video(videoId);
            if (video == null) continue;
            JSONObject channel = channel(video.getString("channelId"));
            items.add(new JSONObject().put("kind", "youtube#playlistItem").put("id", id + "." + videoId)
                    .put("snippet", new JSONObject().put("title", video.getString("title"))
                            .put("channelId", video.getString("channelId"))
                            .put("channelTitle", channel == null ? "" : channel.getString("title"))
                            .put("publishedAt", video.getString("publishedAt"))
                            .put("resourceId", new JSONObject().put("kind", "youtube#video").put("videoId", videoId))
                            .put("thumbnails", thumbnails(videoId)))
                    .put("contentDetails", new JSONObject().put("videoId", videoId)));
        }
        pageOf(ex, "youtube#playlistItemListResponse", items, query);
    }

    /**
     * Videos by id (unknown ids are left out, as the real API does) or the account's liked
     * videos, with the parts asked for.
     */
    private static void videos(HttpExchange ex, JSONObject account, Map<String, String> query) throws Exception {
        List<String> ids = "like".equals(query.get("myRating")) ? new ArrayList<>(likesOf(account))
                : java.util.Arrays.asList(query.getOrDefault("id", "").split(","));
        String part = query.getOrDefault("part", "");
        List<JSONObject> items = new ArrayList<>();
        for (String id : ids) {
            JSONObject video = video(id);
            if (video != null) items.add(videoResource(video, part));
        }
        pageOf(ex, "youtube#videoListResponse", items, query);
    }

    private static JSONObject videoResource(JSONObject video, String part) throws Exception {
        String id = video.getString("id"), live = video.optString("live", "none");
        JSONObject channel = channel(video.getString("channelId"));
        JSONObject item = new JSONObject().put("kind", "youtube#video").put("id", id);
        for (String name : part.split(",")) {
            if ("snippet".equals(name)) item.put("snippet", new JSONObject().put("title", video.getString("title"))
                    .put("channelId", video.getString("channelId"))
                    .put("channelTitle", channel == null ? "" : channel.getString("title"))
                    .put("publishedAt", video.getString("publishedAt")).put("liveBroadcastContent", live)
                    .put("thumbnails", thumbnails(id)));
            if ("contentDetails".equals(name)) item.put("contentDetails", new JSONObject().put("duration", video.getString("duration")));
            // Only viewCount comes back in this stub; the real statistics part also carries counts
            // such as likes and comments.
            if ("statistics".equals(name)) item.put("statistics", new JSONObject().put("viewCount", video.getString("viewCount")));
            // privacyStatus, uploadStatus and embeddable are the same fixed values for every video
            // here, where the real API reports each video's own values.
            if ("status".equals(name)) item.put("status", new JSONObject().put("privacyStatus", "public")
                    .put("uploadStatus", "processed").put("embeddable", true)
                    .put("madeForKids", video.optBoolean("madeForKids", false)));
            if ("liveStreamingDetails".equals(name) && !"none".equals(live)) {
                JSONObject details = new JSONObject();
                for (String key : new String[]{"actualStartTime", "actualEndTime", "scheduledStartTime"})
                    if (video.has(key)) details.put(key, video.getString(key));
                item.put("liveStreamingDetails", details);
            }
        }
        return item;
    }

    private static void rate(HttpExchange ex, JSONObject account, Map<String, String> query) throws Exception {
        String id = query.getOrDefault("id", ""), rating = query.getOrDefault("rating", "");
        if (video(id) == null) { StubServer.json(ex, 404, googleError(404, "videoNotFound")); return; }
        Set<String> likes = likesOf(account);
        synchronized (likes) {
            if ("like".equals(rating)) {
                // A new like goes first, as the liked list is newest first.
                Set<String> next = new LinkedHashSet<>();
                next.add(id); next.addAll(likes); likes.clear(); likes.addAll(next);
            } else if ("none".equals(rating) || "dislike".equals(rating)) likes.remove(id);
            else { StubServer.json(ex, 400, googleError(400, "invalidRating")); return; }
        }
        StubServer.send(ex, 204, null, null);
    }

    /**
     * maxResults (default 5, at most 50) items from pageToken on; the token is the next offset.
     */
    private static void pageOf(HttpExchange ex, String kind, List<JSONObject> items, Map<String, String> query) throws Exception {
        int size = Math.max(1, Math.min(50, parse(query.get("maxResults"), 5)));
        String token = query.getOrDefault("pageToken", "");
        // Page tokens here are "CA" followed by a plain decimal offset, so "CA10" starts at the
        // eleventh item. The real API's tokens are opaque strings. Any other form is refused with
        // 400 invalidPageToken.
        int offset = token.isEmpty() ? 0 : token.matches("CA[0-9]{1,6}") ? Integer.parseInt(token.substring(2)) : -1;
        if (offset < 0) { StubServer.json(ex, 400, googleError(400, "invalidPageToken")); return; }
        JSONArray page = new JSONArray();
        for (int i = offset; i < Math.min(items.size(), offset + size); i++) page.put(items.get(i));
        JSONObject reply = new JSONObject().put("kind", kind).put("items", page)
                .put("pageInfo", new JSONObject().put("totalResults", items.size()).put("resultsPerPage", size));
        if (offset + size < items.size()) reply.put("nextPageToken", "CA" + (offset + size));
        if (offset > 0) reply.put("prevPageToken", "CA" + Math.max(0, offset - size));
        StubServer.json(ex, 200, reply);
    }

    private static synchronized List<JSONObject> subscriptionsOf(JSONObject account) throws Exception {
        String email = account.getString("email");
        List<JSONObject> list = SUBSCRIPTIONS.get(email);
        if (list == null) {
            list = new ArrayList<>();
            JSONArray ids = account.getJSONArray("subscriptions");
            // Older subscriptions lie further back in time, a day apart.
            long base = System.currentTimeMillis() - 86_400_000L;
            for (int i = 0; i < ids.length(); i++) {
                JSONObject channel = channel(ids.getString(i));
                if (channel != null) list.add(subscription(account, channel, base - i * 86_400_000L));
            }
            SUBSCRIPTIONS.put(email, list);
        }
        return list;
    }

    private static synchronized Set<String> likesOf(JSONObject account) throws Exception {
        String email = account.getString("email");
        Set<String> likes = LIKES.get(email);
        if (likes == null) {
            likes = new LinkedHashSet<>(strings(account.getJSONArray("liked")));
            LIKES.put(email, likes);
        }
        return likes;
    }

    private static JSONObject subscription(JSONObject account, JSONObject channel, long at) throws Exception {
        return new JSONObject().put("kind", "youtube#subscription").put("id", "sub-" + random(12))
                .put("snippet", new JSONObject().put("title", channel.getString("title"))
                        .put("channelId", account.getString("channelId")).put("publishedAt", iso(at))
                        .put("resourceId", new JSONObject().put("kind", "youtube#channel").put("channelId", channel.getString("id")))
                        .put("thumbnails", new JSONObject().put("default", new JSONObject()
                                .put("url", channel.getString("thumbnail")).put("width", 88).put("height", 88))));
    }

    static JSONObject thumbnails(String videoId) throws Exception {
        JSONObject result = new JSONObject();
        String[][] sizes = {{"default", "default", "120", "90"}, {"medium", "mqdefault", "320", "180"}, {"high", "hqdefault", "480", "360"}};
        for (String[] size : sizes)
            result.put(size[0], new JSONObject().put("url", "https://i.ytimg.com/vi/" + videoId + "/" + size[1] + ".jpg")
                    .put("width", Integer.parseInt(size[2])).put("height", Integer.parseInt(size[3])));
        return result;
    }

    private static JSONObject googleAccount(String email) throws Exception {
        return find(StubServer.data(FILE).getJSONArray("accounts"), "email", email);
    }

    static JSONObject channel(String id) throws Exception {
        return find(StubServer.data(FILE).getJSONArray("channels"), "id", id);
    }

    static JSONObject video(String id) throws Exception {
        return find(StubServer.data(FILE).getJSONArray("videos"), "id", id);
    }

    private static JSONObject find(JSONArray list, String key, String value) {
        for (int i = 0; i < list.length(); i++)
            if (list.optJSONObject(i).optString(key).equals(value)) return list.optJSONObject(i);
        return null;
    }

    private static List<String> strings(JSONArray array) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) result.add(array.optString(i));
        return result;
    }

    private static int parse(String value, int fallback) {
        return value != null && value.matches("[0-9]{1,3}") ? Integer.parseInt(value) : fallback;
    }

    private static JSONObject error(String code) throws Exception {
        return new JSONObject().put("error", code);
    }

    private static JSONObject googleError(int status, String reason) throws Exception {
        return new JSONObject().put("error", new JSONObject().put("code", status).put("message", reason)
                .put("errors", new JSONArray().put(new JSONObject().put("reason", reason))));
    }

    /**
     * Eight letters in two groups, without the letters that read alike (I, O) on a TV.
     */
    private static String userCode() {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            if (i == 4) code.append('-');
            code.append(letters.charAt(RANDOM.nextInt(letters.length())));
        }
        return code.toString();
    }

    private static String random(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    private static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** One device code: pending until the page approves or denies it for a Google account. */
    private static final class Device {
        final String handle, userCode, owner;
        volatile long expiresAt;
        int interval;
        /** Starts at the issue time, so a poll within the first interval is too early. */
        long lastPollAt;
        String state = "pending", google;

        Device(String handle, String userCode, String owner, long issuedAt, long expiresAt, int interval) {
            this.handle = handle; this.userCode = userCode; this.owner = owner;
            this.expiresAt = expiresAt; this.interval = interval; lastPollAt = issuedAt;
        }
    }

    /** Tokens issued for one Google account to one app account. */
    private static final class Grant {
        final String google, owner;
        volatile long expiresAt;

        Grant(String google, String owner) { this.google = google; this.owner = owner; }
    }
}
