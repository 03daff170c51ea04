/*
 * Writes a hand-built catalogue into the activity's cache as themes-tv-v2.json, then checks what
 * ThemeLibrary keeps from it after load(false). The session saved first gives the library an
 * account. The listener's onCatalog stores the rows, and await, borrowed from HubFlowTest, polls
 * until they arrive. theme, track and clip build JSON entries whose image, audio and video paths
 * all embed SHA, so only the fields a test overrides depart from the expected layout.
 */
package com.welvarix.app.channels.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.SessionHost;
import stubserver.StubServer;

/** The theme Index's filters, on a recent catalogue copy that ThemeLibrary loads from its cache. */
@RunWith(RobolectricTestRunner.class)
public class ThemeIndexTest {
    /**
     * SHA is the hash every asset declares. OTHER only serves to place one clip under a different
     * hash folder.
     */
    private static final String SHA = "ab".repeat(32), OTHER = "cd".repeat(32);

    @Test public void duplicateIdsImagelessThemesBadTracksAndClipsAreLeftOut() throws Exception {
        StubServer.start();
        SessionHost.reset();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ChannelsSession.Snapshot session = ChannelsSession.save(activity, "ana@fausto.example", "ana@fausto.example",
                SessionHost.issueToken("ana@fausto.example"), new JSONObject());
        // The cases are: two copies of one id; a looping track with 60 fps and hevc tv clips; a
        // track that does not loop; a track at another theme's path; a volume of zero; and null
        // images.
        JSONArray themes = new JSONArray()
                .put(theme("dup", null, null)).put(theme("dup", null, null))
                .put(theme("solo", track("solo", 0.5, true), new JSONArray()
                        .put(clip("tv", 720, 1280, 60, "h264")).put(clip("tv", 1080, 1920, 30, "hevc"))
                        .put(clip("mobile", 720, 1280, 30, "h264")).put(clip("mobile", 1080, 1920, 25, "h264"))))
                .put(theme("mudo", track("mudo", 0.5, false), new JSONArray()
                        .put(clip("tv", 720, 1280, 30, "h264")).put(clip("tv", 720, 1280, 24, "h264"))
                        .put(clip("tv", 1080, 1080, 30, "h264")).put(clip("mobile", 720, 1280, 30, "h264"))))
                .put(theme("voz", track("solo", 0.5, true), null).put("variants", new JSONArray()
                        .put(clip("tv", 720, 1280, 30, "h264").put("path", "/downloads/themes/catalog-v1/" + OTHER + "/a.mp4"))))
                .put(theme("quieto", track("quieto", 0, true), null))
                .put(theme("vazio", null, null).put("thumbnail", JSONObject.NULL).put("poster", JSONObject.NULL));
        // The file is written just before loading, so the library finds a recent copy in its
        // cache.
        Files.write(new File(activity.getCacheDir(), "themes-tv-v2.json").toPath(), new JSONObject()
                .put("schemaVersion", 1).put("revision", 3).put("faustoColors", 1).put("themes", themes)
                .toString().getBytes(StandardCharsets.UTF_8));
        // A one-element array, so the anonymous listener can store the rows it receives.
        JSONArray[] rows = new JSONArray[1];
        ThemeLibrary library = new ThemeLibrary(activity, session, new ThemeLibrary.Listener() {
            @Override public void onCatalog(JSONArray value, String state) { rows[0] = value; }
            @Override public void onArtwork(String key, String data) {}
        });
        library.load(false);
        HubFlowTest.await(() -> rows[0]);

        // Of the seven entries, neither copy of "dup" remains and the imageless theme is dropped.
        // That leaves four, in catalogue order.
        assertEquals(4, rows[0].length());
        assertEquals("solo mudo voz quieto", rows[0].getJSONObject(0).getString("id") + " " + rows[0].getJSONObject(1).getString("id")
                + " " + rows[0].getJSONObject(2).getString("id") + " " + rows[0].getJSONObject(3).getString("id"));
        // Only a looping version-1 track at its own theme's path with a volume in (0, 1] is kept.
        assertEquals(0.5, library.audio("solo").getDouble("volume"), 0);
        assertNull(library.audio("mudo"));
        assertNull(library.audio("voz"));
        assertNull(library.audio("quieto"));
        // No tv clip passes for solo, so both mobile tiers are used; mudo keeps the first tv 720 only.
        JSONArray solo = library.videos("solo");
        assertEquals("mobile 720 mobile 1080", solo.getJSONObject(0).getString("platform") + " " + solo.getJSONObject(0).getInt("tier")
                + " " + solo.getJSONObject(1).getString("platform") + " " + solo.getJSONObject(1).getInt("tier"));
        // mudo also has a 24 fps tv 720 clip and a tv clip built with width and height both 1080.
        // Neither is kept, and its mobile clip goes unused once a tv clip has passed.
        JSONArray mudo = library.videos("mudo");
        assertEquals(1, mudo.length());
        assertEquals(30, mudo.getJSONObject(0).getInt("fps"));
        // A clip outside its own sha's folder is refused.
        assertNull(library.videos("voz"));
        // Closing releases the library once the checks are done.
        library.close();
    }

    private static JSONObject theme(String id, JSONObject audio, JSONArray variants) throws Exception {
        // The thumbnail and the poster share this one image object.
        JSONObject image = new JSONObject().put("path", "/downloads/themes/art-v1/" + SHA + "/" + id + ".jpg")
                .put("bytes", 2048).put("sha256", SHA);
        return new JSONObject().put("visible", true).put("id", id).put("name", id.toUpperCase()).put("group", "Teste")
                .put("thumbnail", image).put("poster", image).put("audio", audio).put("variants", variants);
    }

    private static JSONObject track(String theme, double volume, boolean loop) throws Exception {
        return new JSONObject().put("version", 1).put("loop", loop).put("volume", volume).put("asset", new JSONObject()
                .put("path", "/downloads/themes/audio-v1/" + theme + "/" + SHA + "/ambient.ogg").put("sha256", SHA)
                .put("bytes", 4096).put("mime", "audio/ogg").put("codec", "vorbis").put("sampleRate", 48000)
                .put("channels", 2).put("durationMs", 60000));
    }

    private static JSONObject clip(String platform, int tier, int width, int fps, String codec) throws Exception {
        // The height is set to the tier and the width is passed in, so clip("tv", 720, 1280, ...)
        // describes a 1280x720 video.
        return new JSONObject().put("platform", platform).put("tier", tier).put("width", width).put("height", tier)
                .put("fps", fps).put("codec", codec).put("path", "/downloads/themes/catalog-v1/" + SHA + "/" + platform + tier + ".mp4")
                .put("sha256", SHA).put("bytes", 100000);
    }
}
