/*
 * Tests SourceOption, the model for one playback source. It covers the quality rank read from text
 * and from HLS manifests, and the constructor's trimming and defaults. It also covers sort order,
 * promotion by an editorial source and profile matching. The order proved here is curated sources
 * first by ascending editorial priority, then the rest by descending rank and ascending original
 * order.
 */
package com.welvarix.seriescentral.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** Ranking, ordering and promotion of playback sources. */
public class SourceOptionTest {
    @Test public void ranksFromTextManifestAndDefaults() {
        // Ranks traced: 4K gives 400, 1080p or Full HD 300, hd 200, 480 100; hdr10 gives 0 even
        // though it contains "hd".
        assertEquals(300, SourceOption.rankFrom("Show.1080p.mkv"));
        assertEquals(300, SourceOption.rankFrom("Full HD"));
        assertEquals(200, SourceOption.rankFrom("canal hd"));
        assertEquals(400, SourceOption.rankFrom("filme_4K"));
        assertEquals(100, SourceOption.rankFrom("480"));
        assertEquals(0, SourceOption.rankFrom("hdr10"));
        // A manifest takes the rank of its highest RESOLUTION line, 1920x1080 giving 300, but only
        // with the #EXTM3U header; without it the rank is 0.
        assertEquals(300, SourceOption.rankFromManifest("#EXTM3U\nRESOLUTION=1280x720\nRESOLUTION=1920x1080"));
        assertEquals(0, SourceOption.rankFromManifest("RESOLUTION=1920x1080"));
        // The arguments are url, label, quality, rank and order: the URL is trimmed, the blank
        // label becomes "Fonte " plus order + 1, so order 2 gives "Fonte 3", and quality and rank
        // come from the "720p" in the URL.
        SourceOption plain = new SourceOption(" https://m.example/a.720p.m3u8 ", " ", null, 0, 2);
        assertEquals("Fonte 3", plain.label);
        assertEquals("720p", plain.quality);
        assertEquals(200, plain.qualityRank);
        assertEquals("https://m.example/a.720p.m3u8", plain.url);
        // The caller's quality text takes part in ranking; a caller's rank wins over any text.
        assertEquals(200, new SourceOption("https://m.example/a.mp4", "x", "720p", 0, 0).qualityRank);
        // An explicit rank of 100 wins over the "4k" in the URL.
        assertEquals(100, new SourceOption("https://m.example/4k.mp4", "x", "", 100, 0).qualityRank);
    }

    @Test public void curatedFirstThenPriorityRankAndOrder() {
        SourceOption sd = new SourceOption("https://m/sd", "a", "SD", 0, 0);
        SourceOption fhd = new SourceOption("https://m/fhd", "b", "1080p", 0, 1);
        SourceOption fhdLater = new SourceOption("https://m/fhd2", "c", "1080p", 0, 2);
        // The longer constructor adds a playback profile, a curated flag, an editorial priority
        // and an editorial id.
        SourceOption editorialLow = new SourceOption("https://m/e5", "d", "SD", 0, 3, "", true, 5, "e5");
        SourceOption editorialHigh = new SourceOption("https://m/e1", "e", "SD", 0, 4, "", true, 1, "e1");
        List<SourceOption> list = new ArrayList<>(Arrays.asList(sd, fhdLater, editorialLow, fhd, editorialHigh));
        Collections.sort(list);
        // Editorial priority 1 sorts before 5, then uncurated rank 300 before 100, and equal ranks
        // keep originalOrder 1 before 2.
        assertEquals(Arrays.asList(editorialHigh, editorialLow, fhd, fhdLater, sd), list);
    }

    @Test public void promotionCopiesEditorialFieldsOnlyForward() throws Exception {
        // The JSON source is built with original order 4; "Dublado" normalizes to the profile
        // "dubbed-ptbr" checked below.
        SourceOption source = SourceOption.fromJson(new JSONObject()
                .put("url", "https://m/ep.1080p.m3u8").put("list", "Servidor")
                .put("playbackProfile", "Dublado").put("sourceTitle", "Série T01E01"), 4);
        SourceOption editorial = new SourceOption("https://m/other", "x", "SD", 0, 0, "", true, 3, "ed-9");
        // Promotion takes curated, priority and id from the editorial source and keeps the
        // source's own URL, label, quality, rank, order and title.
        SourceOption promoted = source.promotedBy(editorial);
        assertTrue(promoted.curated);
        assertEquals(3, promoted.editorialPriority);
        assertEquals("ed-9", promoted.editorialId);
        assertEquals(Arrays.asList(source.url, source.label, source.quality, "dubbed-ptbr"),
                Arrays.asList(promoted.url, promoted.label, promoted.quality, promoted.playbackProfile));
        // 300 comes from the "1080p" in the source's URL, not from the editorial source's "SD".
        assertEquals(300, promoted.qualityRank);
        assertEquals(4, promoted.originalOrder);
        assertEquals("Série T01E01", promoted.sourceTitle);
        assertEquals("series", promoted.sourceTitleOrigin);
        // Not curated, or already curated at an equal or better priority: unchanged.
        assertSame(source, source.promotedBy(new SourceOption("https://m/x", "x", "", 0, 0)));
        // Priority 7 is worse than the current 3, so the same instance comes back; priority 1 on
        // the next line replaces it.
        assertSame(promoted, promoted.promotedBy(new SourceOption("https://m/y", "y", "", 0, 0, "", true, 7, "e7")));
        assertEquals(1, promoted.promotedBy(new SourceOption("https://m/z", "z", "", 0, 0, "", true, 1, "e1")).editorialPriority);
    }

    @Test public void profileMatching() {
        SourceOption dual = new SourceOption("https://m/d", "d", "", 0, 0, "Dual Áudio");
        // "Dual Áudio" matches "dublado", an empty request matches any source, and "legendado"
        // does not match.
        assertTrue(dual.matchesProfile("dublado"));
        assertTrue(dual.matchesProfile(""));
        assertTrue(!dual.matchesProfile("legendado"));
        // An ftp URL is not playable over HTTP.
        assertTrue(!new SourceOption("ftp://m/d", "d", "", 0, 0).isPlayableHttp());
    }
}
