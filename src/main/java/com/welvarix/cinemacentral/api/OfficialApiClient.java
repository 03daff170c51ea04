/*
 * Talks to the cinema API for the catalogue, series and player screens, always with the session's
 * content token as a bearer. It lists a kind's titles, resolves a series into seasons and episodes,
 * and resolves the playback sources of a movie or an episode: raw source lists pass the source
 * policy (validated against the identity they were asked for), are parsed into SourceOption and
 * deduplicated, and an editorial movie's list is extended with its plain catalogue copy through
 * RelatedMovies. Each resolution takes a new generation, so an older one still running notices
 * it was superseded and stops; cancel does the same when the screen goes away.
 */
package com.welvarix.cinemacentral.api;

import com.welvarix.cinemacentral.model.ContentIdentity;
import com.welvarix.seriescentral.model.SourceOption;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfficialApiClient implements RelatedMovies.Api {
    public static final String BASE_URL = "https://cinema.fausto.example";
    /** Largest reply body read from the API. */
    private static final int MAX_BODY = 4 * 1024 * 1024;
    /** Largest source list a resolution keeps, as RelatedMovies caps its merge. */
    static final int MAX_SOURCES = 256;

    public interface ProgressiveSourcesListener {
        void onSources(List<SourceOption> sources, JSONObject summary, boolean complete);
    }

    /** A non-2xx reply; `status` is the HTTP code. */
    static final class HttpError extends IOException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final AtomicLong generation = new AtomicLong();
    private volatile JSONObject lastSummary = new JSONObject();

    public OfficialApiClient() {}

    /** The kind's titles ("movies" or "series") as the API's {"items": [...]}. */
    public JSONObject catalog(String kind, String token) throws IOException, JSONException {
        return new JSONObject(get("/api/catalog/category?kind=" + URLEncoder.encode(kind, "UTF-8")
                + "&category=all-titles&limit=200", token));
    }

    public JSONObject resolveSeries(ContentIdentity identity, String token) throws Exception {
        if (identity == null || !"series".equals(identity.kind) || identity.catalogIndex < 0) {
            throw new IllegalArgumentException("Série inválida");
        }
        return new JSONObject(get("/api/series/details?catalogIndex=" + identity.catalogIndex
                + "&catalogIdentity=" + URLEncoder.encode(identity.catalogIdentity, "UTF-8"),
                token));
    }

    /**
     * Resolves the identity's playable sources, ordered by SourceOption. An episode uses the sources
     * it carries, or asks the API when they were deferred; a movie asks the API and, when it is an
     * editorial page, is extended with its catalogue copy, the listener hearing the editorial list
     * first (incomplete) and the final list last (complete).
     */
    public List<SourceOption> resolveSources(ContentIdentity identity, String token,
                                             ProgressiveSourcesListener listener)
            throws Exception {
        final long owner = generation.incrementAndGet();
        final JSONArray raw;
        if (identity.season > 0 || identity.episode > 0) {
            raw = identity.sources != null ? identity.sources : new JSONObject(search(
                    "/api/series/episode-sources?catalogIndex=" + identity.catalogIndex
                            + "&season=" + identity.season + "&episode=" + identity.episode
                            + "&id=" + URLEncoder.encode(identity.episodeId, "UTF-8"),
                    token, owner)).optJSONArray("sources");
        } else if ("movie".equals(identity.kind)) {
            raw = alternate(identity, token, owner).optJSONArray("sources");
        } else {
            throw new IOException("Título sem fontes");
        }
        final List<SourceOption> base = parseSources(
                applySourcePolicy(raw == null ? new JSONArray() : raw, identity),
                identity.playbackProfile);
        Collections.sort(base);
        lastSummary = summary(identity, base.size(), true);
        List<SourceOption> sources = "movie".equals(identity.kind)
                ? RelatedMovies.extend(listener, identity, token, base, owner, this) : base;
        if (currentGeneration() != owner) throw new InterruptedIOException("Consulta cancelada");
        sources = new ArrayList<>(sources);
        Collections.sort(sources);
        final JSONObject summary = summary(identity, sources.size(), true);
        lastSummary = summary;
        if (listener != null) listener.onSources(sources, new JSONObject(summary.toString()), true);
        return sources;
    }

    /** Supersedes whatever resolution is running. */
    public void cancel() {
        generation.incrementAndGet();
    }

    JSONObject getLastResolutionSummary() {
        return lastSummary;
    }

    /**
     * Validates a whole raw source list against the identity it was asked for before anything is
     * parsed: every entry must be an object, or the reply is refused. Entries without an http(s)
     * URL, entries bound to another catalogue title, season or episode, and entries whose profile
     * the identity's profile does not accept are dropped; the rest are kept in order.
     */
    static JSONArray applySourcePolicy(JSONArray sources, ContentIdentity identity)
            throws Exception {
        if (sources == null || identity == null) throw new JSONException("Fontes inválidas");
        final JSONArray accepted = new JSONArray();
        for (int index = 0; index < sources.length(); index++) {
            final JSONObject source = sources.optJSONObject(index);
            if (source == null) throw new JSONException("Fonte inválida na posição " + index);
            final String url = source.optString("url", "").trim();
            if (!url.startsWith("https://") && !url.startsWith("http://")) continue;
            if (source.has("catalogIndex") && identity.catalogIndex >= 0
                    && source.optInt("catalogIndex", -1) != identity.catalogIndex) continue;
            if (source.has("tmdbId") && !identity.tmdbId.isEmpty()
                    && !identity.tmdbId.equals(source.optString("tmdbId").trim())) continue;
            if (source.has("season") && source.optInt("season", -1) != identity.season) continue;
            if (source.has("episode") && source.optInt("episode", -1) != identity.episode) continue;
            final String profile = ContentIdentity.normalizePlaybackProfile(
                    source.optString("playbackProfile", ""));
            if (!profile.isEmpty() && !new SourceOption(url, "", "", 0, 0, profile)
                    .matchesProfile(identity.playbackProfile)) continue;
            accepted.put(new JSONObject(source.toString()));
        }
        return accepted;
    }

    @Override public long currentGeneration() {
        return generation.get();
    }

    @Override public String search(String path, String token, long ownerGeneration)
            throws IOException {
        if (currentGeneration() != ownerGeneration) {
            throw new InterruptedIOException("Consulta cancelada");
        }
        final String body = get(path, token);
        if (currentGeneration() != ownerGeneration) {
            throw new InterruptedIOException("Consulta cancelada");
        }
        return body;
    }

    /** The movie's own source reply ({"sources": [...]}) by its catalogue position. */
    @Override public JSONObject alternate(ContentIdentity selected, String token,
                                          long ownerGeneration)
            throws IOException, JSONException {
        return new JSONObject(search("/api/movies/sources?catalogIndex="
                + selected.catalogIndex + "&catalogIdentity="
                + URLEncoder.encode(selected.catalogIdentity, "UTF-8"), token, ownerGeneration));
    }

    /**
     * Parses in order, keeping only playable http(s) sources that the expected profile accepts. A
     * URL seen twice keeps its first position; a curated duplicate promotes it.
     */
    @Override public List<SourceOption> parseSources(JSONArray rawSources,
                                                    String expectedPlaybackProfile) {
        final ArrayList<SourceOption> parsed = new ArrayList<>();
        final Map<String, Integer> positions = new HashMap<>();
        if (rawSources == null) return parsed;
        for (int index = 0; index < rawSources.length() && parsed.size() < MAX_SOURCES; index++) {
            final JSONObject object = rawSources.optJSONObject(index);
            if (object == null) continue;
            final SourceOption option = SourceOption.fromJson(object, index);
            if (!option.isPlayableHttp() || !option.matchesProfile(expectedPlaybackProfile)) continue;
            final Integer seen = positions.get(option.url);
            if (seen != null) {
                parsed.set(seen, parsed.get(seen).promotedBy(option));
                continue;
            }
            positions.put(option.url, parsed.size());
            parsed.add(option);
        }
        return parsed;
    }

    /**
     * A superseded or interrupted lookup, or an ended session (401/403), is raised so nothing stale
     * is shown; any other failure of the related lookup ends quietly with the editorial list.
     */
    @Override public boolean abort(Exception error, long ownerGeneration) {
        if (error instanceof InterruptedIOException || Thread.currentThread().isInterrupted()
                || currentGeneration() != ownerGeneration) return true;
        return error instanceof HttpError
                && (((HttpError) error).status == 401 || ((HttpError) error).status == 403);
    }

    private static JSONObject summary(ContentIdentity identity, int count, boolean complete)
            throws JSONException {
        return new JSONObject().put("kind", identity.kind).put("title", identity.title)
                .put("catalogIndex", identity.catalogIndex).put("season", identity.season)
                .put("episode", identity.episode).put("sources", count)
                .put("complete", complete);
    }

    /** GET with the bearer; a non-2xx reply becomes HttpError carrying the body's "error". */
    private static String get(String path, String token) throws IOException {
        if (token == null || token.trim().isEmpty()) throw new HttpError(401, "Sessão encerrada");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
            connection.setRequestMethod("GET");
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + token.trim());
            final int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                String message = "Falha na API (" + code + ")";
                final InputStream error = connection.getErrorStream();
                if (error != null) {
                    try {
                        message = new JSONObject(read(error)).optString("error", message);
                    } catch (IOException | JSONException ignored) {
                        // The status alone is reported.
                    }
                }
                throw new HttpError(code, message);
            }
            return read(connection.getInputStream());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static String read(InputStream stream) throws IOException {
        try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            final byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                if (output.size() + read > MAX_BODY) throw new IOException("Resposta grande demais");
                output.write(buffer, 0, read);
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException("Consulta cancelada");
                }
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }
}
