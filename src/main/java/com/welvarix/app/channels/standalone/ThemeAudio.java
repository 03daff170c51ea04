/*
 * Plays one looping ambient theme track at a time. play checks a JSON asset description and turns
 * it into a Track. The cached file is then fetched or reused on one background thread, and a
 * MediaPlayer is prepared on the main thread and started once audio focus is granted. Every public
 * method must run on the main thread. Each posted callback checks that its Track is still current,
 * so a later play, stop or close drops stale work. The listener hears loading, playing, paused or
 * error, and release is the one teardown path every exit goes through.
 */
package com.welvarix.app.channels.standalone;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class ThemeAudio {

    interface Listener { void onAudio(String theme, String status); }

    /**
     * Cache ceiling of 16 MiB passed to ThemeFile, which evicts older .ogg files to stay under it.
     */
    private static final long LIMIT = 16L * 1024 * 1024;
    /**
     * One worker at most and none after 12 idle seconds; the unbounded queue never rejects a task,
     * so downloads run strictly one after another.
     */
    private static final ThreadPoolExecutor IO = new ThreadPoolExecutor(
            0, 1, 12L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), runnable -> new Thread(runnable, "FaustoThemeAudio"));

    private final Handler main = new Handler(Looper.getMainLooper());
    private final AudioManager manager;
    private final File directory;
    private Listener listener;
    /**
     * Its identity is the token every async callback compares against; null means nothing is
     * loading or playing.
     */
    private Track current;
    private Future<?> request;
    private MediaPlayer player;
    private AudioManager.OnAudioFocusChangeListener focus;
    /**
     * True while a transient focus loss has paused playback that should resume on regained focus.
     */
    private boolean interrupted;

    ThemeAudio(Activity activity, Listener listener) {
        Context context = activity.getApplicationContext();
        manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        directory = new File(context.getCacheDir(), "fausto-theme-audio");
        this.listener = listener;
    }

    void play(String theme, JSONObject asset) {
        ui();
        // After close the listener is null, so play does nothing.
        if (listener == null) return;
        Track track;
        try { track = new Track(theme, asset); }
        catch (Exception error) { release(); listener.onAudio(theme, "error"); return; }
        // The same track at the same volume is already loading or playing.
        if (current != null && current.theme.equals(theme) && current.sha.equals(track.sha) && current.volume == track.volume) return;
        release();
        // release above has already cancelled the previous download and player, so only this track
        // is in flight.
        current = track;
        // Only the file work runs on the worker; both outcomes are posted back so state is touched
        // on the main thread alone.
        request = IO.submit(() -> {
            try {
                File file = track.file.obtain(directory);
                main.post(() -> prepare(track, file));
            } catch (Exception error) {
                // A cancelled download also throws, and skipping the post keeps a deliberately
                // replaced track from reporting error.
                if (!track.file.cancelled()) main.post(() -> fail(track));
            }
        });
        // Sent after submit, yet still before any prepare, because prepare is posted to this same
        // main thread, which is busy here.
        listener.onAudio(theme, "loading");
    }

    void stop() {
        ui();
        Track track = current;
        release();
        // An idle stop is silent; paused is reported only when something was loading or playing.
        if (track != null) listener.onAudio(track.theme, "paused");
    }

    void close() {
        ui();
        release();
        listener = null;
        // Drops queued posts such as a pending prepare or focus change, so none reaches the
        // cleared listener.
        main.removeCallbacksAndMessages(null);
    }

    private void prepare(Track track, File file) {
        // A replaced or released track ignores its finished download; the file stays cached for
        // later reuse.
        if (current != track) return;
        request = null;
        try (FileInputStream input = new FileInputStream(file)) {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            player.setOnPreparedListener(item -> start(track));
            // Returning true marks the error as handled, and fail tears the player down.
            player.setOnErrorListener((item, what, extra) -> { fail(track); return true; });
            player.setDataSource(input.getFD());
            player.prepareAsync();
        } catch (Exception error) { fail(track); }
    }

    private void start(Track track) {
        if (current != track) return;
        try {
            player.setLooping(true);
            player.setVolume(track.volume, track.volume);
            // Focus callbacks are re-posted to the main thread, and the captured track lets
            // callbacks for an older track be ignored.
            focus = change -> main.post(() -> focusChanged(track, change));
            // With no AudioManager or focus denied, playback never starts and stop reports paused.
            if (manager == null || manager.requestAudioFocus(focus, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                stop();
                return;
            }
            player.start();
            listener.onAudio(track.theme, "playing");
        } catch (RuntimeException error) { fail(track); }
    }

    private void focusChanged(Track track, int change) {
        if (track != current) return;
        try {
            // Permanent loss stops and releases everything; only transient losses pause and wait
            // for focus to return.
            if (change == AudioManager.AUDIOFOCUS_LOSS) { stop(); return; }
            if (change == AudioManager.AUDIOFOCUS_GAIN && interrupted) {
                interrupted = false;
                player.start();
                listener.onAudio(track.theme, "playing");
            } else if (!interrupted && (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)) {
                interrupted = true;
                player.pause();
                listener.onAudio(track.theme, "paused");
            }
        } catch (RuntimeException error) { fail(track); }
    }

    private void fail(Track track) {
        if (current != track) return;
        release();
        listener.onAudio(track.theme, "error");
    }

    private void release() {
        Track track = current;
        current = null;
        interrupted = false;
        // Cancelling the file first lets a blocked download notice, and its cancelled() check then
        // suppresses the error post.
        if (track != null) track.file.cancel();
        if (request != null) {
            // Interrupts the worker if it is running, and purge removes the task from the queue if
            // it never started.
            request.cancel(true);
            request = null;
            IO.purge();
        }
        if (player != null) {
            // Listeners are detached before release so no late prepared or error callback reaches
            // this object.
            player.setOnPreparedListener(null);
            player.setOnErrorListener(null);
            player.release();
            player = null;
        }
        if (focus != null) {
            if (manager != null) try { manager.abandonAudioFocus(focus); } catch (RuntimeException ignored) {}
            focus = null;
        }
    }

    private static void ui() {
        if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("UI thread");
    }

    private static final class Track {
        final String theme, sha;
        final float volume;
        final ThemeFile file;

        Track(String theme, JSONObject asset) throws Exception {
            // Up to 64 lowercase letters and digits in hyphen-joined groups: "night-rain" passes,
            // "-a" and "a--b" fail.
            require(theme != null && theme.length() <= 64 && theme.matches("[a-z0-9]+(?:-[a-z0-9]+)*"));
            // Exactly four keys: loop, version and volume are checked here, and the fourth must be
            // asset or getJSONObject throws.
            require(asset != null && asset.length() == 4 && Boolean.TRUE.equals(asset.opt("loop")));
            integer(asset, "version", 1, 1);
            Object raw = asset.opt("volume");
            require(raw instanceof Number);
            double volume = ((Number) raw).doubleValue();
            // A volume of 0.5 becomes gain 0.5 on both player channels.
            require(volume >= 0 && volume <= 1);
            this.theme = theme;
            this.volume = (float) volume;
            JSONObject media = asset.getJSONObject("asset");
            // The eight keys are mime, codec, bytes, sampleRate, channels, durationMs, sha256 and
            // path, each checked below.
            require(media.length() == 8 && "audio/ogg".equals(media.opt("mime")) && "vorbis".equals(media.opt("codec")));
            int bytes = integer(media, "bytes", 58, 8_388_608);
            integer(media, "sampleRate", 48_000, 48_000);
            integer(media, "channels", 1, 2);
            integer(media, "durationMs", 1, 180_000);
            sha = media.getString("sha256");
            require(sha.matches("[a-f0-9]{64}"));
            String path = "/downloads/themes/audio-v1/" + theme + "/" + sha + "/ambient.ogg";
            // The supplied path must equal the one built from theme and hash, so it cannot name
            // any other file.
            require(path.equals(media.opt("path")));
            file = new ThemeFile(path, sha, bytes, ".ogg", LIMIT);
        }

        // Reads a whole number within [min, max] or rejects the track.
        private static int integer(JSONObject object, String name, int min, int max) throws IOException {
            Object raw = object.opt(name);
            require(raw instanceof Number);
            double value = ((Number) raw).doubleValue();
            // 2.0 passes as 2, while 2.5 fails because (int) 2.5 is 2.
            require(value >= min && value <= max && value == (int) value);
            return (int) value;
        }

        private static void require(boolean value) throws IOException {
            if (!value) throw new IOException("Faixa de tema indisponível");
        }
    }
}
