/*
 * Stands in for the two YouTube endpoints the launcher hub's resolver calls on www.youtube.com:
 * sw.js_data, which hands out an anonymous visitor token, and youtubei/v1/player, which describes
 * one video to a visitor. The videos are those of stubs/data/launcher-google.json that carry an HLS
 * manifest address ("hls", on the googlevideo host): the player reply gives their title, channel,
 * length, live state and that address. Any other id, or a request whose visitor token was not
 * handed out here, gets a reply that cannot be played. The resolver's guards reach only public
 * addresses, so stubs/hosts puts www.youtube.com on a documentation address that the test JVM's
 * own network namespace (stubs/netns/bin/java) carries on its loopback, where the stub listens too.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class YoutubeHost {
    static final String HOST = "www.youtube.com";
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Visitor tokens handed out by sw.js_data. */
    private static final Set<String> VISITORS = ConcurrentHashMap.newKeySet();

    private YoutubeHost() {}

    static void register() {
        StubServer.route(HOST, "/sw.js_data", YoutubeHost::visitor);
        StubServer.route(HOST, "/youtubei/v1/player", YoutubeHost::player);
    }

    /** A new visitor token, at [0][2][0][0][13] of the array behind the ")]}'" line. */
    private static void visitor(HttpExchange ex) throws Exception {
        if (!"GET".equals(ex.getRequestMethod())) { StubServer.send(ex, 405, null, null); return; }
        byte[] value = new byte[16];
        RANDOM.nextBytes(value);
        String visitor = Base64.getUrlEncoder().withoutPadding().encodeToString(value);
        VISITORS.add(visitor);
        JSONArray slots = new JSONArray();
        for (int i = 0; i < 13; i++) slots.put(JSONObject.NULL);
        JSONArray reply = new JSONArray().put(new JSONArray().put("data").put(JSONObject.NULL)
                .put(new JSONArray().put(new JSONArray().put(slots.put(visitor)))));
        StubServer.send(ex, 200, "text/javascript; charset=utf-8", (")]}'\n" + reply).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The video named by the body's videoId, for a visitor token handed out here; LOGIN_REQUIRED
     * without one, ERROR for a video the data does not play.
     */
    private static void player(HttpExchange ex) throws Exception {
        if (!"POST".equals(ex.getRequestMethod())) { StubServer.send(ex, 405, null, null); return; }
        String id = new JSONObject(StubServer.body(ex)).optString("videoId", "");
        if (!VISITORS.contains(String.valueOf(StubServer.header(ex, "X-Goog-Visitor-Id")))) {
            StubServer.json(ex, 200, unplayable("LOGIN_REQUIRED", "Faça login para confirmar que você não é um robô"));
            return;
        }
        JSONObject video = LauncherHosts.video(id);
        if (video == null || !video.has("hls")) {
            StubServer.json(ex, 200, unplayable("ERROR", "Este vídeo não está disponível"));
            return;
        }
        boolean live = "live".equals(video.optString("live"));
        JSONObject channel = LauncherHosts.channel(video.getString("channelId"));
        JSONArray thumbnails = new JSONArray();
        JSONObject sizes = LauncherHosts.thumbnails(id);
        for (Iterator<String> size = sizes.keys(); size.hasNext(); ) thumbnails.put(sizes.getJSONObject(size.next()));
        JSONObject microformat = new JSONObject().put("isUnlisted", false);
        if (live) microformat.put("liveBroadcastDetails", new JSONObject().put("isLiveNow", true)
                .put("startTimestamp", video.getString("actualStartTime")));
        StubServer.json(ex, 200, new JSONObject()
                .put("playabilityStatus", new JSONObject().put("status", "OK"))
                .put("streamingData", new JSONObject().put("hlsManifestUrl", video.getString("hls")))
                .put("videoDetails", new JSONObject().put("videoId", id).put("title", video.getString("title"))
                        .put("lengthSeconds", String.valueOf(Duration.parse(video.getString("duration")).getSeconds()))
                        .put("channelId", video.getString("channelId"))
                        .put("author", channel == null ? "" : channel.getString("title"))
                        .put("isLive", live).put("isLiveContent", live).put("isPrivate", false)
                        .put("thumbnail", new JSONObject().put("thumbnails", thumbnails)))
                .put("microformat", new JSONObject().put("playerMicroformatRenderer", microformat)));
    }

    private static JSONObject unplayable(String status, String reason) throws Exception {
        return new JSONObject().put("playabilityStatus", new JSONObject().put("status", status).put("reason", reason));
    }
}
