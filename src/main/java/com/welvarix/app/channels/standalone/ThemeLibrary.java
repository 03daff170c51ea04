/*
 * Loads a TV theme catalog and the artwork for each theme, then reports both to a Listener on the
 * UI thread. Catalog loads run on a single worker thread. They try, in order, the in-memory Index,
 * a recent cached JSON file, a network fetch and an older cached file, and rebuild every response
 * into an Index before using it. Artwork requests go to two bounded pools: small thumbnails for
 * cards and large posters. Thumbnails are cached in memory and only the latest poster is kept on
 * disk. Every background step rechecks valid(), so closing the library or changing the session
 * stops results from reaching the listener.
 */
package com.welvarix.app.channels.standalone;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.Base64;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ThemeLibrary {
    /**
     * Catalog freshness window in milliseconds, used both for the file's age and for how long the
     * in-memory Index is reused.
     */
    private static final long FRESH = 300000;
    /**
     * Upper bound in bytes (4 MiB) for reading or writing any cache file and for the catalog
     * response.
     */
    private static final int LIMIT = 4194304;
    /**
     * Maximum JPEG size (1 MiB) accepted from download; the poster file may be this plus its
     * 64-byte header.
     */
    private static final int IMAGE_LIMIT = 1048576;

    /**
     * Callbacks are always invoked on the UI thread; an empty data string means the artwork is
     * unavailable or was superseded.
     */
    interface Listener {
        void onCatalog(JSONArray rows, String state);
        void onArtwork(String requestKey, String data);
    }

    private final Activity activity;
    private final ChannelsSession.Snapshot session;
    private final Listener listener;
    private final ExecutorService catalogWorker = Executors.newSingleThreadExecutor();
    /**
     * Up to three card workers with 18 queued jobs; when the queue is full, art() drops the oldest
     * job.
     */
    private final ThreadPoolExecutor cards = workers(3, 18);
    /**
     * One poster worker with a single queue slot, so a new poster request displaces any poster
     * still waiting.
     */
    private final ThreadPoolExecutor posters = workers(1, 1);
    /**
     * The size unit is two per character, so the 512 * 1024 budget is roughly that many bytes of
     * UTF-16 data-URL text.
     */
    private final LruCache<String, String> thumbnails = new LruCache<String, String>(512 * 1024) {
        @Override protected int sizeOf(String key, String value) { return value.length() * 2; }
    };
    private final AtomicFile metadata;
    private final AtomicFile wallpaper;
    private static final Object FILE_LOCK = new Object();
    private volatile boolean closed;
    /**
     * loading, current and freshUntil are only touched on the UI thread or inside deliver's UI
     * runnable; load() must be called from the UI thread.
     */
    private boolean loading;
    private Index current;
    private long freshUntil;
    /**
     * Incremented for every poster request; a poster job whose number no longer matches was
     * superseded and neither saves nor delivers its image.
     */
    private volatile int posterRequest;

    ThemeLibrary(Activity activity, ChannelsSession.Snapshot session, Listener listener) {
        this.activity = activity;
        this.session = session;
        this.listener = listener;
        metadata = new AtomicFile(new File(activity.getCacheDir(), "themes-tv-v2.json"));
        wallpaper = new AtomicFile(new File(activity.getCacheDir(), "theme-last-v1.bin"));
    }

    /**
     * Returns immediately with the in-memory rows if they are still fresh and refresh is false;
     * otherwise it starts at most one background load at a time.
     */
    void load(boolean refresh) {
        if (!valid()) return;
        if (loading) return;
        if (!refresh && current != null && SystemClock.elapsedRealtime() < freshUntil) {
            listener.onCatalog(current.rows, "ready");
            return;
        }
        loading = true;
        // Captured on the UI thread so the worker never reads current directly; a null value means
        // the disk cache should be tried.
        Index retained = current;
        catalogWorker.execute(() -> {
            Index local = retained;
            if (local == null && valid()) {
                try {
                    JSONObject cached = new JSONObject(new String(read(metadata, LIMIT), StandardCharsets.UTF_8));
                    local = new Index(cached);
                } catch (Exception ignored) {
                }
            }
            if (!valid()) return;
            // The cache file's age comes from wall-clock modification time; a missing file gives a
            // lastModified of zero and so a huge age, which forces a network fetch.
            long age = System.currentTimeMillis() - metadata.getBaseFile().lastModified();
            // The disk copy is used without fetching only when nothing was in memory, the copy
            // carries the faustoColors marker, and it is younger than FRESH. For example, at an
            // age of 120000 ms it is delivered as fresh for another 180000 ms.
            if (!refresh && retained == null && local != null && local.hasColors && age >= 0 && age < FRESH) {
                deliver(local, "ready", FRESH - age);
                return;
            }
            try {
                JSONObject response = ChannelsSession.get(activity, session, SessionApi.themesRoute(true), LIMIT);
                Index index = new Index(response);
                if (!valid()) return;
                // Only the rebuilt Index JSON is cached, never the raw response, so later reads
                // parse a copy that has already been filtered.
                write(metadata, index.clean.toString().getBytes(StandardCharsets.UTF_8));
                deliver(index, "ready", FRESH);
            } catch (IOException | JSONException | RuntimeException error) {
                // On failure the last in-memory Index is reused if there was one; otherwise the
                // older-named cache file is tried as a last fallback.
                if (local == null && valid()) {
                    try {
                        AtomicFile previous = new AtomicFile(new File(activity.getCacheDir(), "themes-tv-v1.json"));
                        local = new Index(new JSONObject(new String(read(previous, LIMIT), StandardCharsets.UTF_8)));
                    } catch (Exception ignored) {
                    }
                }
                // Zero freshness means the next non-refresh load() tries the network again; an
                // "error" state delivers an empty array.
                deliver(local, local == null ? "error" : "offline", 0);
            }
        });
    }

    /**
     * Clears loading before the validity check so a closed or stale library never stays stuck in a
     * loading state.
     */
    private void deliver(Index index, String state, long fresh) {
        activity.runOnUiThread(() -> {
            loading = false;
            if (!valid()) return;
            current = index;
            freshUntil = SystemClock.elapsedRealtime() + fresh;
            listener.onCatalog(index == null ? new JSONArray() : index.rows, state);
        });
    }

    /**
     * Resolves the theme against the current Index and answers with an empty string when it is
     * unknown. Cached thumbnails are answered synchronously; everything else is queued.
     */
    void art(String themeId, boolean poster, String requestKey) {
        if (!valid()) return;
        CentralThemeCatalog.Theme theme = current == null ? null : current.entries.get(themeId);
        if (theme == null) {
            listener.onArtwork(requestKey, "");
            return;
        }
        // Never null: Index only keeps themes that have a thumbnail or a poster. A poster request
        // falls back to the thumbnail, and a card request falls back to the poster.
        CentralThemeCatalog.Asset asset = poster && theme.poster != null
                ? theme.poster : theme.thumbnail == null ? theme.poster : theme.thumbnail;
        if (!poster) {
            String cached = thumbnails.get(asset.sha);
            if (cached != null) { listener.onArtwork(requestKey, cached); return; }
        }
        ThreadPoolExecutor executor = poster ? posters : cards;
        // Makes room by removing the oldest queued job and telling its requester it got nothing,
        // so every request key gets exactly one answer.
        if (executor.getQueue().remainingCapacity() == 0) {
            Runnable dropped = executor.getQueue().poll();
            if (dropped instanceof Artwork) listener.onArtwork(((Artwork) dropped).key, "");
        }
        executor.execute(new Artwork(theme, asset, poster, requestKey, poster ? ++posterRequest : 0));
    }

    JSONArray videos(String themeId) {
        return valid() && current != null ? current.clips.get(themeId) : null;
    }

    JSONObject audio(String themeId) {
        return valid() && current != null ? current.tracks.get(themeId) : null;
    }

    /**
     * shutdownNow interrupts the running jobs; the volatile closed flag makes any callback that is
     * already posted return without reaching the listener.
     */
    void close() {
        closed = true;
        catalogWorker.shutdownNow();
        posters.shutdownNow();
        cards.shutdownNow();
        thumbnails.evictAll();
        current = null;
    }

    /**
     * False after close() or once ChannelsSession no longer considers this session snapshot
     * current.
     */
    private boolean valid() {
        return !closed && ChannelsSession.isCurrent(activity, session);
    }

    private static ThreadPoolExecutor workers(int count, int capacity) {
        ThreadPoolExecutor result = new ThreadPoolExecutor(count, count, 15, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(capacity));
        // Lets even the core threads exit after 15 idle seconds, so idle pools hold no threads.
        result.allowCoreThreadTimeOut(true);
        return result;
    }

    private final class Artwork implements Runnable {
        final CentralThemeCatalog.Theme theme;
        final CentralThemeCatalog.Asset asset;
        final boolean poster;
        final String key;
        final int number;

        Artwork(CentralThemeCatalog.Theme theme, CentralThemeCatalog.Asset asset,
                boolean poster, String key, int number) {
            this.theme = theme;
            this.asset = asset;
            this.poster = poster;
            this.key = key;
            this.number = number;
        }

        @Override public void run() {
            if (!valid()) return;
            String data = "";
            try {
                // Only posters use the disk copy, and only when its stored sha matches this asset;
                // thumbnails always re-read and resize.
                byte[] cached = poster ? readPoster(asset.sha) : null;
                byte[] bytes = cached == null
                        ? download(asset, poster ? 1280 : 320)
                        : cached;
                // A poster is persisted only if no newer poster was requested meanwhile, so the
                // single file always holds the most recent poster.
                if (poster && cached == null && number == posterRequest && valid()) {
                    savePoster(asset.sha, bytes);
                }
                data = "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP);
            } catch (IOException | RuntimeException ignored) {
            }
            String encoded = data;
            activity.runOnUiThread(() -> {
                if (!valid()) return;
                // The identity check drops results for a theme whose Index was replaced after the
                // job was queued, even when the id still exists.
                if (current == null || current.entries.get(theme.id) != theme
                        || (poster && number != posterRequest)) {
                    listener.onArtwork(key, "");
                    return;
                }
                // Failed thumbnails are not cached, so a later request retries them.
                if (!poster && !encoded.isEmpty()) thumbnails.put(asset.sha, encoded);
                listener.onArtwork(key, encoded);
            });
        }
    }

    // The poster cache file holds the 64-character sha followed by the JPEG bytes.
    private byte[] readPoster(String sha) {
        try {
            byte[] value = read(wallpaper, IMAGE_LIMIT + 64);
            if (value.length > 64 && sha.equals(new String(value, 0, 64, StandardCharsets.US_ASCII))) {
                return Arrays.copyOfRange(value, 64, value.length);
            }
        } catch (IOException ignored) {
        }
        return null;
    }

    /**
     * The sha must have at least 64 ASCII characters; the first 64 form the header that readPoster
     * compares.
     */
    private void savePoster(String sha, byte[] value) {
        byte[] cached = new byte[value.length + 64];
        System.arraycopy(sha.getBytes(StandardCharsets.US_ASCII), 0, cached, 0, 64);
        System.arraycopy(value, 0, cached, 64, value.length);
        write(wallpaper, cached);
    }

    /**
     * Decodes the asset, shrinks it so its longest side is at most edge and re-encodes it as JPEG.
     * For example, a 1920x1080 source with edge 320 gives a ratio of 0.1667 and a size of 320x180.
     */
    private static byte[] download(CentralThemeCatalog.Asset asset, int edge) throws IOException {
        Bitmap source = CentralThemeCatalog.readImage(asset, edge);
        if (source == null) throw new IOException("Imagem indisponível");
        Bitmap scaled = source;
        try {
            int width = source.getWidth();
            int height = source.getHeight();
            if (java.lang.Math.max(width, height) > edge) {
                float ratio = edge / (float) java.lang.Math.max(width, height);
                scaled = Bitmap.createScaledBitmap(source,
                        java.lang.Math.max(1, java.lang.Math.round(width * ratio)),
                        java.lang.Math.max(1, java.lang.Math.round(height * ratio)), true);
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Thumbnails (edge 320) use quality 80 and posters use 88. An encode that fails or
            // produces more than IMAGE_LIMIT bytes counts as unavailable.
            if (!scaled.compress(Bitmap.CompressFormat.JPEG, edge == 320 ? 80 : 88, output)
                    || output.size() > IMAGE_LIMIT) throw new IOException("Imagem inválida");
            return output.toByteArray();
        } finally {
            // Both bitmaps are recycled even on failure; source is recycled only once when no
            // scaling happened.
            if (scaled != source) scaled.recycle();
            source.recycle();
        }
    }

    /**
     * Silently skips the write when the library is invalid or the data exceeds LIMIT; AtomicFile
     * keeps the previous contents if writing fails.
     */
    private void write(AtomicFile file, byte[] value) {
        synchronized (FILE_LOCK) {
            if (!valid() || value.length > LIMIT) return;
            FileOutputStream output = null;
            try {
                output = file.startWrite();
                output.write(value);
                file.finishWrite(output);
            } catch (IOException ignored) {
                if (output != null) file.failWrite(output);
            }
        }
    }

    /**
     * The shared static lock serialises all cache reads and writes across instances. An empty file
     * or one over the limit is an IOException, which callers treat as a cache miss.
     */
    private static byte[] read(AtomicFile file, int limit) throws IOException {
        synchronized (FILE_LOCK) {
            try (FileInputStream input = file.openRead()) {
                long size = input.getChannel().size();
                if (size <= 0 || size > limit) throw new IOException("Cache inválido");
                byte[] buffer = new byte[(int) size];
                new DataInputStream(input).readFully(buffer);
                return buffer;
            }
        }
    }

    /**
     * Validated view of one catalog response: rows for display, per-id maps for artwork, audio and
     * video lookups, and clean, a normalised JSON copy for the disk cache.
     */
    private static final class Index {
        final JSONObject clean;
        final boolean hasColors;
        final JSONArray rows = new JSONArray();
        final Map<String, CentralThemeCatalog.Theme> entries = new HashMap<>();
        final Map<String, JSONObject> tracks = new HashMap<>();
        final Map<String, JSONArray> clips = new HashMap<>();

        Index(JSONObject raw) throws JSONException {
            // The rebuilt clean copy always sets this to 1, so an Index reloaded from the cache it
            // wrote has hasColors true.
            hasColors = raw.optInt("faustoColors") == 1;
            CentralThemeCatalog.Listing parsed = CentralThemeCatalog.parse(raw, "tv");
            JSONArray rawThemes = raw.getJSONArray("themes");
            Map<String, JSONObject> published = new HashMap<>();
            for (int i = 0; i < rawThemes.length(); i++) {
                JSONObject item = rawThemes.optJSONObject(i);
                if (item != null && Boolean.TRUE.equals(item.opt("visible"))) {
                    String id = item.optString("id", "");
                    // A second visible entry with the same id maps that id to null, so ambiguous
                    // ids are left out.
                    published.put(id, published.containsKey(id) ? null : item);
                }
            }
            JSONArray art = new JSONArray();
            for (CentralThemeCatalog.Theme theme : parsed.themes) {
                JSONObject source = published.get(theme.id);
                // A theme is kept only if parse returned it, it has exactly one visible raw entry,
                // and it has at least one image.
                if (source == null || theme.thumbnail == null && theme.poster == null) continue;
                JSONObject audio = audio(theme.id, source.optJSONObject("audio"));
                JSONArray variants = videos(source.optJSONArray("variants"));
                JSONObject palette = new JSONObject()
                        .put("primary", theme.primary).put("secondary", theme.secondary)
                        .put("focus", theme.focus).put("border", theme.border);
                entries.put(theme.id, theme);
                if (audio != null) tracks.put(theme.id, audio);
                if (variants.length() > 0) clips.put(theme.id, variants);
                rows.put(new JSONObject().put("id", theme.id).put("name", theme.label)
                        .put("group", theme.group).put("audio", audio != null).put("palette", palette));
                // order records the position among kept themes, counting from zero.
                art.put(new JSONObject().put("visible", true).put("id", theme.id)
                        .put("name", theme.label).put("group", theme.group).put("order", art.length())
                        .put("thumbnail", asset(theme.thumbnail)).put("poster", asset(theme.poster))
                        .put("audio", audio).put("variants", variants).put("palette", palette));
            }
            // revision is required; a response without it throws JSONException, and the load
            // treats that as a failure.
            clean = new JSONObject().put("schemaVersion", 1).put("revision", raw.getLong("revision"))
                    .put("revoked", new JSONArray()).put("themes", art).put("faustoColors", 1);
        }

        /**
         * Stores the url minus its first 28 characters as path.
         */
        private static JSONObject asset(CentralThemeCatalog.Asset value) throws JSONException {
            return value == null ? null : new JSONObject().put("path", value.url.substring(28))
                    .put("bytes", value.bytes).put("sha256", value.sha);
        }

        /**
         * Returns null unless the track is version 1, loops and has a volume in (0, 1]. A missing
         * volume gives NaN, which fails that range check.
         */
        private static JSONObject audio(String themeId, JSONObject value) throws JSONException {
            if (value == null || value.optInt("version") != 1 || !Boolean.TRUE.equals(value.opt("loop"))) {
                return null;
            }
            JSONObject asset = value.optJSONObject("asset");
            double volume = value.optDouble("volume");
            if (asset == null || !(volume > 0 && volume <= 1)) return null;
            String sha = asset.optString("sha256", "");
            String path = "/downloads/themes/audio-v1/" + themeId + "/" + sha + "/ambient.ogg";
            long bytes = asset.optLong("bytes");
            long duration = asset.optLong("durationMs");
            int channels = asset.optInt("channels");
            // The declared path must equal the one rebuilt from the theme id and the sha. The
            // asset must be a 48 kHz Ogg Vorbis file with one or two channels, between 58 bytes
            // and 8 MiB, and lasting at most 180000 ms.
            if (!sha.matches("[a-f0-9]{64}") || !path.equals(asset.optString("path"))
                    || !"audio/ogg".equals(asset.optString("mime"))
                    || !"vorbis".equals(asset.optString("codec"))
                    || bytes < 58 || bytes > 8_388_608 || channels < 1 || channels > 2
                    || asset.optInt("sampleRate") != 48000
                    || duration < 1 || duration > 180_000) return null;
            JSONObject clean = new JSONObject().put("path", path).put("sha256", sha)
                    .put("bytes", bytes).put("mime", "audio/ogg")
                    .put("codec", "vorbis").put("sampleRate", 48000)
                    .put("channels", channels).put("durationMs", duration);
            return new JSONObject().put("version", 1).put("loop", true)
                    .put("volume", volume).put("asset", clean);
        }

        /**
         * Chooses at most one h264 clip per tier, 720 before 1080. It prefers tv and falls back to
         * mobile only when no tv clip passes. Width must equal tier * 16 / 9, so 1280 for 720 and
         * 1920 for 1080.
         */
        private static JSONArray videos(JSONArray raw) throws JSONException {
            JSONArray result = new JSONArray();
            if (raw == null) return result;
            for (String platform : new String[] { "tv", "mobile" }) {
                for (int tier : new int[] { 720, 1080 }) {
                    // Only the first 24 raw entries are considered, and the first entry that
                    // passes wins its tier.
                    for (int i = 0; i < java.lang.Math.min(raw.length(), 24); i++) {
                        JSONObject item = raw.optJSONObject(i);
                        if (item == null || !platform.equals(item.optString("platform"))
                                || !"h264".equals(item.optString("codec"))
                                || tier != item.optInt("tier")
                                || item.optInt("height") != tier
                                || item.optInt("width") != tier * 16 / 9
                                || !(item.optDouble("fps") > 0 && item.optDouble("fps") <= 30)) continue;
                        String sha = item.optString("sha256");
                        String path = item.optString("path");
                        long bytes = item.optLong("bytes");
                        String prefix = "/downloads/themes/catalog-v1/" + sha + "/";
                        // Clips over 48 MiB are rejected. The path must sit under the sha's own
                        // directory and end in a short mp4 file name.
                        if (bytes <= 0 || bytes > ThemeVideo.LIMIT
                                || !sha.matches("[a-f0-9]{64}")
                                || !path.startsWith(prefix)
                                || !path.substring(prefix.length()).matches("[a-zA-Z0-9_-]{1,180}[.]mp4")) continue;
                        result.put(new JSONObject().put("platform", platform).put("tier", tier)
                                .put("width", tier * 16 / 9).put("height", tier)
                                .put("fps", item.optDouble("fps")).put("codec", "h264")
                                .put("path", path).put("sha256", sha).put("bytes", bytes));
                        break;
                    }
                }
                // Stops after the first platform that produced any clip.
                if (result.length() != 0) break;
            }
            return result;
        }
    }
}
