package com.welvarix.cinemacentral.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.welvarix.cinemacentral.model.ContentIdentity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** How select picks the plain catalogue copy of an editorial movie, or refuses to. */
public class RelatedMoviesSelectTest {
    private static final String EDITORIAL = "ab".repeat(32);
    private static final String POSTER = "https://img.example/p/w500/d5NXSklXo0qyIYkgV94XAgMIckC.jpg";
    private static final String OTHER_POSTER = "https://img.example/p/w500/zzNXSklXo0qyIYkgV94XAgMIckC.jpg";

    private static JSONObject item(String name, int index, String identity, String tmdb,
                                   String poster) throws Exception {
        return new JSONObject().put("type", "movie").put("name", name).put("catalogIndex", index)
                .put("catalogIdentity", identity)
                .put("tmdb", new JSONObject().put("id", tmdb).put("year", "2021").put("poster", poster));
    }

    private static ContentIdentity editorial(String tmdb) throws Exception {
        return ContentIdentity.fromJson(new JSONObject().put("kind", "movie")
                .put("title", "Duna - 2021 [L]").put("year", "2021").put("poster", POSTER)
                .put("tmdbId", tmdb).put("catalogIndex", 1_000_000_007)
                .put("catalogIdentity", EDITORIAL).put("playbackProfile", "dublado").toString());
    }

    private static ContentIdentity select(ContentIdentity selected, JSONObject... items) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject item : items) list.put(item);
        return RelatedMovies.select(selected, list, "Duna");
    }

    @Test public void picksTheCopyBySameTmdbOrByPoster() throws Exception {
        JSONObject self = item("Duna - 2021 [L]", 1_000_000_007, EDITORIAL, "438631", POSTER);
        ContentIdentity copy = select(editorial("438631"), self,
                item("Duna", 412, "", "438631", OTHER_POSTER), item("Duna", 413, "", "438631", POSTER));
        assertEquals(412, copy.catalogIndex);
        assertEquals("", copy.catalogIdentity);
        assertEquals("438631", copy.tmdbId);
        assertEquals("dubbed-ptbr", copy.playbackProfile);
        // Without a TMDB id on the editorial page the poster decides.
        assertEquals(413, select(editorial(""), self.put("tmdb", self.getJSONObject("tmdb").put("id", "")),
                item("Duna", 412, "", "438631", OTHER_POSTER), item("Duna", 413, "", "438631", POSTER)).catalogIndex);
    }

    @Test public void refusesAmbiguousConflictingOrUnseen() throws Exception {
        JSONObject self = item("Duna - 2021 [L]", 1_000_000_007, EDITORIAL, "", POSTER);
        // Two poster matches with different TMDB ids are ambiguous.
        assertNull(select(editorial(""), self, item("Duna", 412, "", "438631", POSTER),
                item("Duna", 413, "", "999001", POSTER)));
        // The same id twice keeps the first.
        assertEquals(412, select(editorial(""), self, item("Duna", 412, "", "438631", POSTER),
                item("Duna", 413, "", "438631", POSTER)).catalogIndex);
        // A conflicting TMDB id is skipped even with the same poster.
        assertNull(select(editorial("438631"), item("Duna - 2021 [L]", 1_000_000_007, EDITORIAL, "438631", POSTER),
                item("Duna", 412, "", "555", POSTER)));
        // Another title, a copy with an identity of its own, or an index past the limit is no candidate.
        assertNull(select(editorial(""), self, item("Duna Parte Dois", 412, "", "438631", POSTER),
                item("Duna", 413, "cd".repeat(32), "438631", POSTER),
                item("Duna", 1_000_000_001, "", "438631", POSTER)));
        // A non-numeric TMDB id cannot be a copy.
        assertNull(select(editorial(""), self, item("Duna", 412, "", "tt438631", POSTER)));
        // The editorial page itself must be among the results.
        assertNull(select(editorial(""), item("Duna", 412, "", "438631", POSTER)));
        // Without a four-digit year nothing is matched.
        ContentIdentity noYear = editorial("438631");
        noYear.year = "21";
        assertNull(select(noYear, self, item("Duna", 412, "", "438631", POSTER)));
    }
}
