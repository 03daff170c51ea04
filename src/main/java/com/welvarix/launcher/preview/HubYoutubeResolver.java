/*
 * Fetches YouTube player metadata for a validated video ID and reduces it either to a playback
 * Result or to a trimmed live-status JSON object. Both paths first obtain an anonymous visitor
 * token from the sw.js_data endpoint and cache it for fifteen minutes. They then post a player
 * request that carries the token in both the body and the X-Goog-Visitor-Id header. Network reads
 * go through a MetadataTransport, which the default constructor backs with a client limited to
 * those two URLs and to 6 MiB bodies. Cancellation is one-way: once cancel() runs, every later
 * check() throws.
 */
package com.welvarix.launcher.preview;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/** Resolves Google metadata into an approved YouTube media manifest. */
final class HubYoutubeResolver {
    /**
     * Fifteen minutes in milliseconds (15 × 60 × 1000 = 900000), measured on elapsedRealtime so
     * wall-clock changes do not move the expiry.
     */
    private static final long VISITOR_TTL_MS = 15L * 60L * 1000L;
    /**
     * 6 × 1024 × 1024 = 6291456 bytes per response body, enforced from Content-Length and again
     * while streaming.
     */
    private static final int MAX_RESPONSE_BYTES = 6 * 1024 * 1024;
    /**
     * Shared by every resolver built with the no-argument constructor, so concurrent resolutions
     * reuse one visitor token.
     */
    private static final VisitorCache SHARED_VISITOR = new VisitorCache();
    private static final MediaType JSON = MediaType.parse("application/json; charset=UTF-8");

    private final MetadataTransport transport;
    private final VisitorCache visitorCache;
    /**
     * Volatile so a cancel() from another thread is seen at the resolving thread's next check().
     */
    private volatile boolean canceled;

    HubYoutubeResolver() { this(new NetworkTransport(), SHARED_VISITOR); }
    /**
     * An injected transport gets a private cache, so it never reads or fills the shared token.
     */
    HubYoutubeResolver(MetadataTransport transport) { this(transport, new VisitorCache()); }

    private HubYoutubeResolver(
            @NonNull MetadataTransport transport, @NonNull VisitorCache visitorCache) {
        this.transport = transport;
        this.visitorCache = visitorCache;
    }

    /**
     * The flag is set first so a read that returns in between still fails at the following
     * check().
     */
    void cancel() {
        canceled = true;
        transport.cancel();
    }

    /**
     * Called between network steps and before anything is returned or cached, so cancellation or
     * thread interruption stops work at the next boundary, not only inside I/O.
     */
    private void check() throws InterruptedIOException {
        if (canceled || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("YouTube playback canceled");
        }
    }

    @NonNull Result resolve(@NonNull String videoId) throws IOException {
        if (!HubWebPolicy.videoId(videoId)) throw new IOException("Invalid YouTube video ID");
        check();
        String visitor = visitor();
        check();
        String body;
        // JSONObject.put can throw, so a failure building the body surfaces as an IOException
        // rather than a JSONException.
        try {
            body = requestBody(videoId, visitor).toString();
        } catch (Exception exception) {
            throw new IOException("Invalid YouTube request");
        }
        Request request = new Request.Builder()
                .url("https://www.youtube.com/youtubei/v1/player?prettyPrint=false&alt=json")
                .post(RequestBody.create(JSON, body))
                .header("Accept", "*/*")
                .header("Accept-Language", "pt")
                .header("User-Agent", HubYoutubeTransport.USER_AGENT)
                .header("Origin", "https://www.youtube.com")
                .header("X-Goog-Visitor-Id", visitor)
                .header("X-YouTube-Client-Name", "101")
                .header("X-YouTube-Client-Version", "1.02")
                .build();
        String responseBody = transport.read(request);
        check();
        try {
            JSONObject response = new JSONObject(responseBody);
            // An empty URL from HubYoutubePolicy means native playback is refused; that
            // IOException passes through the catch below unchanged.
            String url = HubYoutubePolicy.manifestFor(videoId, response);
            if (url.isEmpty()) throw new IOException("This video is unavailable for native playback");
            // getJSONObject throws when videoDetails is missing, which the generic catch reports
            // as an invalid response.
            JSONObject details = response.getJSONObject("videoDetails");
            // U+0000–U+001F and U+007F become spaces, then the title is cut to 400 UTF-16 units; a
            // 450-unit title keeps its first 400.
            String safeTitle = details.optString("title", "")
                    .replaceAll("[\\x00-\\x1f\\x7f]", " ");
            if (safeTitle.length() > 400) safeTitle = safeTitle.substring(0, 400);
            String channelId = details.optString("channelId", "");
            // Only "UC" plus exactly 22 URL-safe characters is kept; anything else becomes empty
            // instead of failing the resolve.
            if (!channelId.matches("UC[A-Za-z0-9_-]{22}")) channelId = "";
            String channelTitle = details.optString("author", "")
                    .replaceAll("[\\x00-\\x1f\\x7f]", " ");
            if (channelTitle.length() > 200) channelTitle = channelTitle.substring(0, 200);
            check();
            // Boolean.TRUE.equals is true only for a JSON boolean true; a missing key or the
            // string "true" gives false.
            return new Result(
                    videoId, url, safeTitle, Boolean.TRUE.equals(details.opt("isLive")),
                    channelId, channelTitle);
        } catch (IOException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new IOException("Invalid YouTube player response");
        }
    }

    /**
     * Returns a whitelisted copy of the player reply. Only these survive: the liveFields flags, a
     * nativePlaybackAllowed verdict from the same policy test resolve() uses, selected
     * videoDetails keys, validated thumbnails, playabilityStatus.status and a few microformat
     * fields.
     */
    @NonNull JSONObject currentLiveReply(@NonNull String videoId) throws IOException {
        try {
            JSONObject response = playerReply(videoId);
            JSONObject copiedLive = liveFields(response);
            copiedLive.put("nativePlaybackAllowed",
                    !HubYoutubePolicy.manifestFor(videoId, response).isEmpty());
            JSONObject details = response.optJSONObject("videoDetails");
            // A missing videoDetails gives an empty object rather than an error, since liveFields
            // accepts null.
            JSONObject videoDetails = liveFields(details,
                    "videoId", "channelId", "title", "author", "isPrivate", "isCrawlable",
                    "isLive", "isLiveContent");
            JSONObject thumbnail = liveThumbnailFields(videoId, details);
            // The thumbnail key is written only when at least one entry passed validation.
            if (thumbnail.getJSONArray("thumbnails").length() > 0) {
                videoDetails.put("thumbnail", thumbnail);
            }
            copiedLive.put(
                    "videoDetails", videoDetails);
            copiedLive.put("playabilityStatus", copyFields(
                    response.optJSONObject("playabilityStatus"),
                    new String[] {"status"}));
            JSONObject microformat = response.optJSONObject("microformat");
            JSONObject playerMicroformat = microformat == null
                    ? null : microformat.optJSONObject("playerMicroformatRenderer");
            if (playerMicroformat != null) {
                JSONObject copiedMicro = liveFields(playerMicroformat, "isUnlisted");
                // has() is tested rather than the object, so a non-object value still emits
                // liveBroadcastDetails, as an empty object.
                if (playerMicroformat.has("liveBroadcastDetails")) {
                    copiedMicro.put("liveBroadcastDetails", liveFields(
                            playerMicroformat.optJSONObject("liveBroadcastDetails"),
                            "isLiveNow", "startTimestamp"));
                }
                copiedLive.put("microformat", new JSONObject().put(
                        "playerMicroformatRenderer", copiedMicro));
            }
            check();
            return copiedLive;
        } catch (IOException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new IOException("Invalid YouTube live metadata");
        }
    }

    /**
     * Thumbnails are copied only when the requested ID is valid and equals videoDetails.videoId,
     * so entries from a reply about another video are never passed on. Each kept entry needs a URL
     * accepted by HubMediaItem.image and a width and height in 1..8192; a missing dimension reads
     * as 0 and drops the entry.
     */
    static @NonNull JSONObject liveThumbnailFields(
            @NonNull String requestedId, @Nullable JSONObject videoDetails) throws Exception {
        JSONArray output = new JSONArray();
        JSONObject thumbnail = videoDetails == null ? null : videoDetails.optJSONObject("thumbnail");
        JSONArray values = thumbnail == null ? null : thumbnail.optJSONArray("thumbnails");
        if (HubWebPolicy.videoId(requestedId) && videoDetails != null
                && requestedId.equals(videoDetails.optString("videoId"))) {
            // At most the first 16 indices are scanned; a null array ends the loop at once.
            for (int index = 0; values != null && index < Math.min(values.length(), 16); index++) {
                JSONObject item = values.optJSONObject(index);
                if (item == null) continue;
                String url = HubMediaItem.image(item.optString("url", ""), requestedId);
                int width = item.optInt("width");
                int height = item.optInt("height");
                if (!url.isEmpty() && width > 0 && width <= 8192
                        && height > 0 && height <= 8192) {
                    output.put(new JSONObject().put("url", url).put("width", width)
                            .put("height", height));
                }
            }
        }
        return new JSONObject().put("thumbnails", output);
    }

    /**
     * Copies listed keys that exist in source with their values unchanged; a null source gives an
     * empty object.
     */
    private static @NonNull JSONObject copyFields(
            @Nullable JSONObject source, String[] fields) throws Exception {
        JSONObject output = new JSONObject();
        if (source == null) return output;
        for (String field : fields) {
            if (source.has(field)) output.put(field, source.opt(field));
        }
        return output;
    }

    /**
     * Always copies the fixed live, post-live, kids and end-state flags, then the caller's fields;
     * a caller field with a fixed name overwrites it with the same value.
     */
    private static @NonNull JSONObject liveFields(
            @Nullable JSONObject source, String... fields) throws Exception {
        JSONObject output = copyFields(source, new String[] {
                "isUpcoming", "upcoming", "isPostLiveDvr", "isPostLiveDVR",
                "isPostLive", "postLiveDvr", "madeForKids", "isMadeForKids", "isKids",
                "isEnded", "ended", "actualEndTime", "endTimestamp",
                "liveBroadcastContent"
        });
        JSONObject requested = copyFields(source, fields);
        for (String field : fields) {
            if (requested.has(field)) output.put(field, requested.opt(field));
        }
        return output;
    }

    /**
     * Same request sequence as resolve(), but returns the whole parsed reply without policy
     * checks, leaving filtering to currentLiveReply.
     */
    private @NonNull JSONObject playerReply(@NonNull String videoId) throws IOException {
        if (!HubWebPolicy.videoId(videoId)) throw new IOException("Invalid YouTube video ID");
        check();
        String visitor = visitor();
        check();
        String body;
        try {
            body = requestBody(videoId, visitor).toString();
        } catch (Exception exception) {
            throw new IOException("Invalid YouTube request");
        }
        Request request = new Request.Builder()
                .url("https://www.youtube.com/youtubei/v1/player?prettyPrint=false&alt=json")
                .post(RequestBody.create(JSON, body))
                .header("Accept", "*/*")
                .header("Accept-Language", "pt")
                .header("User-Agent", HubYoutubeTransport.USER_AGENT)
                .header("Origin", "https://www.youtube.com")
                .header("X-Goog-Visitor-Id", visitor)
                .header("X-YouTube-Client-Name", "101")
                .header("X-YouTube-Client-Version", "1.02")
                .build();
        String responseBody = transport.read(request);
        check();
        try {
            return new JSONObject(responseBody);
        } catch (Exception error) {
            throw new IOException("Invalid YouTube player response");
        }
    }

    /**
     * The lock is released during the network read, so two threads that both find the cache stale
     * may both fetch; whichever stores last wins.
     */
    private @NonNull String visitor() throws IOException {
        long now = SystemClock.elapsedRealtime();
        synchronized (visitorCache) {
            if (!visitorCache.value.isEmpty() && now < visitorCache.expires) return visitorCache.value;
        }
        check();
        Request request = new Request.Builder()
                .url("https://www.youtube.com/sw.js_data")
                .header("User-Agent", "Mozilla/5.0")
                .header("Referer", "https://www.youtube.com/sw.js")
                .header("Accept", "*/*")
                .header("Accept-Language", "pt")
                .build();
        String body = transport.read(request);
        check();
        String fresh = visitorFrom(body);
        synchronized (visitorCache) {
            // Checking inside the lock means a canceled call never stores its token, leaving the
            // cache unchanged.
            check();
            visitorCache.value = fresh;
            visitorCache.expires = SystemClock.elapsedRealtime() + VISITOR_TTL_MS;
            return fresh;
        }
    }

    /**
     * Takes element [0][2][0][0][13] after the prefix and accepts it only if it is 1 to 1024
     * characters of letters, digits and _%=.-; a missing index or wrong type becomes the generic
     * session error.
     */
    static @NonNull String visitorFrom(@NonNull String body) throws IOException {
        // The payload carries a 5-character ")]}'\n" prefix ahead of the JSON array.
        if (body == null || !body.startsWith(")]}'\n")) throw new IOException("Invalid anonymous YouTube session");
        try {
            String visitor = new JSONArray(body.substring(5)).getJSONArray(0).getJSONArray(2)
                    .getJSONArray(0).getJSONArray(0).getString(13);
            if (!visitor.matches("[A-Za-z0-9_%=.-]{1,1024}")) {
                throw new IOException("Invalid anonymous YouTube visitor");
            }
            return visitor;
        } catch (IOException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new IOException("Invalid anonymous YouTube session");
        }
    }

    /**
     * The video ID plus a context whose client block carries the visitor token and fixed client
     * values; clientVersion matches the X-YouTube-Client-Version header sent alongside it.
     */
    static @NonNull JSONObject requestBody(
            @NonNull String videoId, @NonNull String visitor) throws Exception {
        JSONObject client = new JSONObject()
                .put("hl", "pt")
                .put("gl", "BR")
                .put("visitorData", visitor)
                .put("clientName", "VISIONOS")
                .put("clientVersion", "1.02")
                .put("platform", "MOBILE")
                .put("deviceMake", "Apple")
                .put("deviceModel", "RealityDevice17,1")
                .put("osName", "visionOS")
                .put("osVersion", "26.5.23O471")
                .put("userAgent", HubYoutubeTransport.USER_AGENT);
        return new JSONObject()
                .put("videoId", videoId)
                .put("context", new JSONObject()
                        .put("client", client)
                        .put("request", new JSONObject().put("useSsl", true)));
    }

    /**
     * Read and written only while synchronized on the instance; value starts empty, so the first
     * visitor() call always fetches.
     */
    private static final class VisitorCache {
        @NonNull String value = "";
        long expires;
    }

    /**
     * title is at most 400 and channelTitle at most 200 characters; channelId and channelTitle may
     * be empty.
     */
    static final class Result {
        final String videoId;
        final String url;
        final String title;
        final boolean live;
        final String channelId;
        final String channelTitle;

        Result(String videoId, @NonNull String url, String title,
               boolean live, String channelId, String channelTitle) {
            this.videoId = videoId;
            this.url = url;
            this.title = title;
            this.live = live;
            this.channelId = channelId;
            this.channelTitle = channelTitle;
        }
    }

    /**
     * read returns the whole body as text or throws; cancel should abort a read in progress.
     */
    interface MetadataTransport {
        @NonNull String read(@NonNull Request request) throws IOException;
        void cancel();
    }

    /**
     * The canceled flag is never reset, so an instance refuses every read once canceled.
     */
    private static final class NetworkTransport implements MetadataTransport {
        /**
         * Inherits the destination and redirect filtering of the shared client, with 2.5 s
         * connect, 3.5 s read and 6 s whole-call timeouts.
         */
        private static final OkHttpClient CLIENT = HubYoutubeTransport.CLIENT.newBuilder()
                .connectTimeout(2500, TimeUnit.MILLISECONDS)
                .readTimeout(3500, TimeUnit.MILLISECONDS)
                .callTimeout(6000, TimeUnit.MILLISECONDS)
                .build();
        private Call current;
        private boolean canceled;

        @Override
        public @NonNull String read(@NonNull Request request) throws IOException {
            String url = request.url().toString();
            // Only these two exact URLs, query included, are accepted; anything else fails before
            // a call exists.
            if (!"https://www.youtube.com/sw.js_data".equals(url)
                    && !"https://www.youtube.com/youtubei/v1/player?prettyPrint=false&alt=json".equals(url)) {
                throw new IOException("Google metadata destination rejected");
            }
            Call call = CLIENT.newCall(request);
            // Publishing the call under the lock means cancel() either sees and cancels it, or ran
            // earlier and this check throws.
            synchronized (this) {
                if (canceled || Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException("YouTube playback canceled");
                }
                current = call;
            }
            try (Response response = call.execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    throw new IOException("Google metadata unavailable");
                }
                ResponseBody body = response.body();
                // contentLength() is -1 when unknown, which passes here, so the loop enforces the
                // cap as bytes arrive.
                if (body.contentLength() > MAX_RESPONSE_BYTES) {
                    throw new IOException("Google response exceeded limit");
                }
                try (InputStream input = body.byteStream();
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        synchronized (this) {
                            if (canceled || Thread.currentThread().isInterrupted()) {
                                throw new InterruptedIOException("YouTube playback canceled");
                            }
                        }
                        // Checked before writing, so the buffer never exceeds the cap: 6291000
                        // bytes held plus an 8192-byte chunk would reach 6299192 and throw.
                        if (output.size() + count > MAX_RESPONSE_BYTES) {
                            throw new IOException("Google response exceeded limit");
                        }
                        output.write(buffer, 0, count);
                    }
                    // Decoded as UTF-8 whatever charset the response declares.
                    return new String(output.toByteArray(), StandardCharsets.UTF_8);
                }
            } finally {
                // Clears the slot only if it still holds this call.
                synchronized (this) { if (current == call) current = null; }
            }
        }

        @Override
        public void cancel() {
            Call call;
            synchronized (this) {
                canceled = true;
                call = current;
            }
            // Cancelled outside the lock so Call.cancel never blocks a reader publishing or
            // clearing its call.
            if (call != null) call.cancel();
        }
    }

}
