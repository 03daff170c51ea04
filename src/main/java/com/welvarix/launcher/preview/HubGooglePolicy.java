/*
 * Validates request paths, device-verification URLs and profile-image URLs against fixed
 * allowlists. Path checks parse the string as a URI and decode its query with query(), which
 * rejects empty or repeated keys. only() then limits the keys, and per-endpoint rules limit their
 * values. accountReadPath and the two status predicates build on path(), and the fixed
 * channel-subscription prefix is matched before any general parsing. The URL checks return the
 * input unchanged when it is accepted and an empty string otherwise, so callers test for emptiness
 * instead of catching exceptions.
 */
package com.welvarix.launcher.preview;

import java.net.URI;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Allowlist of the Google API paths, device verification URLs and profile
 * image URLs accepted from callers.
 */
final class HubGooglePolicy {
    static final String API = "https://www.googleapis.com/youtube/v3";

    private HubGooglePolicy() {
    }

    static boolean channelId(String value) {
        // matches() tests the whole string, so the value is exactly "UC" plus 22 characters, 24 in
        // all.
        return value != null && value.matches("UC[A-Za-z0-9_-]{22}");
    }

    static boolean playlistId(String value) {
        // The whole value must be 2 to 160 characters from this alphabet.
        return value != null && value.matches("[A-Za-z0-9_-]{2,160}");
    }

    /**
     * Only the path and the decoded part value are checked here, and part must list these fields
     * in exactly this order. Other query keys are not examined, so path() is still needed for the
     * full check. A parse error or a repeated key gives false.
     */
    static boolean currentLiveStatusPath(String path) {
        try {
            URI uri = new URI(path);
            return "/videos".equals(uri.getRawPath()) &&
                    "snippet,status,liveStreamingDetails".equals(query(uri.getRawQuery()).get("part"));
        } catch (Exception e) {
            return false;
        }
    }

    static boolean channelVideoStatusPath(String path) {
        try {
            URI uri = new URI(path);
            return "/videos".equals(uri.getRawPath()) &&
                    "snippet,contentDetails,statistics,status,liveStreamingDetails".equals(
                            query(uri.getRawQuery()).get("part"));
        } catch (Exception e) {
            return false;
        }
    }

    static boolean accountReadPath(String path) {
        // Takes the general allowlist minus two forms: the subscription lookup and the
        // current-live-status /videos query. The channel-video-status part list still passes here.
        return !channelSubscriptionPath(path) && path(path) && !currentLiveStatusPath(path);
    }

    static boolean path(String path) {
        // Checked first because forChannelId is not among the keys allowed below. A match skips
        // every other rule.
        if (channelSubscriptionPath(path)) return true;
        // Run on the raw string before parsing. Anything longer than 4096 characters, not starting
        // with "/", containing a backslash, or containing a space or control character anywhere is
        // refused. (?s) lets .* reach past line breaks.
        if (path == null || path.length() > 4096 || !path.startsWith("/") ||
                path.contains("\\") || path.matches("(?s).*[\\x00-\\x20\\x7f].*")) return false;
        try {
            URI uri = new URI(path);
            // "//host/x" starts with "/" but parses with an authority, so it is refused here.
            if (uri.isAbsolute() || uri.getRawAuthority() != null ||
                    uri.getRawFragment() != null) return false;
            Map<String, String> query = query(uri.getRawQuery());
            if (!only(query, "part", "mine", "id", "maxResults", "pageToken",
                    "order", "playlistId", "myRating")) return false;
            // The limits apply to the decoded token: at most 1024 characters and no control
            // characters.
            if (query.containsKey("pageToken") && (query.get("pageToken").length() > 1024 ||
                    query.get("pageToken").matches("(?s).*[\\x00-\\x1f\\x7f].*"))) return false;
            // The pattern admits 1 to 99 without a leading zero, and the parse caps the value at
            // 50. So "60" passes the pattern but fails the cap, and "05" fails the pattern.
            if (query.containsKey("maxResults") && (!query.get("maxResults").matches("[1-9][0-9]?") ||
                    Integer.parseInt(query.get("maxResults")) > 50)) return false;
            String part = query.get("part");
            String api = uri.getRawPath();
            if ("/channels".equals(api)) {
                // Exactly one selector is allowed: mine=true without id, or a valid channel id
                // without mine.
                return only(query, "part", "mine", "id", "maxResults") &&
                        Arrays.asList("snippet", "contentDetails", "snippet,contentDetails")
                                .contains(part) &&
                        ((("true".equals(query.get("mine")) && !query.containsKey("id")) ||
                                (channelId(query.get("id")) &&
                                        !query.containsKey("mine"))));
            }
            if ("/subscriptions".equals(api)) {
                return only(query, "part", "mine", "maxResults", "pageToken", "order") &&
                        "snippet".equals(part) && "true".equals(query.get("mine")) &&
                        (!query.containsKey("order") || "relevance".equals(query.get("order")));
            }
            if ("/playlists".equals(api)) {
                return only(query, "part", "mine", "maxResults", "pageToken") &&
                        "snippet,contentDetails".equals(part) && "true".equals(query.get("mine"));
            }
            if ("/playlistItems".equals(api)) {
                return only(query, "part", "playlistId", "maxResults", "pageToken") &&
                        "snippet,contentDetails".equals(part) && playlistId(query.get("playlistId"));
            }
            if ("/videos".equals(api)) {
                // The two live-status part lists allow only part and id. Any other part must be
                // the four-field list, which also allows myRating and paging.
                if ("snippet,status,liveStreamingDetails".equals(part) ||
                        "snippet,contentDetails,statistics,status,liveStreamingDetails".equals(part)) {
                    if (!only(query, "part", "id")) return false;
                } else if (!only(query, "part", "id", "myRating", "maxResults", "pageToken") ||
                        !"snippet,contentDetails,statistics,status".equals(part)) {
                    return false;
                }
                // The liked-videos listing needs no id. A myRating value other than "like" is
                // refused on the next line check.
                if ("like".equals(query.get("myRating"))) return !query.containsKey("id");
                String rawId = query.get("id");
                if (rawId == null || query.containsKey("myRating") || query.containsKey("pageToken")) return false;
                // The limit -1 keeps empty pieces, so "a,,b" or "a," produces an empty id that
                // fails videoId. Duplicates are caught by comparing the set size: "x,x" gives 1
                // against 2.
                String[] ids = rawId.split(",", -1);
                if (ids.length < 1 || ids.length > 50 || new HashSet<>(Arrays.asList(ids)).size() != ids.length) {
                    return false;
                }
                for (String id : ids) if (!HubWebPolicy.videoId(id)) return false;
                return true;
            }
        } catch (Exception ignored) {
        }
        // Unknown endpoints and any parse or decode exception end up here.
        return false;
    }

    static String verification(String value) {
        // An accepted value is returned as given, not rebuilt.
        if (value == null || value.length() > 1024) return "";
        try {
            URI uri = new URI(value);
            String host = uri.getHost();
            String path = uri.getRawPath();
            // Requires https, no explicit port, no user info, fragment or query, and an exact host
            // and raw path from the lists. The host comparison is case-sensitive.
            if (!"https".equals(uri.getScheme()) || uri.getPort() != -1 ||
                    uri.getRawUserInfo() != null || uri.getRawFragment() != null ||
                    !Arrays.asList("www.google.com", "accounts.google.com", "www.youtube.com", "youtube.com")
                            .contains(host) ||
                    !Arrays.asList("/device", "/activate", "/o/oauth2/device/usercode").contains(path) ||
                    uri.getRawQuery() != null) return "";
            return value;
        } catch (Exception e) {
            return "";
        }
    }

    static String completeVerification(String value, String userCode) {
        try {
            URI uri = new URI(value);
            // Rebuilds the URL without its query, so the base can pass verification(), which
            // refuses any query.
            URI base = new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(),
                    uri.getPath(), null, null);
            if (verification(base.toString()).isEmpty() || uri.getRawUserInfo() != null ||
                    uri.getRawFragment() != null) return "";
            Map<String, String> query = query(uri.getRawQuery());
            // The query must hold exactly one key, user_code, equal to userCode. A null userCode
            // throws inside the try and yields "".
            return query.size() == 1 && userCode.equals(query.get("user_code")) ? value : "";
        } catch (Exception e) {
            return "";
        }
    }

    static String profileImage(String value) {
        try {
            URI uri = new URI(value);
            // Only the scheme, port, host and absence of query, fragment and user info are
            // checked. The path is not restricted.
            return value.length() <= 2048 && "https".equals(uri.getScheme()) &&
                    uri.getPort() == -1 && uri.getRawUserInfo() == null &&
                    uri.getRawFragment() == null && uri.getRawQuery() == null &&
                    Arrays.asList("yt3.ggpht.com", "yt3.googleusercontent.com", "lh3.googleusercontent.com")
                            .contains(uri.getHost()) ? value : "";
        } catch (Exception e) {
            return "";
        }
    }

    private static boolean only(Map<String, String> query, String... allowed) {
        // True when every present key is allowed. It does not require any key to be present, so an
        // empty map passes.
        return Arrays.asList(allowed).containsAll(query.keySet());
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> result = new HashMap<>();
        if (raw == null) return result;
        // The limit -1 keeps a trailing empty item, so "a=1&" yields an empty key and throws. A
        // key without "=" gets an empty value. A repeated key makes put return non-null and
        // throws, so "part=a&part=b" is refused rather than the last value winning.
        for (String item : raw.split("&", -1)) {
            String[] pair = item.split("=", 2);
            String key = URLDecoder.decode(pair[0], "UTF-8");
            String value = URLDecoder.decode(pair.length == 2 ? pair[1] : "", "UTF-8");
            if (key.isEmpty() || result.put(key, value) != null) throw new IllegalArgumentException();
        }
        return result;
    }

    private static boolean channelSubscriptionPath(String path) {
        // The raw prefix must match exactly, including key order and encoding, and everything
        // after it must be a channel id, so nothing may follow.
        String prefix = "/subscriptions?part=snippet&mine=true&maxResults=1&forChannelId=";
        return path != null && path.startsWith(prefix) &&
                channelId(path.substring(prefix.length()));
    }
}
