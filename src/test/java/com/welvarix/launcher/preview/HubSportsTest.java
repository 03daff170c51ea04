package com.welvarix.launcher.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.HubHosts;
import stubserver.StubServer;

/** The hub's sports job against the feed stub: filtering, rescheduling, caching. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HubSportsTest {
    @BeforeClass public static void server() throws Exception {
        StubServer.start();
    }

    private static List<String> ids(JSONArray games) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < games.length(); i++) ids.add(games.optJSONObject(i).optString("id"));
        return ids;
    }

    @Test public void gamesFeedIsFilteredAndItsRefreshPulledForward() throws Exception {
        Programacao.attach(RuntimeEnvironment.getApplication());
        int mirror = HubHosts.requests("banners.sports-feeds.example/v1/jogos.json");
        long before = System.currentTimeMillis();
        JSONObject edition = HubActivity.sports("games");
        // Served by the feed mirror first; only direct games on listed stations stay.
        assertEquals(mirror + 1, HubHosts.requests("banners.sports-feeds.example/v1/jogos.json"));
        JSONObject body = edition.getJSONObject("body");
        assertEquals(List.of("9001", "9002"), ids(body.getJSONArray("games")));
        // A live game keeps its score; games with a video come in youtubeGames, and the YouTube
        // stand-in plays the live one's.
        JSONObject live = body.getJSONArray("games").getJSONObject(0);
        assertEquals(List.of(1, 0), List.of(live.getInt("homeScore"), live.getInt("awayScore")));
        JSONArray youtube = body.getJSONArray("youtubeGames");
        assertEquals(List.of("9004", "9007"), ids(youtube));
        assertEquals(1, youtube.getJSONObject(1).getInt("homeScore"));
        assertTrue(new HubYoutubeResolver().resolve(youtube.getJSONObject(1).getString("videoId")).live);
        // A live game (9001) pulls the refresh from 3 minutes to about 55 s after generation.
        long refresh = edition.getLong("refresh");
        assertTrue(refresh <= before + 60_000L + 5_000L);
        assertTrue(refresh >= before + 15_000L);
        // Not due yet: the same edition is answered without a new download.
        assertEquals(refresh, HubActivity.sports("games").getLong("refresh"));
        assertEquals(mirror + 1, HubHosts.requests("banners.sports-feeds.example/v1/jogos.json"));
        // The cached file restores the filtered edition.
        Sports.Edition restored = Programacao.restore(
                new Sports.Feed(Programacao.GAMES, 253952, 180_000));
        assertEquals(List.of("9001", "9002"), ids(new JSONObject(restored.json).getJSONArray("games")));
    }

    @Test public void scheduleLeadsAKickoffByItsLeadTime() throws Exception {
        long now = System.currentTimeMillis();
        Sports.Feed feed = new Sports.Feed(Programacao.GAMES, 253952, 600_000);
        JSONObject game = new JSONObject().put("status", "scheduled").put("startsAt", now + 20 * 60_000L)
                .put("channel", new JSONObject().put("key", "espn1"));
        JSONObject body = new JSONObject().put("generatedAt", now).put("games", new JSONArray().put(game));
        Sports.Edition edition = new Sports.Edition(feed, body, now);
        assertEquals(now, edition.generated);
        assertEquals(now + 600_000L, edition.refresh);
        Programacao.schedule(feed, edition, body, now);
        // Nothing hot: the 3-minute default wins over the kickoff lead (15 minutes ahead).
        assertEquals(now + 180_000L, edition.refresh);
    }

    @Test public void centralAndResultsFeeds() throws Exception {
        JSONObject central = HubActivity.sports("central").getJSONObject("body");
        JSONArray home = central.getJSONObject("editorial").getJSONArray("home");
        assertEquals(3, home.length());
        assertFalse(home.getJSONObject(0).has("image"));
        assertTrue(home.getJSONObject(2).getBoolean("hidden"));
        assertEquals(2, central.getInt("live"));
        JSONArray results = HubActivity.sports("results").getJSONObject("body").getJSONArray("results");
        assertEquals(List.of("9005", "9006"), ids(results));
        try {
            HubActivity.sports("other");
            throw new AssertionError("unknown feed accepted");
        } catch (OfficialClient.ApiError expected) {
            assertEquals(400, expected.status);
        }
    }
}
