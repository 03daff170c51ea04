/*
 * Plays a muted, looping background video inside a FrameLayout, trying a list of JSON variants in
 * order until one shows frames. play keeps at most one Attempt in current. Each Attempt downloads
 * its variant on the single worker thread. Back on the main thread it puts a TextureView behind
 * the host's other children and builds a MediaPlayer once the surface exists, reporting "loading",
 * "playing" or "error" through Listener. Any failure, including a watchdog that sees no frames,
 * releases the attempt and starts the next index, and every callback first checks that current is
 * still its own Attempt.
 */
package com.welvarix.app.channels.standalone;

import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

final class ThemeVideo {
    /**
     * 48 MiB, that is 50,331,648 bytes, handed to every ThemeFile built for a variant.
     */
    static final long LIMIT = 48L * 1024 * 1024;

    private final FrameLayout host;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final File directory;
    private Attempt current;

    ThemeVideo(FrameLayout host, Listener listener) {
        this.host = host;
        this.listener = listener;
        directory =
                new File(host.getContext().getCacheDir(), "fausto-theme-video");
    }

    interface Listener {
        void onVideo(String id, String state);
    }

    /**
     * A request with the same id whose first variant has the same sha256 as the running attempt is
     * not restarted, and the caller just hears the present state again; any other request tears
     * down the old attempt and starts at variant 0.
     */
    void play(String id, JSONArray variants) {
        if (variants == null || variants.length() == 0) {
            stop();
            // An empty id with no variants only stops playback and reports nothing.
            if (!id.isEmpty()) {
                listener.onVideo(id, "error");
            }
            return;
        }
        Attempt existing =
                current;
        if (existing != null && existing.id.equals(id)
                && existing.variants.optJSONObject(0).optString("sha256")
                .equals(variants.optJSONObject(0).optString("sha256"))) {
            listener.onVideo(id,
                    existing.visible ? "playing" : "loading");
            return;
        }
        stop();
        start(id, variants, 0);
    }

    void stop() {
        Attempt old = current;
        current = null;
        if (old != null) {
            old.release();
        }
    }

    /**
     * After this the worker rejects new tasks, so a later play with variants would throw
     * RejectedExecutionException from submit; the null token clears every queued main callback,
     * including watchdogs and posted attach or fail calls.
     */
    void close() {
        stop();
        worker.shutdownNow();
        main.removeCallbacksAndMessages(null);
    }

    /**
     * Running past the last variant reports "error" and leaves current null; otherwise current is
     * set before fetch so that results posted later can match it.
     */
    private void start(String id, JSONArray variants, int index) {
        if (index >= variants.length()) {
            listener.onVideo(id, "error");
            return;
        }
        listener.onVideo(id, "loading");
        Attempt attempt = new Attempt(id, variants, index);
        current = attempt;
        attempt.fetch();
    }

    private final class Attempt
            implements TextureView.SurfaceTextureListener {
        final String id;
        final JSONArray variants;
        final int index;
        final ThemeFile download;
        final Runnable watchdog = this::checkPlayback;
        Future<?> task;
        File source;
        TextureView texture;
        Surface surface;
        MediaPlayer player;
        boolean visible;
        long lastFrame;

        Attempt(String id, JSONArray variants, int index) {
            this.id = id;
            this.variants = variants;
            this.index = index;
            JSONObject variant = variants.optJSONObject(index);
            download =
                    new ThemeFile(variant.optString("path"),
                            variant.optString("sha256"),
                            variant.optInt("bytes"), ".mp4", LIMIT);
        }

        void fetch() {
            // An exception becomes a posted fail unless release had cancelled the download, so a
            // deliberate stop never moves on to the next variant.
            task = worker.submit(() -> {
                try {
                    File file = download.obtain(directory);
                    main.post(() -> attach(file));
                } catch (Exception ignored) {
                    if (!download.cancelled()) main.post(this::fail);
                }
            });
        }

        void attach(File file) {
            if (current != this) return;
            task = null;
            source = file;
            texture =
                    new TextureView(host.getContext());
            texture.setSurfaceTextureListener(this);
            host.addView(texture, 0, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // The first check comes 10 s after attaching, giving preparation and the first frame
            // time before checkPlayback demands fresh frames.
            main.postDelayed(watchdog, 10_000L);
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture,
                                              int width, int height) {
            if (current != this) return;
            // MediaPlayer lets the caller close the descriptor once setDataSource returns, so the
            // stream closes at the end of this block while playback continues; on an exception,
            // fail is posted so the view is removed after this callback returns.
            try (FileInputStream input = new FileInputStream(source)) {
                crop(width, height);
                surface = new Surface(surfaceTexture);
                player = new MediaPlayer();
                player.setSurface(surface);
                player.setOnErrorListener((mediaPlayer, what, extra) -> {
                    // Errors from a player that has since been replaced are ignored; returning
                    // true marks the error as handled.
                    if (mediaPlayer == player) main.post(this::fail);
                    return true;
                });
                player.setOnPreparedListener(prepared -> {
                    if (current != this || prepared != player) return;
                    try {
                        prepared.setVolume(0, 0);
                        prepared.setLooping(true);
                        prepared.start();
                    } catch (RuntimeException ignored) {
                        fail();
                    }
                });
                player.setDataSource(input.getFD());
                player.prepareAsync();
            } catch (Exception ignored) {
                main.post(this::fail);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture,
                                                int width, int height) {
            if (current == this) crop(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture
                                                         surfaceTexture) {
            // Losing the surface drops the player but keeps the view and the downloaded file; a
            // later onSurfaceTextureAvailable builds a fresh player, and the restarted 10 s
            // watchdog fails over if none comes.
            if (current == this) {
                visible = false;
                listener.onVideo(id, "loading");
                releasePlayer();
                main.removeCallbacks(watchdog);
                main.postDelayed(watchdog, 10_000L);
            }
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            // Frames arriving after releasePlayer are ignored; the first counted frame sets
            // visible and reports "playing" once.
            if (current != this || player == null) return;
            lastFrame = SystemClock.elapsedRealtime();
            if (!visible) {
                visible = true;
                listener.onVideo(id, "playing");
            }
        }

        void fail() {
            // The guard lets repeated fail posts from one attempt advance the index only once.
            if (current != this) return;
            stop();
            start(id, variants, index + 1);
        }

        private void checkPlayback() {
            if (current != this) return;
            // Example: last frame at 100,000 ms and a check at 105,001 ms gives 5,001 ms, over
            // 5,000, so the attempt fails; a live stream is rechecked every 5 s.
            if (!visible || SystemClock.elapsedRealtime() - lastFrame
                    > 5_000L) {
                fail();
                return;
            }
            main.postDelayed(watchdog, 5_000L);
        }

        private void crop(int viewWidth, int viewHeight) {
            // Scales the view so the picture, taken as 16:9, fills it, and crops the overflow
            // around the centre. For a 1080×1920 view, target is 16·1920/(9·1080) ≈ 3.16, so x is
            // scaled by 3.16 and y by 1. For a 1920×1080 view, target is 1 and nothing changes.
            // Zero sizes are skipped so the division never runs on them.
            if (viewWidth < 1 || viewHeight < 1) return;
            float target = 16f * viewHeight
                    / (9f * viewWidth);
            Matrix matrix = new Matrix();
            matrix.setScale(Math.max(1f, target),
                    Math.max(1f, 1f / target),
                    viewWidth / 2f, viewHeight / 2f);
            texture.setTransform(matrix);
        }

        private void releasePlayer() {
            if (player != null) {
                player.setOnPreparedListener(null);
                player.setOnErrorListener(null);
                player.release();
                player = null;
            }
            if (surface != null) {
                surface.release();
                surface = null;
            }
        }

        void release() {
            // The listener is detached before the view is removed, so the view's teardown
            // callbacks no longer reach this attempt.
            main.removeCallbacks(watchdog);
            download.cancel();
            if (task != null) task.cancel(true);
            releasePlayer();
            if (texture != null) {
                texture.setSurfaceTextureListener(null);
                host.removeView(texture);
                texture = null;
            }
        }
    }
}
