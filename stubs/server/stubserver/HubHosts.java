/*
 * Stands in for the sports feed servers the launcher hub reads (Programacao): the games feed
 * at schedule.sports-feeds.example/v1/jogos.json and its mirror at
 * banners.sports-feeds.example/v1/jogos.json, the results at
 * schedule.sports-feeds.example/v1/resultados.json and the central feed at
 * central.sports-feeds.example/v1/central.json. Every answer is computed at request time from
 * stubs/data/hub-games.json and hub-central.json: a game's kickoff is its startsInMinutes from now,
 * it is scheduled before kickoff, live (with its score, checked now) for matchMinutes, and a result
 * afterwards; a game with a videoId (broadcast on YouTube) comes in youtubeGames rather than games.
 * Tests may count the requests served per host and path.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HubHosts {
    private static final Map<String, AtomicInteger> REQUESTS = new ConcurrentHashMap<>();

    private HubHosts() {}

    static void register() {
        StubServer.route("schedule.sports-feeds.example", "/v1/jogos.json", HubHosts::games);
        StubServer.route("banners.sports-feeds.example", "/v1/jogos.json", HubHosts::games);
        StubServer.route("schedule.sports-feeds.example", "/v1/resultados.json", HubHosts::results);
        StubServer.route("central.sports-feeds.example", "/v1/central.json", HubHosts::central);
    }

    /** Requests served for host + path since start. */
    public static int requests(String hostAndPath) {
        AtomicInteger count = REQUESTS.get(hostAndPath);
        return count == null ? 0 : count.get();
    }

    private static long now(HttpExchange exchange) {
        REQUESTS.computeIfAbsent(exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "")
                + exchange.getRequestURI().getPath(), key -> new AtomicInteger()).incrementAndGet();
        return System.currentTimeMillis();
    }

    /** Each data game with its kickoff, state and score at now. */
    private static JSONArray timeline(long now) throws Exception {
        JSONObject data = StubServer.data("hub-games.json");
        long match = data.getLong("matchMinutes") * 60_000L;
        JSONArray source = data.getJSONArray("games"), out = new JSONArray();
        for (int i = 0; i < source.length(); i++) {
            JSONObject game = new JSONObject(source.getJSONObject(i).toString());
            long starts = now + game.getLong("startsInMinutes") * 60_000L;
            game.remove("startsInMinutes");
            game.put("startsAt", starts);
            game.put("status", now < starts ? "scheduled" : now < starts + match ? "live" : "finished");
            JSONArray score = game.optJSONArray("score");
            game.remove("score");
            if (!"scheduled".equals(game.getString("status")) && score != null) {
                game.put("homeScore", score.getInt(0)).put("awayScore", score.getInt(1));
            }
            if ("finished".equals(game.getString("status"))) game.put("finishedAt", starts + match);
            out.put(game);
        }
        return out;
    }

    private static void games(HttpExchange exchange) throws Exception {
        long now = now(exchange);
        JSONArray games = new JSONArray(), youtube = new JSONArray();
        JSONArray all = timeline(now);
        for (int i = 0; i < all.length(); i++) {
            JSONObject game = all.getJSONObject(i);
            if (!"finished".equals(game.getString("status"))) (game.has("videoId") ? youtube : games).put(game);
        }
        StubServer.json(exchange, 200, new JSONObject().put("schemaVersion", 1).put("generatedAt", now)
                .put("scoreCheckedAt", now).put("games", games).put("youtubeGames", youtube));
    }

    private static void results(HttpExchange exchange) throws Exception {
        long now = now(exchange);
        JSONArray results = new JSONArray();
        JSONArray all = timeline(now);
        for (int i = 0; i < all.length(); i++) {
            JSONObject game = all.getJSONObject(i);
            if ("finished".equals(game.getString("status"))) results.put(game);
        }
        StubServer.json(exchange, 200, new JSONObject().put("schemaVersion", 1).put("generatedAt", now)
                .put("results", results));
    }

    private static void central(HttpExchange exchange) throws Exception {
        long now = now(exchange);
        JSONObject data = StubServer.data("hub-central.json");
        int live = 0, football = 0;
        JSONArray all = timeline(now);
        for (int i = 0; i < all.length(); i++) {
            String status = all.getJSONObject(i).getString("status");
            if ("live".equals(status)) live++;
            if (!"finished".equals(status)) football++;
        }
        data.remove("comment");
        StubServer.json(exchange, 200, data.put("generatedAt", now).put("live", live)
                .put("football", football).put("removedLiveIds", new JSONArray()));
    }
}
