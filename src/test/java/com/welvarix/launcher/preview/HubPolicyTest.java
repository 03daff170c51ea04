/*
 * Checks the hub's static validators: video ids, thumbnail URLs, YouTube transport and media URLs,
 * manifest selection from a player reply, native playback sources and station keys. Each refuses
 * by returning false, "" or null rather than throwing. The cases probe exact length, scheme, host,
 * port, userinfo, query and fragment one at a time, so each assertion isolates one rule.
 */
package com.welvarix.launcher.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** The hub's allow-lists: video ids, thumbnails, YouTube destinations, media sources, stations. */
public class HubPolicyTest {
    /**
     * Eleven characters from the URL-safe alphabet, the shape videoId accepts.
     */
    private static final String ID = "dQw4w9WgXcQ";
    /**
     * The manifest URL embeds the same ID and sits on the manifest host, so it passes both media
     * and manifestFor.
     */
    private static final String MANIFEST =
            "https://manifest.googlevideo.com/api/manifest/hls_variant/id/" + ID + "/file/index.m3u8";

    @Test public void videoIdsAreElevenUrlSafeCharacters() {
        assertTrue(HubWebPolicy.videoId(ID));
        assertTrue(HubWebPolicy.videoId("a_b-c_d-e_f"));
        assertFalse(HubWebPolicy.videoId(null));
        // Ten and twelve characters fail, as do a '!' and a leading space.
        assertFalse(HubWebPolicy.videoId("dQw4w9WgXc"));
        assertFalse(HubWebPolicy.videoId("dQw4w9WgXcQQ"));
        assertFalse(HubWebPolicy.videoId("dQw4w9WgXc!"));
        assertFalse(HubWebPolicy.videoId(" dQw4w9WgXc"));
    }

    @Test public void thumbnailsMustNameTheSameVideoOnAnImageHost() {
        String good = "https://i.ytimg.com/vi/" + ID + "/hqdefault.jpg";
        assertEquals(good, HubMediaItem.image(good, ID));
        assertEquals(good + "?sqp=abc&rs=AOn4", HubMediaItem.image(good + "?sqp=abc&rs=AOn4", ID));
        // The id in the /vi/ path must equal the requested id.
        assertEquals("", HubMediaItem.image("https://i.ytimg.com/vi/aaaaaaaaaaa/hqdefault.jpg", ID));
        assertEquals("", HubMediaItem.image("http://i.ytimg.com/vi/" + ID + "/hqdefault.jpg", ID));
        assertEquals("", HubMediaItem.image("https://i.ytimg.com:8443/vi/" + ID + "/hqdefault.jpg", ID));
        assertEquals("", HubMediaItem.image("https://evil.example/vi/" + ID + "/hqdefault.jpg", ID));
        assertEquals("", HubMediaItem.image(good + "?token=1", ID));
        assertEquals("", HubMediaItem.image(good + "#x", ID));
        // An invalid requested id empties the result even for an otherwise good URL.
        assertEquals("", HubMediaItem.image(good, "bad"));
    }

    @Test public void youtubeTransportAllowsTheTwoEndpointsAndGooglevideoMedia() {
        assertTrue(HubYoutubePolicy.transport("https://www.youtube.com/sw.js_data"));
        // The player endpoint passes only with this query; the same path with no query fails on
        // the next line.
        assertTrue(HubYoutubePolicy.transport("https://www.youtube.com/youtubei/v1/player?prettyPrint=false&alt=json"));
        assertFalse(HubYoutubePolicy.transport("https://www.youtube.com/youtubei/v1/player"));
        assertFalse(HubYoutubePolicy.transport("https://www.youtube.com/watch?v=" + ID));
        assertTrue(HubYoutubePolicy.media(MANIFEST));
        assertTrue(HubYoutubePolicy.media("https://rr3---sn-abc.googlevideo.com/videoplayback?expire=1"));
        // Media URLs also pass transport, so one check covers both the metadata calls and media
        // fetches.
        assertTrue(HubYoutubePolicy.transport(MANIFEST));
        assertFalse(HubYoutubePolicy.media("http://manifest.googlevideo.com/api/manifest/x"));
        // The bare googlevideo.com domain fails, while subdomains such as rr3---sn-abc pass.
        assertFalse(HubYoutubePolicy.media("https://googlevideo.com/videoplayback"));
        assertFalse(HubYoutubePolicy.media("https://manifest.googlevideo.com.evil.example/api/manifest/x"));
        assertFalse(HubYoutubePolicy.media("https://user@manifest.googlevideo.com/api/manifest/x"));
        assertFalse(HubYoutubePolicy.media("https://manifest.googlevideo.com:444/api/manifest/x"));
        // A path other than the manifest and videoplayback paths accepted above is refused on the
        // right host.
        assertFalse(HubYoutubePolicy.media("https://manifest.googlevideo.com/other"));
    }

    @Test public void manifestOnlyForThePlayableRequestedVideo() throws Exception {
        JSONObject reply = new JSONObject().put("playabilityStatus", new JSONObject().put("status", "OK"))
                .put("videoDetails", new JSONObject().put("videoId", ID))
                .put("streamingData", new JSONObject().put("hlsManifestUrl", MANIFEST));
        assertEquals(MANIFEST, HubYoutubePolicy.manifestFor(ID, reply));
        // A manifest is returned only for the requested id; a reply naming another video gives "".
        assertEquals("", HubYoutubePolicy.manifestFor("aaaaaaaaaaa", reply));
        reply.getJSONObject("streamingData").put("hlsManifestUrl", "https://cdn.example/a.m3u8");
        assertEquals("", HubYoutubePolicy.manifestFor(ID, reply));
        reply.getJSONObject("streamingData").put("hlsManifestUrl", MANIFEST);
        reply.getJSONObject("playabilityStatus").put("status", "LOGIN_REQUIRED");
        assertEquals("", HubYoutubePolicy.manifestFor(ID, reply));
    }

    @Test public void nativeSourcesAreWebAddressesWithoutCredentials() {
        assertTrue(NativeWebPolicy.safeSource("https://media.example/a.m3u8"));
        // http is allowed here, with a port and a fragment, unlike the YouTube media rules.
        assertTrue(NativeWebPolicy.safeSource("http://media.example:8080/a.mp4#t=1"));
        assertFalse(NativeWebPolicy.safeSource("file:///sdcard/a.mp4"));
        assertFalse(NativeWebPolicy.safeSource("https://user:pw@media.example/a.mp4"));
        assertFalse(NativeWebPolicy.safeSource("https://media.example/a b.mp4"));
        assertFalse(NativeWebPolicy.safeSource("https:///a.mp4"));
        assertFalse(NativeWebPolicy.safeSource(null));
    }

    @Test public void stationsGiveOnlyListedKeys() {
        // Keys must match a listed station exactly: case, an unlisted number, a trailing space or
        // null all give null.
        assertEquals("espn2", new Sports.Station("espn2").checkedStation());
        assertEquals("sportv1", new Sports.Station("sportv1").checkedStation());
        assertEquals("globo", new Sports.Station("globo").checkedStation());
        assertNull(new Sports.Station("ESPN2").checkedStation());
        assertNull(new Sports.Station("espn7").checkedStation());
        assertNull(new Sports.Station("youtube").checkedStation());
        assertNull(new Sports.Station("espn2 ").checkedStation());
        assertNull(new Sports.Station(null).checkedStation());
    }
}
