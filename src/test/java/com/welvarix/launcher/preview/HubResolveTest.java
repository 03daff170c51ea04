package com.welvarix.launcher.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The resolver's own rules on replies that the stub's YouTube stand-in does not give, through its
 * MetadataTransport seam; playing through the hub is HubActivityTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class HubResolveTest {
    private static final String ID = "dQw4w9WgXcQ";
    private static final String CHANNEL = "UCuAXFkgsw1L7xaCfnd5JJOw";
    private static final String MANIFEST =
            "https://manifest.googlevideo.com/api/manifest/hls_variant/id/" + ID + "/file/index.m3u8";
    private static final String VISITOR = "CgtWaXNpdG9yMQ%3D%3D";

    /** Answers the two metadata endpoints like the Google servers, from a given player reply. */
    static final class Transport implements HubYoutubeResolver.MetadataTransport {
        final List<Request> requests = new ArrayList<>();
        final JSONObject player;

        Transport(JSONObject player) {
            this.player = player;
        }

        @Override public @NonNull String read(@NonNull Request request) throws IOException {
            requests.add(request);
            if (request.url().toString().equals("https://www.youtube.com/sw.js_data")) {
                return ")]}'\n[[0,0,[[[0,0,0,0,0,0,0,0,0,0,0,0,0,\"" + VISITOR + "\"]]]]]";
            }
            Buffer body = new Buffer();
            request.body().writeTo(body);
            try {
                String videoId = new JSONObject(body.readUtf8()).optString("videoId");
                JSONObject reply = new JSONObject(player.toString());
                return reply.put("videoDetails", reply.getJSONObject("videoDetails").put("videoId", videoId)).toString();
            } catch (org.json.JSONException invalid) {
                throw new IOException(invalid);
            }
        }

        @Override public void cancel() {}
    }

    static JSONObject player(String status, boolean live) throws Exception {
        return new JSONObject()
                .put("playabilityStatus", new JSONObject().put("status", status))
                .put("videoDetails", new JSONObject().put("title", "Gols da rodada\u0007")
                        .put("channelId", CHANNEL).put("author", "Canal").put("isLive", live)
                        .put("thumbnail", new JSONObject().put("thumbnails", new org.json.JSONArray()
                                .put(new JSONObject().put("url", "https://i.ytimg.com/vi/" + ID + "/hqdefault.jpg")
                                        .put("width", 480).put("height", 360))
                                .put(new JSONObject().put("url", "https://evil.example/a.jpg")
                                        .put("width", 480).put("height", 360)))))
                .put("streamingData", new JSONObject().put("hlsManifestUrl", MANIFEST))
                .put("serverSecret", "x");
    }

    @Test public void titleLosesControlCharactersAndInvalidIdsStayOffline() throws Exception {
        assertEquals("Gols da rodada ", new HubYoutubeResolver(new Transport(player("OK", false))).resolve(ID).title);
        Transport transport = new Transport(player("OK", false));
        try {
            new HubYoutubeResolver(transport).resolve("not-an-id");
            fail("invalid id resolved");
        } catch (IOException expected) {
            assertTrue(transport.requests.isEmpty());
        }
    }

    @Test public void liveStatusKeepsOnlyListedFields() throws Exception {
        JSONObject live = new HubYoutubeResolver(new Transport(player("OK", true))).currentLiveReply(ID);
        assertTrue(live.getBoolean("nativePlaybackAllowed"));
        assertTrue(live.getJSONObject("videoDetails").getBoolean("isLive"));
        assertEquals(1, live.getJSONObject("videoDetails").getJSONObject("thumbnail")
                .getJSONArray("thumbnails").length());
        assertFalse(live.has("serverSecret"));
        assertFalse(live.has("streamingData"));
    }
}
