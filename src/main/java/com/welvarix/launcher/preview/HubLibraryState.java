/*
 * Holds watch history, favorites and priority channels in bounded in-memory collections and
 * serializes them to a versioned JSON string. The constructor parses that string, and every video
 * entry, whether restored or added later, goes through canonical(). canonical() rebuilds a fresh
 * object with only the known keys, cleaned text and clamped numbers. Lists are kept newest first
 * and trimmed from the tail. Public methods are synchronized on the instance and return copies, so
 * callers never hold live entries. page() derives the favorites, history, continue and recommended
 * views, and signals() folds both lists into one entry per channel.
 */
package com.welvarix.launcher.preview;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Bounded local-library state; persistence is handled by HubLibraryStore. */
final class HubLibraryState {
    /**
     * Each cap applies both when restoring, by reading only that many slots, and when adding, by
     * dropping the oldest tail entries.
     */
    static final int HISTORY_LIMIT = 100;
    static final int FAVORITES_LIMIT = 250;
    static final int PRIORITY_LIMIT = 250;

    /**
     * The source of watchedAt in recordProgress. The one-argument constructor uses the wall clock.
     */
    interface Clock { long now(); }
    private final Clock clock;
    private final List<JSONObject> history = new ArrayList<>();
    private final List<JSONObject> favorites = new ArrayList<>();
    /**
     * Kept in insertion order, oldest first, so overflow removes the earliest-added channel.
     */
    private final LinkedHashSet<String> priorities = new LinkedHashSet<>();

    HubLibraryState(String raw) { this(raw, System::currentTimeMillis); }
    HubLibraryState(String raw, Clock source) {
        clock = source;
        // Null, over 1,048,576 characters, or a version other than 1 leaves all three collections
        // empty.
        if (raw == null || raw.length() > 1_048_576) return;
        try {
            JSONObject root = new JSONObject(raw);
            if (root.optInt("version", 0) != 1) return;
            restore(history, root.optJSONArray("history"), HISTORY_LIMIT);
            restore(favorites, root.optJSONArray("favorites"), FAVORITES_LIMIT);
            JSONArray values = root.optJSONArray("priorityChannels");
            // Only the first PRIORITY_LIMIT slots are read, and an invalid slot does not make room
            // for a later one.
            for (int i = 0; values != null && i < Math.min(values.length(), PRIORITY_LIMIT); i++) {
                String channel = values.optString(i, "");
                if (channel(channel)) priorities.add(channel);
            }
        } catch (Exception ignored) {
            // A failure part-way through discards whatever was restored, so the state is either
            // fully loaded or empty.
            history.clear(); favorites.clear(); priorities.clear();
        }
    }

    private static void restore(List<JSONObject> target, JSONArray source, int limit) {
        Set<String> seen = new HashSet<>();
        // Reads at most limit slots in stored order. Invalid entries are dropped, and for
        // duplicate videoIds the first occurrence wins.
        for (int i = 0; source != null && i < Math.min(source.length(), limit); i++) {
            JSONObject value = canonical(source.optJSONObject(i));
            if (value != null && seen.add(value.optString("videoId"))) target.add(value);
        }
    }

    /**
     * Returns null unless the videoId is valid and the cleaned title is non-empty; these are the
     * only required fields. Any other key in the source is dropped.
     */
    static JSONObject canonical(JSONObject source) {
        if (source == null || !HubWebPolicy.videoId(source.optString("videoId", ""))) return null;
        String videoId = source.optString("videoId");
        String title = text(source.optString("title", ""), 500);
        if (title.isEmpty()) return null;
        JSONObject out = new JSONObject();
        put(out, "videoId", videoId); put(out, "title", title);
        String channelId = source.optString("channelId", "");
        // An invalid channel id is stored as an empty string instead of rejecting the video.
        put(out, "channelId", channel(channelId) ? channelId : "");
        put(out, "channelTitle", text(source.optString("channelTitle", ""), 160));
        put(out, "thumbnailUrl", thumbnail(source.optString("thumbnailUrl", ""), videoId));
        put(out, "durationText", text(source.optString("durationText", ""), 32));
        put(out, "viewsText", text(source.optString("viewsText", ""), 100));
        put(out, "publishedText", text(source.optString("publishedText", ""), 100));
        // Only a JSON boolean true counts, so the string "true" or the number 1 gives false.
        put(out, "isLive", Boolean.TRUE.equals(source.opt("isLive")));
        long duration = bounded(source.optLong("durationMs", 0L));
        put(out, "durationMs", duration);
        // When the duration is known, the position is clamped to it. For example, duration 60000
        // and position 90000 store 60000. With no duration, the position is only clamped to the
        // bounded range.
        put(out, "positionMs", duration > 0
                ? Math.min(bounded(source.optLong("positionMs", 0L)), duration)
                : bounded(source.optLong("positionMs", 0L)));
        // Only floored at zero; no upper bound is applied.
        put(out, "watchedAt", Math.max(0L, source.optLong("watchedAt", 0L)));
        return out;
    }

    static boolean channel(String value) { return value != null && value.matches("UC[A-Za-z0-9_-]{22}"); }
    /**
     * The upper bound 31,536,000,000 ms is 365 days.
     */
    private static long bounded(long value) { return Math.max(0L, Math.min(value, 31_536_000_000L)); }
    private static String text(String value, int max) {
        // Replaces C0, DEL and C1 controls and the bidi embedding, override and isolate characters
        // with spaces, then trims and cuts to max chars. Trimming happens before the cut, so a cut
        // result can end in a space.
        String cleaned = value.replaceAll("[\\x00-\\x1f\\x7f-\\x9f\\u202a-\\u202e\\u2066-\\u2069]", " ").trim();
        return cleaned.substring(0, Math.min(max, cleaned.length()));
    }
    private static String thumbnail(String raw, String videoId) {
        try {
            URI uri = new URI(raw); String host = uri.getHost(); String path = uri.getRawPath();
            // The stored URL is kept only on an image host with a path naming this same videoId
            // and an optional query made of sqp or rs pairs.
            if (raw.length() <= 2048 && "https".equals(uri.getScheme()) && uri.getPort() == -1 &&
                    uri.getRawUserInfo() == null && uri.getRawFragment() == null &&
                    Arrays.asList("i.ytimg.com", "i9.ytimg.com", "img.youtube.com").contains(host) &&
                    path != null && path.matches("/vi(?:_webp)?/" + videoId + "/[A-Za-z0-9_-]+\\.(?:jpg|jpeg|png|webp)") &&
                    (uri.getRawQuery() == null || uri.getRawQuery().matches("(?:sqp|rs)=[A-Za-z0-9_%=.-]+(?:&(?:sqp|rs)=[A-Za-z0-9_%=.-]+)*"))) return raw;
        } catch (Exception ignored) {}
        // The fallback is derived from the id, and is also used for empty, unparsable or rejected
        // input.
        return "https://i.ytimg.com/vi/" + videoId + "/hqdefault.jpg";
    }
    private static void put(JSONObject object, String key, Object value) {
        // A failed put leaves the key unset instead of aborting the whole entry.
        try { object.put(key, value); } catch (Exception ignored) {}
    }
    private static JSONObject copy(JSONObject source) {
        // A serialization round trip gives a deep copy detached from the stored entry.
        try { return new JSONObject(source.toString()); } catch (Exception e) { return new JSONObject(); }
    }
    private static int index(List<JSONObject> values, String id) {
        // A linear scan, bounded by the list caps.
        for (int i = 0; i < values.size(); i++) if (id.equals(values.get(i).optString("videoId"))) return i;
        return -1;
    }
    synchronized boolean isFavorite(String id) {
        return HubWebPolicy.videoId(id) && index(favorites, id) >= 0;
    }
    synchronized boolean isPriority(String channel) {
        return channel(channel) && priorities.contains(channel);
    }
    /**
     * Returns true when the video is now a favorite and false when it was removed. A new favorite
     * goes to the front and the tail is trimmed. Invalid metadata throws before anything changes.
     */
    synchronized boolean toggleFavorite(JSONObject raw) {
        JSONObject item = canonical(raw);
        if (item == null) throw new IllegalArgumentException("Issued video metadata required");
        String id = item.optString("videoId"); int at = index(favorites, id);
        if (at >= 0) { favorites.remove(at); return false; }
        favorites.add(0, item); while (favorites.size() > FAVORITES_LIMIT) favorites.remove(favorites.size() - 1);
        return true;
    }
    /**
     * The arguments override any durationMs and positionMs in raw, and watchedAt always comes from
     * the clock. The entry moves to the front of history. A matching favorite is replaced in place
     * by a copy, so its progress stays current without changing favorites order.
     */
    synchronized void recordProgress(JSONObject raw, long positionMs, long durationMs) {
        JSONObject item = canonical(raw);
        if (item == null) throw new IllegalArgumentException("Issued video metadata required");
        long duration = bounded(durationMs); put(item, "durationMs", duration);
        put(item, "positionMs", duration > 0
                ? Math.min(bounded(positionMs), duration) : bounded(positionMs));
        put(item, "watchedAt", Math.max(0L, clock.now()));
        String id = item.optString("videoId"); int at = index(history, id);
        if (at >= 0) history.remove(at);
        history.add(0, item); while (history.size() > HISTORY_LIMIT) history.remove(history.size() - 1);
        at = index(favorites, id); if (at >= 0) favorites.set(at, copy(item));
    }
    synchronized void setPriority(String channel, boolean enabled) {
        if (!channel(channel)) throw new IllegalArgumentException("Exact channel required");
        // Remove-then-add moves a re-enabled channel to the newest end; disabling only removes. A
        // new channel added at the cap pushes out the oldest.
        priorities.remove(channel); if (enabled) priorities.add(channel);
        while (priorities.size() > PRIORITY_LIMIT) priorities.remove(priorities.iterator().next());
    }
    synchronized JSONArray history() { return array(history); }
    /**
     * Builds one entry per channel in first-seen order, scanning favorites before history, so the
     * title comes from the first matching video. Entries without a valid channel or title are
     * skipped. category and subscribed are always empty and false here.
     */
    synchronized JSONArray signals() {
        LinkedHashMap<String, JSONObject> result = new LinkedHashMap<>();
        for (List<JSONObject> source : Arrays.asList(favorites, history)) for (JSONObject item : source) {
            String channel = item.optString("channelId"); String title = text(item.optString("channelTitle"), 200);
            if (!channel(channel) || title.isEmpty()) continue;
            JSONObject entry = result.get(channel);
            if (entry == null) {
                entry = new JSONObject(); put(entry, "channelId", channel); put(entry, "title", title);
                put(entry, "category", ""); put(entry, "subscribed", false);
                put(entry, "favorite", false); put(entry, "priority", priorities.contains(channel));
                result.put(channel, entry);
            }
            if (source == favorites) put(entry, "favorite", true);
        }
        return array(new ArrayList<>(result.values()));
    }
    synchronized JSONObject page(String section, int offset, int limit) {
        // Offset has no upper bound: an offset past the end returns an empty items array.
        if (offset < 0 || limit < 1 || limit > 50) throw new IllegalArgumentException("Invalid library page");
        List<JSONObject> source = new ArrayList<>(); String title;
        switch (section) {
            case "favorites": title = "Meus favoritos"; source.addAll(favorites); break;
            case "history": title = "Histórico"; source.addAll(history); break;
            // Keeps non-live history entries with at least 5 s watched and both more than 5 s and
            // more than 5% remaining. For example, with duration 60000, position 30000 is kept,
            // while 56000 is excluded because 56000 is not below 55000.
            case "continue": title = "Continuar assistindo"; for (JSONObject item : history) {
                long position = item.optLong("positionMs"), duration = item.optLong("durationMs");
                if (!item.optBoolean("isLive") && position >= 5000L && duration > 0L &&
                        position < duration - 5000L && position < duration * 0.95) source.add(item); } break;
            case "recommended": title = "Dos seus favoritos e histórico"; Set<String> seen = new HashSet<>();
                for (List<JSONObject> list : Arrays.asList(favorites, history)) for (JSONObject item : list) {
                    // A video in both lists appears once, as its favorites entry.
                    if (seen.add(item.optString("videoId"))) source.add(item); }
                // Priority channels first, then favorites, then the rest; newest watched first within each group.
                Collections.sort(source, (a, b) -> {
                    // isPriority and isFavorite are synchronized, but the lock is reentrant and
                    // already held by this thread, so the comparator does not block.
                    int left = isPriority(a.optString("channelId")) ? 0 : isFavorite(a.optString("videoId")) ? 1 : 2;
                    int right = isPriority(b.optString("channelId")) ? 0 : isFavorite(b.optString("videoId")) ? 1 : 2;
                    return left != right ? Integer.compare(left, right) :
                            Long.compare(b.optLong("watchedAt"), a.optLong("watchedAt")); });
                break;
            default: throw new IllegalArgumentException("Unknown local library");
        }
        // With total 7, offset 5 and limit 5, start is 5 and end is 7. Two items are returned,
        // hasMore is false and nextOffset is -1.
        JSONArray page = new JSONArray(); int start = Math.min(offset, source.size());
        int end = Math.min(start + limit, source.size());
        for (int i = start; i < end; i++) {
            // The favorite and priority flags are computed at read time on a copy, so editing the
            // result never touches stored state.
            JSONObject item = copy(source.get(i)); put(item, "favorite", isFavorite(item.optString("videoId")));
            put(item, "priority", isPriority(item.optString("channelId")));
            JSONArray candidates = new JSONArray(); String id = item.optString("videoId");
            // Candidates are in order: two derived larger images, then the stored or fallback URL.
            candidates.put("https://i.ytimg.com/vi/" + id + "/maxresdefault.jpg");
            candidates.put("https://i.ytimg.com/vi/" + id + "/hq720.jpg");
            candidates.put(item.optString("thumbnailUrl"));
            put(item, "thumbnailCandidates", candidates); page.put(item);
        }
        JSONObject out = new JSONObject(); put(out, "schemaVersion", 1); put(out, "section", section);
        put(out, "title", title); put(out, "source", "WelvaRix-launcher-local-library");
        put(out, "items", page); put(out, "total", source.size()); put(out, "offset", offset);
        put(out, "hasMore", end < source.size()); put(out, "nextOffset", end < source.size() ? end : -1);
        return out;
    }
    private static JSONArray array(List<JSONObject> values) {
        JSONArray output = new JSONArray(); for (JSONObject item : values) output.put(copy(item)); return output;
    }
    synchronized String encode() {
        JSONObject root = new JSONObject(); put(root, "version", 1); put(root, "history", array(history));
        // Priorities are written oldest first, so restoring keeps the same eviction order.
        put(root, "favorites", array(favorites)); put(root, "priorityChannels", new JSONArray(priorities));
        return root.toString();
    }
}
