/*
 * Allow-list of the YouTube addresses native code may reach. transport accepts the two metadata
 * endpoints, exactly as HubYoutubeResolver builds them, and media addresses. media accepts only
 * plain https addresses on googlevideo.com hosts whose path is a manifest or a media file.
 * manifestFor reduces a player reply to its HLS manifest address, or "" when the reply does not
 * describe the requested, playable video or its address fails media.
 */
package com.welvarix.launcher.preview;

import java.net.URI;

import org.json.JSONObject;

final class HubYoutubePolicy {
    private static final String VISITOR = "https://www.youtube.com/sw.js_data";
    private static final String PLAYER = "https://www.youtube.com/youtubei/v1/player?prettyPrint=false&alt=json";

    private HubYoutubePolicy() {}

    static boolean transport(String url) {
        return VISITOR.equals(url) || PLAYER.equals(url) || media(url);
    }

    static boolean media(String url) {
        if (!NativeWebPolicy.safeSource(url)) return false;
        try {
            URI uri = new URI(url);
            String host = uri.getHost();
            String path = uri.getRawPath();
            // One or more DNS labels in front of googlevideo.com, so "googlevideo.com.evil.example"
            // or a bare "googlevideo.com" fail; no port, credentials or fragment.
            return "https".equals(uri.getScheme()) && uri.getPort() == -1
                    && uri.getRawUserInfo() == null && uri.getRawFragment() == null
                    && host != null && host.matches("(?:[a-z0-9-]+\\.)+googlevideo\\.com")
                    && path != null
                    && (path.equals("/videoplayback") || path.startsWith("/videoplayback/")
                    || path.startsWith("/api/manifest/"));
        } catch (Exception ignored) {
            return false;
        }
    }

    static String manifestFor(String videoId, JSONObject player) {
        if (!HubWebPolicy.videoId(videoId) || player == null) return "";
        JSONObject status = player.optJSONObject("playabilityStatus");
        JSONObject details = player.optJSONObject("videoDetails");
        JSONObject streaming = player.optJSONObject("streamingData");
        // The reply must be about this video and say it can be played; an error, a login or age
        // wall, or a reply for another id gives "".
        if (status == null || !"OK".equals(status.optString("status", ""))
                || details == null || !videoId.equals(details.optString("videoId", ""))
                || streaming == null) return "";
        Object manifest = streaming.opt("hlsManifestUrl");
        return manifest instanceof String && media((String) manifest) ? (String) manifest : "";
    }
}
