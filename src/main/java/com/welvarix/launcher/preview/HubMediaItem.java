/*
 * Checks the artwork of one video before the hub hands it on. image keeps a thumbnail URL only
 * when it is a plain https address on one of the YouTube image hosts, its path names the same
 * video, and its query holds nothing but sqp or rs pairs; anything else gives "", so callers test
 * for emptiness instead of catching exceptions.
 */
package com.welvarix.launcher.preview;

import java.net.URI;
import java.util.Arrays;

final class HubMediaItem {
    private HubMediaItem() {}

    static String image(String url, String videoId) {
        if (url == null || url.length() > 2048 || !HubWebPolicy.videoId(videoId)) return "";
        try {
            URI uri = new URI(url);
            String path = uri.getRawPath();
            String query = uri.getRawQuery();
            // No port, user info or fragment, and the path must be /vi/ or /vi_webp/ plus this
            // video's id and one image file name.
            return "https".equals(uri.getScheme()) && uri.getPort() == -1
                    && uri.getRawUserInfo() == null && uri.getRawFragment() == null
                    && Arrays.asList("i.ytimg.com", "i9.ytimg.com", "img.youtube.com").contains(uri.getHost())
                    && path != null
                    && path.matches("/vi(?:_webp)?/" + videoId + "/[A-Za-z0-9_-]+\\.(?:jpg|jpeg|png|webp)")
                    && (query == null || query.matches("(?:sqp|rs)=[A-Za-z0-9_%=.-]+(?:&(?:sqp|rs)=[A-Za-z0-9_%=.-]+)*"))
                    ? url : "";
        } catch (Exception ignored) {
            return "";
        }
    }
}
