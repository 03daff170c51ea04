/*
 * Fetches and changes YouTube Data API resources with a bearer token, and reduces every read reply
 * to a small fixed set of scalar fields. Both read and write open a direct HTTPS connection and
 * register it in the shared active set until it finishes, so cancel can disconnect it from another
 * thread. A single canceled flag is checked before connecting, after registering and while
 * streaming the body. The flag is never reset, so after cancel every later call on the same
 * instance fails. Read replies pass through sanitizeReadReply and then sanitize. Write replies are
 * handed to HubGoogleActions.result.
 */
package com.welvarix.launcher.preview;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class HubGoogleDataClient {
    /**
     * Set by cancel and never cleared. Read on worker threads, hence volatile.
     */
    private volatile boolean canceled;

    /**
     * A concurrent set, so cancel can iterate it while read or write add and remove connections on
     * other threads.
     */
    private final Set<HttpURLConnection> active = Collections
            .newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Rejects paths that fail HubGooglePolicy.path and tokens that fail
     * HubGoogleAccountStore.token before any network use. The body is capped at 1 MiB, and the
     * parsed JSON is returned only after sanitizing.
     */
    JSONObject read(String relativePath, String token) throws Exception {
        if (!HubGooglePolicy.path(relativePath) || !HubGoogleAccountStore.token(token))
            throw new IllegalArgumentException("Google metadata request rejected");
        if (canceled || Thread.currentThread().isInterrupted())
            throw new InterruptedIOException();
        HttpURLConnection connection = (HttpURLConnection) new URL(
                HubGooglePolicy.API + relativePath).openConnection(Proxy.NO_PROXY);
        // Live-status paths get shorter timeouts plus a 6.5 s overall body-read deadline, so a
        // stalled status probe gives up quickly. Other paths wait up to 8 s to connect and 12 s
        // per read.
        boolean live = HubGooglePolicy.currentLiveStatusPath(relativePath)
                || HubGooglePolicy.channelVideoStatusPath(relativePath);
        long deadline = System.nanoTime() + 6_500_000_000L;
        connection.setRequestMethod("GET");
        // A redirect is not followed. A 3xx status then falls outside 200–299 and surfaces as a
        // Failure.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(live ? 2_500 : 8_000);
        connection.setReadTimeout(live ? 3_500 : 12_000);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Accept", "application/json");
        active.add(connection);
        try {
            // Re-checked after adding to active: a cancel that ran between the first check and the
            // add would not have seen this connection.
            if (canceled)
                throw new InterruptedIOException();
            int status = connection.getResponseCode();
            QaLog.event("hub.google.data status=" + status);
            // Any non-2xx status becomes a Failure carrying the HTTP code, so callers can tell,
            // for example, 401 from 403.
            if (status < 200 || status >= 300)
                throw new Failure(status);
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // Cancellation, thread interrupt and, for live paths only, the deadline are
                    // checked once per 8 KiB chunk. A slow server can therefore overrun the
                    // deadline by at most one read timeout.
                    if (canceled || Thread.currentThread().isInterrupted()
                            || (live && System.nanoTime() > deadline)) throw new InterruptedIOException();
                    // The check runs before writing, so a body of exactly 1,048,576 bytes is
                    // accepted and one byte more throws.
                    if (output.size() + count > 1024 * 1024)
                        throw new IOException("Google metadata exceeded limit");
                    output.write(buffer, 0, count);
                }
                return sanitizeReadReply(relativePath,
                        new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8)));
            }
        } finally {
            active.remove(connection);
            connection.disconnect();
        }
    }

    /**
     * Setting the flag first means any call that has not yet registered its connection will see
     * it. Disconnecting makes blocked getResponseCode or read calls fail on their threads.
     */
    void cancel() {
        canceled = true;
        for (HttpURLConnection connection : active)
            connection.disconnect();
    }

    /**
     * Sends the request described by spec (path, method, optional JSON body). Here an invalid
     * token or a null spec raises InterruptedIOException, not IllegalArgumentException.
     */
    JSONObject write(HubGoogleActions.Spec spec, String token) throws Exception {
        if (spec == null || !HubGoogleAccountStore.token(token) || canceled)
            throw new InterruptedIOException();
        HttpURLConnection connection = (HttpURLConnection) new URL(
                HubGooglePolicy.API + spec.path).openConnection(Proxy.NO_PROXY);
        connection.setRequestMethod(spec.method);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(12_000);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Accept", "application/json");
        active.add(connection);
        try {
            if (canceled)
                throw new InterruptedIOException();
            if (spec.body != null) {
                byte[] payload = spec.body.toString().getBytes(StandardCharsets.UTF_8);
                // Bodies over 16 KiB (16,384 UTF-8 bytes) are refused before any byte is sent.
                if (payload.length > 16 * 1024)
                    throw new IllegalArgumentException();
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Fixed-length streaming sends the body with a Content-Length header, without
                // buffering it a second time.
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(payload);
                }
            }
            int status = connection.getResponseCode();
            QaLog.event("hub.google.action status=" + status);
            if (status < 200 || status >= 300)
                throw new Failure(status);
            JSONObject reply = new JSONObject();
            // A 204 reply has no body, so an empty JSONObject is passed on. Other 2xx replies with
            // an empty body are treated the same way.
            if (status != HttpURLConnection.HTTP_NO_CONTENT) {
                try (InputStream input = connection.getInputStream();
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        // A reply over 256 KiB is reported as an interruption, the same as a
                        // cancel, not as a size error.
                        if (canceled || output.size() + count > 256 * 1024)
                            throw new InterruptedIOException();
                        output.write(buffer, 0, count);
                    }
                    if (output.size() > 0)
                        reply = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
                }
            }
            return HubGoogleActions.result(spec, reply);
        } finally {
            active.remove(connection);
            connection.disconnect();
        }
    }

    /**
     * Builds a new object that copies only whitelisted keys. At most the first 50 entries of items
     * are taken, and entries that are not objects are skipped. Nested objects such as snippet,
     * thumbnails and contentDetails are rebuilt with pick, so unknown fields and non-scalar values
     * never reach the result.
     */
    static JSONObject sanitize(JSONObject source) throws Exception {
        JSONObject result = new JSONObject();
        JSONArray sourceItems = source.optJSONArray("items");
        JSONArray items = new JSONArray();
        for (int index = 0; sourceItems != null && index < Math.min(50, sourceItems.length()); index++) {
            JSONObject item = sourceItems.optJSONObject(index);
            if (item == null)
                continue;
            JSONObject clean = pick(item, "id", "kind");
            JSONObject snippet = item.optJSONObject("snippet");
            if (snippet != null) {
                JSONObject cleanSnippet = pick(snippet, "title", "channelId", "channelTitle", "publishedAt",
                        "liveBroadcastContent");
                JSONObject resource = snippet.optJSONObject("resourceId");
                if (resource != null)
                    cleanSnippet.put("resourceId", pick(resource, "videoId", "channelId"));
                JSONObject thumbnails = snippet.optJSONObject("thumbnails");
                JSONObject cleanThumbnails = new JSONObject();
                if (thumbnails != null)
                    for (String name : new String[]{"default", "medium", "high", "standard", "maxres"}) {
                        JSONObject thumbnail = thumbnails.optJSONObject(name);
                        if (thumbnail != null)
                            cleanThumbnails.put(name, pick(thumbnail, "url", "width", "height"));
                    }
                cleanSnippet.put("thumbnails", cleanThumbnails);
                clean.put("snippet", cleanSnippet);
            }
            JSONObject details = item.optJSONObject("contentDetails");
            if (details != null) {
                JSONObject cleanDetails = pick(details, "duration", "itemCount", "videoId");
                JSONObject playlists = details.optJSONObject("relatedPlaylists");
                if (playlists != null)
                    cleanDetails.put("relatedPlaylists", pick(playlists, "uploads", "likes"));
                clean.put("contentDetails", cleanDetails);
            }
            JSONObject statistics = item.optJSONObject("statistics");
            if (statistics != null)
                clean.put("statistics", pick(statistics, "viewCount"));
            JSONObject status = item.optJSONObject("status");
            if (status != null) {
                JSONObject cleanStatus = pick(status, "privacyStatus", "uploadStatus", "embeddable");
                Object madeForKids = status.opt("madeForKids");
                // Kept only when it is a real Boolean.
                if (madeForKids instanceof Boolean)
                    cleanStatus.put("madeForKids", madeForKids);
                clean.put("status", cleanStatus);
            }
            items.put(clean);
            JSONObject live = item.optJSONObject("liveStreamingDetails");
            if (live != null)
                clean.put("liveStreamingDetails",
                        pick(live, "actualStartTime", "actualEndTime", "scheduledStartTime"));
        }
        result.put("items", items);
        // An absent token yields "", which passes both checks. The result therefore always has
        // nextPageToken, empty when there is no further page. A token over 1024 characters, or
        // containing a control character or space, is dropped.
        String next = source.optString("nextPageToken", "");
        if (next.length() <= 1024 && !next.matches("(?s).*[\\x00-\\x20\\x7f].*"))
            result.put("nextPageToken", next);
        return result;
    }

    /**
     * For the single-channel subscription probe, the reply is checked strictly before the usual
     * sanitizing. Otherwise the reply is only sanitized.
     */
    static JSONObject sanitizeReadReply(String relativePath, JSONObject source) throws Exception {
        String prefix = "/subscriptions?part=snippet&mine=true&maxResults=1&forChannelId=";
        if (relativePath.startsWith(prefix)) {
            // Everything after the fixed prefix is the channel id. An id that fails
            // HubGooglePolicy.channelId rejects the whole reply.
            String channelId = relativePath.substring(prefix.length());
            JSONArray items = source.optJSONArray("items");
            // Zero items means not subscribed and one means subscribed. More than one item, an
            // error member, or a non-empty page token in either direction makes the answer
            // ambiguous, so the reply is refused.
            if (!HubGooglePolicy.channelId(channelId) || source.has("error") || items == null
                    || items.length() > 1 || (source.has("nextPageToken")
                    && !"".equals(source.opt("nextPageToken"))) || (source.has("prevPageToken")
                    && !"".equals(source.opt("prevPageToken"))))
                throw new IOException("Invalid channel subscription response");
            if (items.length() == 1) {
                JSONObject item = items.optJSONObject(0);
                JSONObject snippet = item == null ? null : item.optJSONObject("snippet");
                JSONObject resource = snippet == null ? null : snippet.optJSONObject("resourceId");
                Object rawId = item == null ? null : item.opt("id");
                // The single item must have a string id of 2–256 URL-safe characters and must
                // point at the requested channel. Any kind values present must match the
                // subscription and channel types.
                if (!(rawId instanceof String) || !rawId.toString()
                        .matches("[A-Za-z0-9_-]{2,256}") || resource == null
                        || !channelId.equals(resource.opt("channelId"))
                        || (resource.has("kind") && !"youtube#channel".equals(
                        resource.opt("kind"))) || (item.has("kind") && !"youtube#subscription".equals(
                        item.opt("kind"))))
                    throw new IOException("Invalid channel subscription response");
            }
        }
        return sanitize(source);
    }

    /**
     * Copies only String, Number and Boolean values, so nested objects, arrays and JSON null are
     * dropped. Strings over 2048 characters or containing a control character are dropped too, and
     * a missing name is simply absent.
     */
    private static JSONObject pick(JSONObject source, String... names) throws Exception {
        JSONObject result = new JSONObject();
        for (String name : names) {
            Object value = source.opt(name);
            if (value instanceof String && (((String) value).length() > 2048
                    || ((String) value).matches("(?s).*[\\x00-\\x1f\\x7f].*")))
                continue;
            if (value instanceof String || value instanceof Number || value instanceof Boolean)
                result.put(name, value);
        }
        return result;
    }

    /**
     * Carries the HTTP status of a non-2xx reply from read or write.
     */
    static final class Failure extends IOException {
        final int status;

        Failure(int status) {
            super("Google account metadata unavailable");
            this.status = status;
        }
    }
}
