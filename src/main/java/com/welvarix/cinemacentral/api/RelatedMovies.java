/*
 * Looks for a plain catalog copy of an editorial movie page and merges that copy's sources into
 * the editorial source list. extend first checks that the editorial identity qualifies and reports
 * the sources it already has as incomplete. It then searches the catalog by title, lets select
 * choose a single matching remote movie, fetches that movie's sources, filters them through both
 * identities' source policy, and appends new URLs up to 256 entries. Before every remote step,
 * `current` compares the caller's generation with the API's current one, so a superseded lookup
 * stops with InterruptedIOException.
 */
package com.welvarix.cinemacentral.api;

import com.welvarix.cinemacentral.model.ContentIdentity;
import com.welvarix.seriescentral.model.SourceOption;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Relaciona uma página de edição a um filme do catálogo da API e consulta sua lista alternativa. */
public final class RelatedMovies {
    /** Acesso de baixo nível mantido confinado à classe pública da API. */
    public interface Api {
        /**
         * Compared against the generation the caller started with; any difference means the
         * request is stale.
         */
        long currentGeneration();
        String search(String path, String token, long ownerGeneration)
                throws IOException;
        JSONObject alternate(ContentIdentity selected, String token,
                             long ownerGeneration) throws IOException, JSONException;
        List parseSources(JSONArray rawSources,
                          String expectedPlaybackProfile);
        boolean abort(Exception error, long ownerGeneration);
    }

    /**
     * Treats null and the literal text "null" as empty and trims everything else, so absent JSON
     * fields compare equal to blank ones.
     */
    static String clean(String value) {
        if (value == null || "null".equals(value)) return "";
        return value.trim();
    }

    /**
     * Returns a display title without release markers, or "" when the year is not four digits. For
     * example, "Duna - 2021 [L]" with year 2021 first loses " [L]", then " - 2021", and becomes
     * "Duna". Only a trailing year equal to `year` is removed.
     */
    static String title(String name, String year) {
        if (!year.matches("[0-9]{4}")) return "";
        return clean(name).replaceFirst("(?i)\\s*(?:\\[L\\]|\\(L\\)|\\[lan[cç]amento\\])\\s*$", "")
                .replaceFirst("\\s*(?:[-–—]\\s*" + year + "|\\(" + year + "\\))\\s*$", "")
                .trim();
    }

    /**
     * Cuts a subtitle only when ": " appears between index 5 and 100. "Missão: Impossível" becomes
     * "Missão" (index 6), while "Duna: Parte Dois" stays whole (index 4).
     */
    static String query(String title) {
        final int subtitle = title.indexOf(": ");
        return subtitle >= 5 && subtitle <= 100 ? title.substring(0, subtitle).trim()
                : title;
    }

    /**
     * Produces a comparison key by lowercasing, decomposing with NFD and dropping combining marks,
     * then collapsing runs of ASCII punctuation and whitespace into single spaces. "Ação: Final!"
     * becomes "acao final".
     */
    static String key(String value) {
        final String ascii = Normalizer.normalize(value.toLowerCase(Locale.ROOT),
                Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
        return ascii.replaceAll("[\\p{Punct}\\s]+", " ").trim();
    }

    /**
     * Keeps only the file name of an image URL, without its query or fragment, and only if it is a
     * 20–80 character token with an image extension. Otherwise it returns "", which callers treat
     * as no poster, so posters served from different paths still compare equal.
     */
    static String imageKey(String value) {
        final String path = clean(value).split("[?#]", 2)[0];
        final String fileName = path.substring(path.lastIndexOf('/') + 1);
        return fileName.matches("[A-Za-z0-9_-]{20,80}\\.(?:jpg|png|webp|jpeg)")
                ? fileName : "";
    }

    /**
     * Prefers the TMDB poster and falls back to the item's logo.
     */
    static String poster(JSONObject item, JSONObject tmdb) {
        return imageKey(clean(tmdb.optString("poster", "")).isEmpty()
                ? clean(item.optString("logo", "")) : clean(tmdb.optString("poster", "")));
    }

    /**
     * Returns a movie identity for the plain catalog copy, or null when the match is missing or
     * ambiguous. The first pass keeps movie items with the same year and normalized title. It
     * skips items whose TMDB id conflicts with the selected one, and then requires either the same
     * valid numeric TMDB id or the same poster key.
     */
    static ContentIdentity select(
            ContentIdentity selected, JSONArray catalogItems, String editorialTitle
    ) throws JSONException {
        final String year = clean(selected.year);
        final String wantedTitle = key(editorialTitle);
        final String wantedPoster = imageKey(selected.poster);
        final String wantedTmdb = clean(selected.tmdbId);
        if (wantedTitle.length() < 2 || catalogItems == null || !year.matches("[0-9]{4}")) {
            return null;
        }

        boolean selectedSeen = false;
        JSONObject remote = null;
        String remoteTmdb = "";
        int remoteIndex = -1;
        for (int position = 0; position < catalogItems.length(); position++) {
            final JSONObject item = catalogItems.optJSONObject(position);
            if (item == null || !"movie".equals(item.optString("type"))) continue;
            final JSONObject metadata = item.optJSONObject("tmdb");
            final int catalogIndex = item.optInt("catalogIndex", -1);
            if (metadata == null || catalogIndex < 0
                    || !year.equals(clean(metadata.optString("year")))
                    || !wantedTitle.equals(key(title(item.optString("name"), year)))) continue;
            final String identity = clean(item.optString("catalogIdentity", ""));
            final String tmdbId = clean(metadata.optString("id", ""));
            final boolean sameTmdb = !tmdbId.isEmpty() && !wantedTmdb.isEmpty()
                    && tmdbId.equals(wantedTmdb);
            final boolean samePoster = !wantedPoster.isEmpty()
                    && wantedPoster.equals(poster(item, metadata));
            if (!(tmdbId.isEmpty() || wantedTmdb.isEmpty() || sameTmdb)) continue;
            // Com o mesmo TMDB basta um id válido; sem ele, o pôster precisa coincidir.
            if (!(sameTmdb ? tmdbId.matches("[1-9][0-9]{0,10}") : samePoster)) continue;
            // The selected editorial entry must itself appear in the results. Candidates for the
            // remote copy are entries with no catalogIdentity, an index below 1,000,000,000 and a
            // numeric TMDB id.
            final boolean selectedEntry = catalogIndex == selected.catalogIndex
                    && selected.catalogIdentity.equals(identity);
            if (selectedEntry) selectedSeen = true;
            else if (identity.isEmpty() && catalogIndex < 1_000_000_000
                    && tmdbId.matches("[1-9][0-9]{0,10}")) {
                // Two candidates with different TMDB ids make the match ambiguous, so nothing is
                // returned. When ids repeat, the first candidate found is kept.
                if (!remoteTmdb.isEmpty() && !remoteTmdb.equals(tmdbId)) return null;
                if (remote == null) {
                    remote = item;
                    remoteIndex = catalogIndex;
                    remoteTmdb = tmdbId;
                }
            }
        }
        if (!selectedSeen || remote == null) return null;

        final String queryTitle = key(query(editorialTitle));
        // When the query dropped a subtitle and a poster is known, an entry titled with the
        // shortened query that has the same year, poster and TMDB id replaces the first-pass
        // candidate.
        if (!wantedTitle.equals(queryTitle) && !wantedPoster.isEmpty()) {
            for (int position = 0; position < catalogItems.length(); position++) {
                final JSONObject item = catalogItems.optJSONObject(position);
                if (item == null || !"movie".equals(item.optString("type"))) continue;
                final JSONObject metadata = item.optJSONObject("tmdb");
                final int catalogIndex = item.optInt("catalogIndex", -1);
                if (metadata == null || catalogIndex < 0 || catalogIndex >= 1_000_000_000
                        || !clean(item.optString("catalogIdentity", "")).isEmpty()) continue;
                if (queryTitle.equals(key(title(item.optString("name"), year)))
                        && year.equals(clean(metadata.optString("year")))
                        && wantedPoster.equals(poster(item, metadata))
                        && remoteTmdb.equals(clean(metadata.optString("id", "")))) {
                    remote = item;
                    remoteIndex = catalogIndex;
                    break;
                }
            }
        }

        // The new identity points only at the remote index, with an empty catalogIdentity. It
        // keeps the editorial year and playback profile and copies the remote name and aliases.
        final JSONObject identity = new JSONObject()
                .put("kind", "movie").put("catalogIndex", remoteIndex)
                .put("catalogIndexes", new JSONArray().put(remoteIndex))
                .put("catalogIdentity", "").put("tmdbId", remoteTmdb)
                .put("title", remote.getString("name")).put("year", year)
                .put("playbackProfile", clean(selected.playbackProfile));
        final JSONArray aliases = remote.optJSONArray("aliases");
        if (aliases != null) identity.put("aliases", aliases);
        return ContentIdentity.fromJson(identity.toString());
    }

    /**
     * Throws InterruptedIOException when the thread is interrupted or the generation has moved on,
     * so each step checks again before doing more work.
     */
    private static void current(Api api,
            long ownerGeneration) throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()
                || api.currentGeneration() != ownerGeneration) {
            throw new InterruptedIOException("Consulta cancelada");
        }
    }

    /** Mescla apenas o filme alternativo validado, mantendo a origem editorial intacta. */
    public static List<SourceOption> extend(
            OfficialApiClient.ProgressiveSourcesListener listener,
            ContentIdentity editorial, String token, List<SourceOption> base,
            long ownerGeneration, Api api
    ) throws IOException, JSONException {
        // Applies only to plain editorial movies: a 64-hex catalogIdentity, an index of at least
        // 1,000,000,000, no trailer binding, season, episode or editorialId, and no
        // preferEditorial flag. The token must be present and the list must be under 256 entries.
        // Anything else returns `base` unchanged.
        if (editorial == null || base == null || clean(token).isEmpty()
                || !"movie".equals(editorial.kind)
                || !clean(editorial.catalogIdentity).matches("[a-f0-9]{64}")
                || editorial.catalogIndex < 1_000_000_000
                || editorial.requiresTrailerBinding()
                || editorial.season > 0 || editorial.episode > 0
                || !clean(editorial.editorialId).isEmpty()
                || editorial.preferEditorial || base.size() >= OfficialApiClient.MAX_SOURCES) return base;
        final String parsedTitle = title(editorial.title, clean(editorial.year));
        // Titles must be 2–180 characters after cleanup, and a poster key or a TMDB id must exist
        // so that select has something to match on.
        if (parsedTitle.length() < 2 || parsedTitle.length() > 180
                || (imageKey(editorial.poster).isEmpty()
                && clean(editorial.tmdbId).isEmpty())) return base;

        current(api, ownerGeneration);
        if (!base.isEmpty()) {
            // The existing sources are published first with `complete` set to false. The cast
            // means `api` must be an OfficialApiClient whenever `base` is non-empty.
            final JSONObject summary = new JSONObject(
                    ((OfficialApiClient) api).getLastResolutionSummary().toString());
            summary.put("complete", false);
            listener.onSources(base, summary, false);
        }
        try {
            current(api, ownerGeneration);
            final String catalogResponse = api.search(
                    "/api/catalog/category?kind=movies&category=all-titles&limit=48&q="
                            + URLEncoder.encode(query(parsedTitle), "UTF-8"),
                    token, ownerGeneration);
            current(api, ownerGeneration);
            final ContentIdentity remote = select(editorial,
                    new JSONObject(catalogResponse).optJSONArray("items"), parsedTitle);
            if (remote == null) return base;

            current(api, ownerGeneration);
            final JSONObject payload = api.alternate(remote, token, ownerGeneration);
            current(api, ownerGeneration);
            final JSONArray rawSources = payload.optJSONArray("sources");
            if (rawSources == null || rawSources.length() == 0) return base;
            // Valida toda a resposta original e só depois normaliza/deduplica as fontes.
            final JSONArray policySources =
                    OfficialApiClient.applySourcePolicy(
                            OfficialApiClient.applySourcePolicy(rawSources, remote),
                            editorial);
            final List<SourceOption> parsed = api.parseSources(policySources,
                    editorial.playbackProfile);
            if (parsed == null || parsed.isEmpty()) return base;

            // URLs already in `base` are seeded first, so base order is kept and only new URLs are
            // appended up to 256. For example, 250 base entries plus 10 new URLs add only 6.
            final Set<String> seen = new HashSet<>();
            final ArrayList<SourceOption> combined = new ArrayList<>(base);
            for (SourceOption option : base) seen.add(option.url);
            for (SourceOption option : parsed) {
                if (combined.size() >= OfficialApiClient.MAX_SOURCES) break;
                if (seen.add(option.url)) combined.add(option);
            }
            // A generation change during parsing discards the merged list through the catch below.
            current(api, ownerGeneration);
            return combined;
        } catch (Exception error) {
                // abort decides whether the error is raised to the caller or ends quietly with
                // the unmerged `base`. IOException and JSONException are rethrown unchanged, and
                // anything else is wrapped.
                if (!api.abort(error, ownerGeneration)) return base;
                if (error instanceof IOException) throw (IOException) error;
                if (error instanceof JSONException) throw (JSONException) error;
                throw new IOException("Não foi possível concluir a consulta.", error);
        }
    }
}
