/*
 * Connects NinjaP2pBackend to the stub providers for the primary P2P descriptor and for OTT+. It
 * checks how each projects categories and channel rows, and which local loopback port a prepared
 * source plays on. Every backend made through backend is kept so @After disconnects it, and the
 * stub server starts once for the class. play turns the callback-based prepareSource into a
 * blocking call that waits up to five seconds.
 */
package com.welvarix.app.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;

import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;

import com.welvarix.app.channels.standalone.ChannelsSession;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/** Connects NinjaP2pBackend to the stub providers, projects their catalogues and plays a source. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class NinjaP2pBackendTest {
    private final List<NinjaP2pBackend> backends = new ArrayList<>();

    @BeforeClass public static void server() throws Exception { StubServer.start(); }

    @After public void disconnect() { for (NinjaP2pBackend backend : backends) backend.disconnect(); }

    private NinjaP2pBackend backend(P2pProviderDescriptor provider) {
        NinjaP2pBackend backend = new NinjaP2pBackend(RuntimeEnvironment.getApplication(), provider);
        backends.add(backend);
        return backend;
    }

    /**
     * The latch and AtomicReference carry the callback's answer back to the test thread; a null
     * answer reaches the caller as null.
     */
    static MediaSource play(NinjaP2pBackend backend, String sourceId) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<MediaSource> prepared = new AtomicReference<>();
        backend.prepareSource(sourceId, source -> { prepared.set(source); done.countDown(); });
        assertTrue("engine answered", done.await(5, TimeUnit.SECONDS));
        return prepared.get();
    }

    /**
     * Finds the row whose name matches exactly and fails if more than one does, so a merged
     * channel must appear once; returns null when none match.
     */
    static JSONObject row(JSONArray rows, String name) {
        JSONObject found = null;
        for (int i = 0; i < rows.length(); i++) {
            if (name.equals(rows.optJSONObject(i).optString("name"))) {
                assertNull("one row for " + name, found);
                found = rows.optJSONObject(i);
            }
        }
        return found;
    }

    private static List<String> categoryNames(NinjaP2pBackend backend) throws Exception {
        JSONArray categories = new JSONArray(backend.categories());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < categories.length(); i++) names.add(categories.getJSONObject(i).getString("category_name"));
        return names;
    }

    @Test public void primaryProviderConnectsListsAndPlaysThroughTheEngineLoopback() throws Exception {
        NinjaP2pBackend backend = backend(P2pProviderDescriptor.ninja());
        JSONObject summary = new JSONObject(backend.connect("", "  ana.p2p ", "canal2026"));
        assertTrue(summary.getBoolean("p2pNinja"));
        assertEquals("ana.p2p", backend.connectedUsername());

        // The provider's all-channels entry becomes the root; the generic "Abertos" group keeps its
        // name, genre groups show as editorial categories.
        JSONArray categories = new JSONArray(backend.categories());
        assertEquals(NinjaP2pBackend.ROOT_CATEGORY_ID, categories.getJSONObject(0).getString("category_id"));
        assertTrue(categories.getJSONObject(0).getBoolean("p2pRoot"));
        List<String> names = categoryNames(backend);
        assertTrue(names.contains("Abertos"));
        assertFalse(names.contains("Todos os canais"));
        assertTrue(names.contains(SyncedChannelCatalog.EditorialCategory.CHILDREN.label));

        JSONArray rows = new JSONArray(backend.channels("all"));
        // The two ESPN 2 entries merge; the channel with no tvbus source is dropped, and numbers
        // stay gap-free.
        assertNull(row(rows, "Canal Quebrado"));
        // The summary's channelCount equals the rows listed under all, and num runs 1, 2, 3 with
        // no gap where a channel was dropped.
        assertEquals(summary.getInt("channelCount"), rows.length());
        for (int i = 0; i < rows.length(); i++) assertEquals(String.valueOf(i + 1), rows.getJSONObject(i).getString("num"));
        JSONObject espn = row(rows, "ESPN 2 [FHD]");
        // The merged station carries three sources, and the third is marked as the second backup.
        // The first names P2P as its provider.
        JSONArray sources = espn.getJSONArray("sources");
        assertEquals(3, sources.length());
        assertEquals(2, sources.getJSONObject(2).getInt("p2pBackup"));
        assertEquals("P2P", sources.getJSONObject(0).getString("provider"));
        assertFalse("addresses stay in the backend", rows.toString().contains("tvbus://"));
        assertNotNull(row(rows, "Canal Comunitário"));

        // Adult group: the row stays for the primary provider, flagged and listed only as adult.
        JSONObject venus = row(rows, "Venus");
        assertTrue(venus.getBoolean("adult"));
        assertTrue(backend.isAdultChannel(venus.getString("stream_id")));
        // Category filters take editorial ids: the adult row is left out of OTHER, while
        // children's and sports channels appear under their own ids.
        assertNull(row(new JSONArray(backend.channels(SyncedChannelCatalog.EditorialCategory.OTHER.id)), "Venus"));
        assertNotNull(row(new JSONArray(backend.channels(SyncedChannelCatalog.EditorialCategory.CHILDREN.id)), "Discovery Kids"));
        assertNotNull(row(new JSONArray(backend.channels(SyncedChannelCatalog.EditorialCategory.SPORTS.id)), "ESPN 2 [FHD]"));

        // Prepares the merged station's second source; an id the backend never listed answers
        // null.
        MediaSource source = play(backend, sources.getJSONObject(1).getString("id"));
        assertTrue(source instanceof HlsMediaSource);
        Uri uri = source.getMediaItem().localConfiguration.uri;
        assertEquals("127.0.0.1", uri.getHost());
        assertEquals(NinjaTvbusEngine.TransportSlot.NINJA.port, uri.getPort());
        assertTrue(NinjaP2pBackend.isLocalPlaybackUri(uri));

        assertNull("unknown source", play(backend, "ninjasrc_unknown"));
        backend.disconnect();
        assertFalse(backend.isConnected());
    }

    /**
     * The OTT+ descriptor reports zero P2P channels, marks its root as ottRoot and lists no adult
     * category or adult rows. Its station rows are flagged ottOnly, name OTT+ as provider and
     * carry the ott-plus provider id. DirectRows.select keeps exactly one of them for the sport
     * key.
     */
    @Test public void ottProviderLeavesAdultRowsOutAndPlaysOnItsOwnSlot() throws Exception {
        NinjaP2pBackend ott = backend(P2pProviderDescriptor.ottPlus());
        JSONObject summary = new JSONObject(ott.connect("", "ana.ott", "canal2026"));
        assertTrue(summary.getBoolean("ottPlus"));
        assertEquals(0, summary.getInt("p2pChannelCount"));
        assertTrue(new JSONArray(ott.categories()).getJSONObject(0).getBoolean("ottRoot"));
        assertFalse(categoryNames(ott).contains(SyncedChannelCatalog.EditorialCategory.ADULT.label));

        JSONArray rows = new JSONArray(ott.channels(""));
        assertNull(row(rows, "Venus"));
        JSONObject espn = row(ott.stationChannelRows(""), "ESPN 2 [FHD]");
        assertTrue(espn.getBoolean("ottOnly"));
        assertFalse(espn.has("ninjaOnly"));
        assertEquals("ott-plus", espn.getString("p2pProviderId"));
        assertEquals("OTT+", espn.getJSONArray("sources").getJSONObject(0).getString("provider"));
        assertEquals(1, DirectRows.select(ott.stationChannelRows(""), "espn2").length());

        // A primary account can be connected at the same time: they hold different slots.
        NinjaP2pBackend primary = backend(P2pProviderDescriptor.ninja());
        primary.connect("", "ana.p2p", "canal2026");

        // With the primary backend connected as well, the OTT+ source must still land on the
        // P2SUIT port rather than the primary's.
        ott.prepareForPlayback();
        Uri uri = play(ott, espn.getJSONArray("sources").getJSONObject(0).getString("id"))
                .getMediaItem().localConfiguration.uri;
        assertEquals(NinjaTvbusEngine.TransportSlot.P2SUIT.port, uri.getPort());
        assertTrue(NinjaP2pBackend.isLocalPlaybackUri(uri, NinjaTvbusEngine.TransportSlot.P2SUIT));
    }

    /**
     * Saves a session whose verify reply names an OTT+ server, with a trailing slash, and the
     * ninja transport. Without such a profile the OTT+ descriptor uses P2SUIT, and an unrelated
     * origin is not treated as alternate. Connecting to the profile's server moves the backend and
     * its playback onto the NINJA slot.
     */
    @Test public void sessionOttProfileSendsItsServerLoginToItsTransport() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String server = "https://ottplus-provider.example";
        JSONObject verify = new JSONObject().put("authed", true).put("email", "ana@fausto.example")
                .put("ottProfile", new JSONObject().put("server", server + "/").put("transport", "ninja"));
        Method save = ChannelsSession.class.getDeclaredMethod("save",
                Context.class, String.class, String.class, String.class, JSONObject.class);
        save.setAccessible(true);
        ChannelsSession.Snapshot session = (ChannelsSession.Snapshot) save.invoke(null, app,
                "ana@fausto.example", "ana@fausto.example", "0123456789abcdef0123456789abcdef", verify);

        assertFalse(OttProfile.alternate("https://p2p-provider.example"));
        assertEquals(NinjaTvbusEngine.TransportSlot.P2SUIT,
                OttProfile.transport(P2pProviderDescriptor.ottPlus(), ""));
        NinjaP2pBackend ott = backend(P2pProviderDescriptor.ottPlus());
        ott.connect(server, "ana.ott", "canal2026");
        assertEquals(NinjaTvbusEngine.TransportSlot.NINJA, ott.transportSlot());
        String source = row(ott.stationChannelRows(""), "ESPN 2 [FHD]").getJSONArray("sources")
                .getJSONObject(0).getString("id");
        assertEquals(NinjaTvbusEngine.TransportSlot.NINJA.port,
                play(ott, source).getMediaItem().localConfiguration.uri.getPort());
        ott.disconnect();

        // The profile only serves the session it came with.
        ChannelsSession.signOut(app, session);
        // After sign-out, connecting to that server throws IllegalStateException carrying the
        // user-facing OTT+ error text.
        try {
            backend(P2pProviderDescriptor.ottPlus()).connect(server, "ana.ott", "canal2026");
            fail("profile of a signed-out session used");
        } catch (IllegalStateException e) {
            assertEquals("Não foi possível conectar ao OTT+. Confira o acesso e tente novamente.", e.getMessage());
        }
    }
}
