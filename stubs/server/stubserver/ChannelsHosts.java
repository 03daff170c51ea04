/*
 * Stands in for the live channels' servers: the session server's synced channel list
 * (GET https://api.fausto.example/v1/channels, authorised by the Channels session's bearer token
 * that SessionHost issued), the HLS origin its m3u8 addresses point at (live.fausto.example), and
 * the public EPG host (GET https://epg-service.example/v1/epg.json: schema 1, generatedAt,
 * channels, with an ETag and 304 for a matching If-None-Match). The list comes from
 * stubs/data/channels-list.json and the guide from stubs/data/channels-epg.json, whose programme
 * times are minutes from the hour of the current edition; republish() starts a new edition.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChannelsHosts {
    /** When the current guide edition was generated; 0 until the first request. */
    private static long edition;
    /** Full guide bodies sent (304s not counted). */
    private static int guideBodies;

    private ChannelsHosts() {}

    static void register() {
        StubServer.route("api.fausto.example", "/v1/channels", ChannelsHosts::channels);
        StubServer.route("live.fausto.example", "/hls/", ChannelsHosts::playlist);
        StubServer.route("epg-service.example", "/v1/epg.json", ChannelsHosts::guide);
    }

    /** Starts a new guide edition, generated now. */
    public static synchronized void republish() {
        edition = System.currentTimeMillis();
    }

    public static synchronized int guideBodies() {
        return guideBodies;
    }

    private static void channels(HttpExchange ex) throws Exception {
        String authorization = StubServer.header(ex, "Authorization");
        String token = authorization != null && authorization.startsWith("Bearer ")
                ? authorization.substring(7) : "";
        String email = SessionHost.accountForToken(token);
        if (email == null) {
            StubServer.json(ex, 401, new JSONObject().put("error", "unauthorized"));
            return;
        }
        JSONObject list = StubServer.data("channels-list.json");
        StubServer.json(ex, 200, new JSONObject()
                .put("account", email)
                .put("categories", list.getJSONArray("categories"))
                .put("channels", list.getJSONArray("channels")));
    }

    /** A live HLS playlist for any /hls/<channel>/index.m3u8 the list names. */
    private static void playlist(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (!path.matches("/hls/[a-z0-9-]+/index\\.m3u8")) {
            StubServer.json(ex, 404, new JSONObject().put("error", "not_found"));
            return;
        }
        long sequence = System.currentTimeMillis() / 6000L;
        StringBuilder text = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n")
                .append("#EXT-X-MEDIA-SEQUENCE:").append(sequence).append('\n');
        for (int i = 0; i < 3; i++) text.append("#EXTINF:6.0,\nsegment-").append(sequence + i).append(".ts\n");
        StubServer.send(ex, 200, "application/vnd.apple.mpegurl",
                text.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void guide(HttpExchange ex) throws Exception {
        long generated;
        synchronized (ChannelsHosts.class) {
            if (edition == 0) edition = System.currentTimeMillis();
            generated = edition;
        }
        long hour = generated - generated % 3600000L;
        JSONObject source = StubServer.data("channels-epg.json").getJSONObject("channels");
        JSONObject channels = new JSONObject();
        for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONArray programmes = source.getJSONArray(key);
            JSONArray output = new JSONArray();
            for (int i = 0; i < programmes.length(); i++) {
                JSONObject programme = programmes.getJSONObject(i);
                long start = hour + programme.getLong("from") * 60000L;
                output.put(new JSONObject()
                        .put("start", start)
                        .put("stop", start + programme.getLong("minutes") * 60000L)
                        .put("title", programme.getString("title")));
            }
            channels.put(key, output);
        }
        byte[] body = new JSONObject().put("schema", 1).put("generatedAt", generated)
                .put("channels", channels).toString().getBytes(StandardCharsets.UTF_8);
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(body);
        StringBuilder tag = new StringBuilder("\"");
        for (int i = 0; i < 8; i++) tag.append(String.format("%02x", hash[i]));
        String etag = tag.append('"').toString();
        ex.getResponseHeaders().set("ETag", etag);
        if (etag.equals(StubServer.header(ex, "If-None-Match"))) {
            StubServer.send(ex, 304, null, null);
            return;
        }
        synchronized (ChannelsHosts.class) {
            guideBodies++;
        }
        StubServer.send(ex, 200, "application/json", body);
    }
}
