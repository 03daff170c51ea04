/*
 * Checks, under Robolectric, the rules that turn channel names into station keys, categories and
 * qualities, and the row selection for an @sport: lookup. It also checks the ticket order of
 * LivePlaybackSession.tune and how SyncedChannelCatalog projects its list after connect. Most
 * tests call static methods and compare what they return. The playback test runs the main looper
 * by hand so posted callbacks take effect, and the catalogue test signs in through
 * ChannelsScreenTest.signIn so the stub servers are up first.
 */
package com.welvarix.app.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceView;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.source.MediaSource;

import com.welvarix.app.channels.SyncedChannelCatalog.EditorialCategory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Station and select keys, the player's tune tickets and the synced catalogue's rules. */
@RunWith(RobolectricTestRunner.class)
public class ChannelRulesTest {
    /**
     * Base of the stub's HLS addresses; tests append a path and index.m3u8 to build the exact URLs
     * they expect back.
     */
    private static final String HLS = "https://live.fausto.example/hls/";

    @Test public void stationKeysReduceDisplayNamesToTheClosedSet() {
        assertEquals("espn2", DirectRows.station("ESPN 2 [FHD]"));
        assertEquals("espn2", DirectRows.station("ESPN 02 FHD (alt)"));
        assertEquals("premiere1", DirectRows.station("Premiere"));
        assertEquals("bandsports", DirectRows.station("• Band Sports HD"));
        assertEquals("cazetv", DirectRows.station("Cazé TV"));
        assertEquals("globo", DirectRows.station("Rede Globo 1080p"));
        assertEquals("out of the set", "", DirectRows.station("ESPN 9"));
        assertEquals("a tag alone is kept and is no key", "", DirectRows.station("HD"));
        assertEquals("", DirectRows.station(null));
        assertTrue(DirectRows.isLookup("@sport:espn2"));
        assertFalse(DirectRows.isLookup("espn2"));
        assertFalse(DirectRows.isLookup("@sport:youtube"));
    }

    /**
     * Builds one catalogue row; adult is an Object so a test can pass a boolean or a number.
     */
    private static JSONObject row(String id, String name, Object adult) throws Exception {
        return new JSONObject().put("stream_id", id).put("name", name).put("adult", adult);
    }

    @Test public void selectDropsAdultRowsAndEveryCopyOfADuplicatedId() throws Exception {
        JSONArray rows = new JSONArray()
                .put(row("a", "ESPN 2 HD", false))
                .put(row("b", "ESPN 2 [FHD]", false))
                .put(row("b", "ESPN 2 SD", false))
                .put(row("c", "ESPN 2", 1))
                .put(row("d", "ESPN 2", false)).put(row("d", "ESPN 2", true))
                .put(row("e", "ESPN 4", false))
                .put(new JSONObject().put("name", "ESPN 2"));
        JSONArray selected = DirectRows.select(rows, "espn2");
        assertEquals(1, selected.length());
        assertEquals("a", selected.getJSONObject(0).getString("stream_id"));
        assertEquals(selected.toString(), DirectRows.subset(rows, "@sport:espn2"));
        assertEquals("[]", DirectRows.subset(rows, "espn2"));
        assertEquals("[]", DirectRows.subset(rows, null));
    }

    /**
     * Each tune hands out a PreparedSource ticket, and only the newest ticket's accept counts. The
     * older ticket accepting first is ignored, and the listener hears loading and playing once.
     */
    @Test public void aTuneDeliversOnlyWhileItsTicketIsTheLatest() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> states = new ArrayList<>();
        LivePlaybackSession session = new LivePlaybackSession(app, new SurfaceView(app),
                (state, muted) -> states.add(state + (muted ? "/muted" : "")));
        MediaSource first = () -> MediaItem.fromUri(Uri.parse(HLS + "first/index.m3u8"));
        MediaSource second = () -> MediaItem.fromUri(Uri.parse(HLS + "second/index.m3u8"));
        LivePlaybackSession.PreparedSource older = session.tune();
        LivePlaybackSession.PreparedSource newer = session.tune();
        older.accept(first);
        newer.accept(second);
        // Idling the main looper runs the posted playback work before the source and states are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(second, session.source());
        assertTrue(session.playing());
        assertEquals(Arrays.asList("loading", "playing"), states);

        // A source prepared before a stop is dropped; a tune with no source is exhausted.
        LivePlaybackSession.PreparedSource stopped = session.tune();
        // After stop, the earlier ticket's accept changes nothing and the listener hears idle. A
        // fresh ticket given null reports exhausted, carrying the muted flag set just before.
        session.stop();
        stopped.accept(first);
        session.muted(true);
        session.tune().accept(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("loading", "playing", "idle", "exhausted/muted"), states);
        assertFalse(session.playing());

        // After release, even a new ticket's accept leaves no source.
        session.release();
        session.tune().accept(first);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(session.source());
    }

    /**
     * digest gives a fixed 64-character lowercase hex value. Station keys keep the lowercase words
     * of the name and drop quality and codec tags, as in "Telecine Action | Full HD H.265"
     * becoming "telecine action".
     */
    @Test public void namesGiveKeysGenresStationsAndQualities() {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                SyncedChannelCatalog.digest("abc"));
        assertEquals("espn 2", SyncedChannelCatalog.ottStationKey("ESPN 2 [FHD]"));
        assertEquals("ge tv", SyncedChannelCatalog.ottStationKey("GE TV HD"));
        assertEquals("caze tv", SyncedChannelCatalog.ottStationKey("Cazé TV"));
        assertEquals("telecine action", SyncedChannelCatalog.ottStationKey("Telecine Action | Full HD H.265"));
        assertEquals("sportynet+", SyncedChannelCatalog.ottStationKey("SportyNet+ 4K"));
        assertEquals("", SyncedChannelCatalog.ottStationKey(null));

        // Group names are sorted by genre words such as Adultos, +18, Infantis, Futebol and
        // Filmes; any other name, or null, is OTHER.
        assertEquals(EditorialCategory.ADULT, SyncedChannelCatalog.ottEditorialCategory("Filmes Adultos"));
        assertEquals(EditorialCategory.ADULT, SyncedChannelCatalog.ottEditorialCategory("Canais +18"));
        assertEquals(EditorialCategory.CHILDREN, SyncedChannelCatalog.ottEditorialCategory("Desenhos Infantis"));
        assertEquals(EditorialCategory.SPORTS, SyncedChannelCatalog.ottEditorialCategory("Futebol ao Vivo"));
        assertEquals(EditorialCategory.MOVIES, SyncedChannelCatalog.ottEditorialCategory("Filmes e Séries"));
        assertEquals(EditorialCategory.OTHER, SyncedChannelCatalog.ottEditorialCategory("Notícias"));
        assertEquals(EditorialCategory.OTHER, SyncedChannelCatalog.ottEditorialCategory("Hotel Transilvânia"));
        assertEquals(EditorialCategory.OTHER, SyncedChannelCatalog.ottEditorialCategory(null));

        // ottStationCategory sorts by the station name itself, so a name with no genre word can
        // still land in children's, sports or movies.
        assertEquals(EditorialCategory.CHILDREN, SyncedChannelCatalog.ottStationCategory("Discovery Kids HD"));
        assertEquals(EditorialCategory.SPORTS, SyncedChannelCatalog.ottStationCategory("ESPN 4 [FHD]"));
        assertEquals(EditorialCategory.MOVIES, SyncedChannelCatalog.ottStationCategory("TNT"));
        assertEquals(EditorialCategory.OTHER, SyncedChannelCatalog.ottStationCategory("Globo SP"));

        assertTrue(SyncedChannelCatalog.isAdultTitle("Sexy Hot [HD]"));
        assertTrue(SyncedChannelCatalog.isAdultTitle("Venus"));
        assertFalse(SyncedChannelCatalog.isAdultTitle("Hotel Transilvânia"));

        // ottQuality reads a tag from the name: UHD counts as 4K and 720p as HD, and a name with
        // no tag gives an empty string.
        assertEquals("FHD", SyncedChannelCatalog.ottQuality("ESPN 2 [FHD]"));
        assertEquals("4K", SyncedChannelCatalog.ottQuality("Canal UHD"));
        assertEquals("HD", SyncedChannelCatalog.ottQuality("Band 720p"));
        assertEquals("", SyncedChannelCatalog.ottQuality("Band"));

        // The children category is its editorial id, or any category whose OTT+ label is children's.
        assertTrue(KidsChannelPolicy.childrenCategory(EditorialCategory.CHILDREN.id, ""));
        assertTrue(KidsChannelPolicy.childrenCategory("cat-x", "Kids"));
        assertFalse(KidsChannelPolicy.childrenCategory("", "Infantil"));
    }

    /**
     * Connects the catalogue for a signed-in account and checks the projection. It expects ten
     * channels, eight of them playable, and five categories in a fixed order. Adult rows carry
     * only the adult category, and no row text holds a stream address.
     */
    @Test public void theSyncedListIsProjectedWithIdsOnlyAndUsableAddresses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SyncedChannelCatalog synced = new SyncedChannelCatalog(app, ChannelsScreenTest.signIn(app, "ana@fausto.example"));
        JSONObject summary = new JSONObject(synced.connect("", "", ""));
        assertEquals(10, summary.getInt("channelCount"));
        assertEquals("Nickelodeon and Discovery Kids have no usable source", 8, summary.getInt("playableCount"));
        JSONArray categories = new JSONArray(synced.categories());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < categories.length(); i++) names.add(categories.getJSONObject(i).getString("category_name"));
        assertEquals(Arrays.asList("Canais Abertos", "Adultos", "Esportes", "Filmes e Séries", "Infantil"), names);

        // Synced row ids are synced_ followed by the digest of synced: plus a short key, so a test
        // can rebuild them.
        String sexyHot = "synced_" + SyncedChannelCatalog.digest("synced:sexyhot");
        JSONArray adult = new JSONArray(synced.channels(EditorialCategory.ADULT.id));
        assertEquals(sexyHot, adult.getJSONObject(0).getString("stream_id"));
        assertEquals("[\"cat-adultos\"]", adult.getJSONObject(0).getJSONArray("category_ids").toString());
        assertTrue(synced.isAdultChannel(sexyHot));
        assertFalse("rows carry no address", synced.channels("").contains("live.fausto.example"));

        // liveCandidates puts the chosen source's address first, then the others. Given m3u8 and
        // an https origin, it rewrites each address onto that origin in catalogue order. An http
        // origin, or a channel with no usable source, gives no candidates.
        String espn = "synced_" + SyncedChannelCatalog.digest("synced:espn2");
        String backup = new JSONArray(synced.channels(EditorialCategory.SPORTS.id)).getJSONObject(0)
                .getJSONArray("sources").getJSONObject(1).getString("id");
        assertEquals(Arrays.asList(HLS + "espn2-backup/index.m3u8", HLS + "espn2/index.m3u8"),
                synced.liveCandidates(espn, backup, ""));
        assertEquals(Arrays.asList("https://edge.fausto.example/hls/espn2/index.m3u8",
                "https://edge.fausto.example/hls/espn2-backup/index.m3u8"),
                synced.liveCandidates(espn, "m3u8", "https://edge.fausto.example"));
        assertEquals(Collections.emptyList(), synced.liveCandidates(espn, "", "http://edge.fausto.example"));
        assertEquals(Collections.emptyList(),
                synced.liveCandidates("synced_" + SyncedChannelCatalog.digest("synced:dkids"), "", ""));

        synced.disconnect();
        assertFalse(synced.isConnected());
    }
}
