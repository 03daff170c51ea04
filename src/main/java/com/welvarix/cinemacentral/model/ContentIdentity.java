/*
 * Names one title of the cinema catalogue, a movie, a series or one episode of a series, the way it
 * travels between the catalogue, the series screen and the player: as JSON in the "identity"
 * extra. fromJson and toJson carry every field, so an identity survives the trip unchanged. The
 * catalogue position is catalogIndex plus catalogIdentity (a 64-hex key for editorial pages, empty
 * for plain catalogue entries). forEpisode derives the identity of one episode, carrying the
 * episode's sources, or none when the server defers them. normalizePlaybackProfile maps the audio
 * profile names the catalogue uses onto the few values the sources are matched against.
 */
package com.welvarix.cinemacentral.model;

import java.text.Normalizer;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ContentIdentity {
    /** "movie" or "series"; an episode keeps "series" and sets season and episode. */
    public String kind = "";
    public String title = "";
    public String overview = "";
    public String year = "";
    public String poster = "";
    public String tmdbId = "";
    public String catalogIdentity = "";
    public String playbackProfile = "";
    public String editorialId = "";
    /** -1 when the title has no catalogue position. */
    public int catalogIndex = -1;
    public int season;
    public int episode;
    public boolean preferEditorial;
    /**
     * Set by the catalogue for editorial pages that only show once a trailer is bound to them;
     * such a page has no catalogue copy to merge.
     */
    public boolean trailerBinding;
    /** The episode's own title, next to the series title kept in `title`. */
    public String episodeTitle = "";
    /** The episode's key on the server, used to ask for deferred sources. */
    public String episodeId = "";
    /**
     * Sources the identity already carries (an episode listed with its sources); null when the
     * player has to ask the server for them.
     */
    public JSONArray sources;

    public static ContentIdentity fromJson(String json) throws JSONException {
        if (json == null) throw new JSONException("Identidade ausente");
        final JSONObject object = new JSONObject(json);
        final ContentIdentity identity = new ContentIdentity();
        identity.kind = text(object, "kind");
        identity.title = text(object, "title");
        identity.overview = text(object, "overview");
        identity.year = text(object, "year");
        identity.poster = text(object, "poster");
        identity.tmdbId = text(object, "tmdbId");
        identity.catalogIdentity = text(object, "catalogIdentity");
        identity.playbackProfile = normalizePlaybackProfile(text(object, "playbackProfile"));
        identity.editorialId = text(object, "editorialId");
        identity.catalogIndex = object.optInt("catalogIndex", -1);
        identity.season = object.optInt("season", 0);
        identity.episode = object.optInt("episode", 0);
        identity.preferEditorial = object.optBoolean("preferEditorial", false);
        identity.trailerBinding = object.optBoolean("trailerBinding", false);
        identity.episodeTitle = text(object, "episodeTitle");
        identity.episodeId = text(object, "episodeId");
        identity.sources = object.optJSONArray("sources");
        // A title is what every screen shows; an identity without kind or title is refused.
        if (identity.kind.isEmpty() || identity.title.isEmpty()) {
            throw new JSONException("Identidade incompleta");
        }
        return identity;
    }

    public String toJson() {
        try {
            final JSONObject object = new JSONObject()
                    .put("kind", kind).put("title", title).put("overview", overview)
                    .put("year", year).put("poster", poster).put("tmdbId", tmdbId)
                    .put("catalogIdentity", catalogIdentity)
                    .put("playbackProfile", playbackProfile).put("editorialId", editorialId)
                    .put("catalogIndex", catalogIndex).put("season", season)
                    .put("episode", episode).put("preferEditorial", preferEditorial)
                    .put("trailerBinding", trailerBinding).put("episodeTitle", episodeTitle)
                    .put("episodeId", episodeId);
            if (sources != null) object.put("sources", sources);
            return object.toString();
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * The episode keeps the series' catalogue position and title. Its own overview and profile,
     * when the payload has them, replace the series' ones. A null `sources` leaves the episode
     * without sources, so the player asks the server by episodeId.
     */
    public ContentIdentity forEpisode(int season, int episode, String title, JSONArray sources,
                                      JSONObject payload) throws JSONException {
        if (season < 0 || episode < 1) throw new JSONException("Episódio inválido");
        final ContentIdentity value = fromJson(toJson());
        value.season = season;
        value.episode = episode;
        value.episodeTitle = title == null ? "" : title.trim();
        value.sources = sources == null ? null : new JSONArray(sources.toString());
        if (payload != null) {
            if (!text(payload, "overview").isEmpty()) value.overview = text(payload, "overview");
            if (!text(payload, "playbackProfile").isEmpty()) {
                value.playbackProfile = normalizePlaybackProfile(text(payload, "playbackProfile"));
            }
            value.episodeId = text(payload, "id");
        }
        return value;
    }

    public boolean requiresTrailerBinding() {
        return trailerBinding;
    }

    /**
     * Lowercases and strips accents, then maps the catalogue's names: "Dublado", "dub", "pt-BR"
     * give "dubbed-ptbr"; "Legendado", "leg", "sub" give "subtitled"; "Dual", "dual audio" give
     * "dual". Anything else, blank included, gives "", which accepts every source.
     */
    public static String normalizePlaybackProfile(String profile) {
        if (profile == null) return "";
        final String value = Normalizer.normalize(profile.trim().toLowerCase(Locale.ROOT),
                Normalizer.Form.NFD).replaceAll("\\p{M}+", "")
                .replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
        switch (value) {
            case "dubbed-ptbr": case "dublado": case "dub": case "dubbed": case "pt-br":
            case "ptbr": case "dublado-ptbr":
                return "dubbed-ptbr";
            case "subtitled": case "legendado": case "leg": case "sub": case "subbed":
                return "subtitled";
            case "dual": case "dual-audio": case "dual-audio-ptbr": case "audio-dual":
                return "dual";
            default:
                return "";
        }
    }

    private static String text(JSONObject object, String key) {
        if (object.isNull(key)) return "";
        return object.optString(key, "").trim();
    }
}
