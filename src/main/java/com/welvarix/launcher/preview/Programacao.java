/*
 * Filters and caches three remote sports feeds. fetch downloads a feed, sends the games feed
 * through games for schema, freshness and per-game channel checks, and sends the central feed
 * through sports, which keeps only listed fields. schedule pulls an edition's refresh time forward
 * around kickoffs and live matches. restore and save keep the last edition in cache files through
 * AtomicFile, but both do nothing until attach has supplied a context. watchUntil is static state
 * that schedule raises and later calls read, so a kickoff window keeps polling fast across
 * editions.
 */
package com.welvarix.launcher.preview;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class Programacao {
    static final String CENTRAL = "https://central.sports-feeds.example/v1/central.json";
    static final String GAMES = "https://schedule.sports-feeds.example/v1/jogos.json";
    static final String RESULTS = "https://schedule.sports-feeds.example/v1/resultados.json";
    static final String ROOT = "https://banners.sports-feeds.example/v1/";
    private static final String BANNER = ROOT + "banner/";
    private static final Pattern STATION =
            Pattern.compile("espn[1-6]|sportv[1-4]|premiere[1-9]|bandsports|xsports|tnt|space|band|globo|sbt|record|tvbrasil|redetv|cultura|nsports|sportynet");
    private static final Pattern OTHER =
            Pattern.compile("youtube|youtu\\.be|caz[eé]\\s*tv|\\bgoat\\b|dazn|disney\\+|https?:",
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private static final Pattern ID = Pattern.compile("[0-9]{1,20}");
    /**
     * Application context set by attach; cache returns null while it is unset.
     */
    private static volatile Context app;
    /**
     * Latest epoch-millisecond time until which schedule keeps polling about every 55 s after a
     * kickoff; the shown code only ever raises it.
     */
    private static volatile long watchUntil;
    private Programacao() {}

    static void attach(Context context) {
        // Keeps the first non-null context's application context and ignores later calls.
        if (app == null && context != null) app = context.getApplicationContext();
    }

    static boolean banner(String value) {
        // Prefix, then 32 lowercase hex digits, then ".svg".
        if (value == null
                || value.length() != BANNER.length() + 32 + 4
                || !value.startsWith(BANNER) || !value.endsWith(".svg"))
            return false;
        // Only uppercase hex in the 32 characters between prefix and suffix fails the check, so a
        // name with A-F is rejected even at the right length.
        for (int i = BANNER.length(); i < value.length() - 4; i++) {
            char c = value.charAt(i);
            if ((c < '0' || c > '9') && (c < 'a' || c > 'f')) return false;
        }
        return true;
    }

    private static boolean integer(Object value) {
        return value instanceof Integer || value instanceof Long;
    }

    private static boolean text(Object value) {
        // Length counts surrounding whitespace, so a 141-character string fails even if most of it
        // is spaces, and an all-space string fails too.
        return value instanceof String && ((String) value).length() <= 140
                && !((String) value).trim().isEmpty();
    }

    /**
     * A game passes only if its channel key is a listed station, its label names no excluded
     * service or URL, neither game nor channel has a videoId, its id is a string of 1 to 20
     * digits, both team names pass text, and startsAt is an integer; a missing videoId counts as
     * empty through the optString default.
     */
    private static boolean direct(JSONObject game) {
        JSONObject channel = game.optJSONObject("channel");
        return channel != null && channel.opt("key") instanceof String
                && STATION.matcher(channel.optString("key")).matches()
                && text(channel.opt("label"))
                && !OTHER.matcher(channel.optString("label")).find()
                && game.optString("videoId", "").isEmpty()
                && channel.optString("videoId", "").isEmpty()
                && game.opt("id") instanceof String && ID.matcher(game.optString("id")).matches()
                && text(game.opt("home")) && text(game.opt("away"))
                && integer(game.opt("startsAt"));
    }

    /**
     * An absent or null value gives now, and a non-integer or non-positive value gives 0. A value
     * up to 60 s ahead is clamped to now: with now=1_000_000, 1_050_000 gives 1_000_000 and
     * 1_070_000 gives 0.
     */
    static long scoreTime(JSONObject game, long now) {
        Object value = game.opt("scoreCheckedAt");
        if (value == null || value == JSONObject.NULL) return now;
        if (!integer(value)) return 0;
        long time = ((Number) value).longValue();
        return time > 0 && time <= now + 60_000 ? Math.min(time, now) : 0;
    }

    /**
     * Only listed keys that exist in source are copied; absent keys stay absent rather than
     * becoming null.
     */
    private static JSONObject keep(JSONObject source, String... names) throws Exception {
        JSONObject result = new JSONObject();
        for (String name : names) if (source.has(name)) result.put(name, source.opt(name));
        return result;
    }

    /**
     * Whitelists the central feed's top-level fields and scans at most the first 512
     * editorial.home entries. Only cards whose id is iptv, live or football are kept, each trimmed
     * to five fields; without editorial.home the result has no editorial key.
     */
    private static JSONObject sports(JSONObject root) throws Exception {
        JSONObject result = keep(root, "schema", "generatedAt", "live", "football", "removedLiveIds");
        JSONObject editorial = root.optJSONObject("editorial");
        JSONArray source = editorial == null ? null : editorial.optJSONArray("home");
        if (source != null) {
            JSONArray home = new JSONArray();
            for (int i = 0; i < Math.min(512, source.length()); i++) {
                JSONObject card = source.optJSONObject(i);
                if (card != null) {
                    String id = card.optString("id", "");
                    if (id.equals("iptv") || id.equals("live") || id.equals("football"))
                        home.put(keep(card, "id", "order", "hidden", "blocked", "title"));
                }
            }
            result.put("editorial", new JSONObject().put("home", home));
        }
        return result;
    }

    /**
     * The whole feed is rejected unless schemaVersion is 1, generatedAt is an integer from the
     * last hour up to 60 s ahead, and games holds at most 80 entries; then only direct games are
     * kept.
     */
    static JSONObject games(JSONObject root, long now) throws Exception {
        JSONArray source = root.optJSONArray("games");
        long generated = root.optLong("generatedAt");
        // equals on Integer 1 lets only an Integer value pass, not a Long, a double or the string
        // "1".
        if (!Integer.valueOf(1).equals(root.opt("schemaVersion"))
                || !integer(root.opt("generatedAt"))
                || generated <= now - 60 * 60_000L
                || generated > now + 60_000
                || source == null || source.length() > 80)
            throw new IOException("Agenda inválida");
        JSONObject result = keep(root, "schemaVersion", "generatedAt", "scoreCheckedAt");
        JSONArray games = new JSONArray();
        JSONArray youtube = root.optJSONArray("youtubeGames");
        // The secondary list is passed through unfiltered at up to 192 entries and dropped when
        // longer.
        if (youtube != null && youtube.length() <= 192)
            result.put("youtubeGames", youtube);
        for (int i = 0; i < source.length(); i++) {
            JSONObject game = source.optJSONObject(i);
            if (game == null || !direct(game)) continue;
            if ("live".equals(game.opt("status"))) {
                // A live game without its own check time takes the feed's; with neither, scoreTime
                // falls back to generatedAt.
                if (game.isNull("scoreCheckedAt") && !root.isNull("scoreCheckedAt"))
                    game.put("scoreCheckedAt", root.opt("scoreCheckedAt"));
                // Drops a live game whose score check is 2 minutes or more old: with now=T and a
                // check at T-3 min, 120_000 ms has passed, so the game is skipped.
                if (scoreTime(game, generated) <= now - 120_000) continue;
            }
            games.put(game);
        }
        return result.put("games", games);
    }

    /**
     * The games feed is first fetched from ROOT + jogos.json and, on failure, from the feed's own
     * URL; both results go through games. Central goes through sports, and other feeds are
     * returned as downloaded.
     */
    static JSONObject fetch(Sports.Feed feed) throws Exception {
        if (GAMES.equals(feed.url)) {
            try {
                return games(new Sports.Feed(ROOT + "jogos.json", 253952, 3 * 60_000).download(), System.currentTimeMillis());
            } catch (Exception primary) {
                // On an interrupted thread the first error is rethrown and the second URL is not
                // tried.
                if (Thread.currentThread().isInterrupted()) throw primary;
                return games(feed.download(), System.currentTimeMillis());
            }
        }
        JSONObject value = feed.download();
        if (CENTRAL.equals(feed.url)) return sports(value);
        return value;
    }

    /**
     * Acts only on the games feed. It starts from 3 minutes after min(now, generated) and lowers
     * that target for each game, and the result is never sooner than 15 s from now nor later than
     * the existing refresh.
     */
    static void schedule(Sports.Feed feed, Sports.Edition edition, JSONObject body, long now) {
        if (!GAMES.equals(feed.url)) return;
        // Taking the older of now and generated stops a future-stamped feed from pushing the next
        // refresh back.
        long adjusted = Math.min(now, edition.generated);
        long next = adjusted + 3 * 60_000L;
        for (String name : new String[]{"games", "youtubeGames"}) {
            JSONArray source = body.optJSONArray(name);
            if (source == null) continue;
            for (int i = 0; i < source.length(); i++) {
                JSONObject game = source.optJSONObject(i);
                if (game == null || !integer(game.opt("startsAt"))) continue;
                long start = game.optLong("startsAt");
                boolean live = "live".equals(game.opt("status"));
                boolean scheduled = "scheduled".equals(game.opt("status"));
                long open = lead(game);
                // A game is hot when live, or when scheduled to start between 5 minutes ago and
                // its lead time ahead; any hot game caps the next refresh at adjusted + 55 s.
                if (live || (scheduled && start >= now - 5 * 60_000L && start <= now + open)) {
                    next = Math.min(next, adjusted + 55_000L);
                    // A live game also refreshes 105 s after its last score check: a check at T
                    // gives T+105_000.
                    if (live) next = Math.min(next, scoreTime(game, edition.generated) + 105_000L);
                    else {
                        // Extends watchUntil to 5 minutes after kickoff, but no further than 10
                        // minutes from now: with a 15-minute lead, start=now+8 min gives now+10
                        // min.
                        watchUntil = Math.max(watchUntil, Math.min(start + 5 * 60_000L, now + 10 * 60_000L));
                        if (start > now) next = Math.min(next, start);
                    }
                } else if (scheduled && start > now) {
                    // A later scheduled game wakes the feed its lead time before kickoff:
                    // start=now+20 min with the 5-minute default gives now+15 min.
                    next = Math.min(next, start - open);
                }
            }
        }
        // Keeps 55 s polling until the kickoff window ends, even if that game no longer appears in
        // this edition.
        if (watchUntil > now) next = Math.min(next, now + 55_000L);
        // Example: now=T, refresh=T+10 min, next=T+5 s gives T+15 s, so the 15 s floor holds even
        // when a start-lead time has already passed.
        edition.refresh = Math.max(now + 15_000L, Math.min(edition.refresh, next));
    }

    /**
     * Gives 5 minutes unless the channel key is youtube. In that case the label is NFD-decomposed,
     * stripped to ASCII letters and digits, lowercased and loses a trailing youtube, so accents,
     * spacing and case don't matter; three labels get 45 minutes and all others 15.
     */
    static long lead(JSONObject game) {
        JSONObject channel = game.optJSONObject("channel");
        if (channel == null || !"youtube".equals(channel.opt("key")))
            return 5 * 60_000L;
        String label = Normalizer.normalize(channel.optString("label", ""), Normalizer.Form.NFD)
                .replaceAll("[^A-Za-z0-9]", "").toLowerCase(Locale.ROOT)
                .replaceFirst("youtube$", "");
        return label.equals("cazetv") || label.equals("goat") || label.equals("canalgoat")
                ? 45 * 60_000L : 15 * 60_000L;
    }
    /**
     * Each of the three known URLs maps to its own file in the cache directory. Any other URL, an
     * unattached context or a null cache directory gives null, which restore and save treat as no
     * cache.
     */
    private static AtomicFile cache(Sports.Feed feed) {
        Context context = app;
        if (context == null) return null;
        String name = CENTRAL.equals(feed.url) ? "central"
                : GAMES.equals(feed.url) ? "games"
                : RESULTS.equals(feed.url) ? "results" : null;
        File base = context.getCacheDir();
        return name == null || base == null
                ? null : new AtomicFile(new File(base, "sports445-" + name + ".json"));
    }

    /**
     * Reads in 8 KB chunks and returns null on overflow past feed.limit, interruption or any
     * error. The body is re-run through games or sports, so a cached games file more than an hour
     * old fails the freshness check.
     */
    static Sports.Edition restore(Sports.Feed feed) {
        try {
            AtomicFile file = cache(feed);
            if (file == null) return null;
            ByteArrayOutputStream value = new ByteArrayOutputStream();
            try (InputStream input = file.openRead()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // A zero-byte read on a non-empty buffer would never advance the loop, so it
                    // aborts instead.
                    if (read == 0 || value.size() + read > feed.limit || Thread.currentThread().isInterrupted())
                        return null;
                    value.write(buffer, 0, read);
                }
            }
            JSONObject body = new JSONObject(new String(value.toByteArray(), StandardCharsets.UTF_8));
            long now = System.currentTimeMillis();
            if (GAMES.equals(feed.url)) body = Programacao.games(body, now);
            if (CENTRAL.equals(feed.url)) body = Programacao.sports(body);
            return new Sports.Edition(feed, body, now);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Oversized bodies and every error are skipped silently, so a failed save leaves nothing
     * cached or keeps the earlier file.
     */
    static void save(Sports.Feed feed, Sports.Edition edition) {
        try {
            AtomicFile file = cache(feed);
            if (file == null) return;
            byte[] bytes = edition.json.getBytes(StandardCharsets.UTF_8);
            if (bytes.length > feed.limit) return;
            FileOutputStream output = file.startWrite();
            try {
                output.write(bytes);
                file.finishWrite(output);
            } catch (Exception ignored) {
                // failWrite discards the partial write so the file AtomicFile already holds is
                // kept.
                file.failWrite(output);
            }
        } catch (Exception ignored) {}
    }
}
