/*
 * The channel screen's player session: one Media3 player drawing into the screen's surface, fed
 * with the MediaSource it is handed. Each tune takes a new ticket; the PreparedSource it returns
 * delivers on the main thread and plays its source only while its ticket is still the latest, so a
 * source prepared for an earlier channel, or arriving after stop or release, is dropped. A null or
 * missing source ends the tune as "exhausted", and so does a player that falls idle on its own
 * (its error) while a source plays. Player states are reported to the Status listener
 * as "loading", "playing", "idle" or "ended", together with the muted flag.
 */
package com.welvarix.app.channels;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/** Plays the live source the channel screen hands it. */
final class LivePlaybackSession implements Player.Listener {
    /** Receives the source prepared for one tune; null means none could be prepared. */
    interface PreparedSource {
        void accept(MediaSource source);
    }

    /** Player status for the screen, on the main thread. */
    interface Status {
        void changed(String state, boolean muted);
    }

    private static OkHttpClient http;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExoPlayer player;
    private final Status status;
    /** Bumped by every tune, stop and release; a delivery carrying an older value is dropped. */
    private long ticket;
    private boolean released;
    /** Set while a delivered source plays; tune and stop clear it before stopping the player. */
    private boolean live;
    /** A launch that opens behind a cover starts muted; the screen clears it on the first key. */
    private boolean muted;

    LivePlaybackSession(Context context, SurfaceView surface, Status status) {
        this.status = status;
        player = new ExoPlayer.Builder(context).build();
        player.setVideoSurfaceView(surface);
        player.addListener(this);
    }

    /** Starts a new tune: stops what plays and returns the target for its source. */
    PreparedSource tune() {
        final long expected = ++ticket;
        live = false;
        if (!released) player.stop();
        return source -> main.post(() -> deliver(expected, source));
    }

    /** Starts a tune for an HLS address. */
    void playHls(String address) {
        tune().accept(new HlsMediaSource.Factory(new OkHttpDataSource.Factory(http()))
                .createMediaSource(MediaItem.fromUri(Uri.parse(address))));
    }

    private static synchronized OkHttpClient http() {
        if (http == null) {
            http = new OkHttpClient.Builder()
                    .connectTimeout(8, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build();
        }
        return http;
    }

    private void deliver(long expected, MediaSource source) {
        if (released || expected != ticket) return;
        if (source == null) {
            status.changed("exhausted", muted);
            return;
        }
        player.setMediaSource(source);
        player.prepare();
        player.play();
        live = true;
    }

    /** The source the player holds, null when none. */
    MediaSource source() {
        return released ? null : player.getMediaSource();
    }

    boolean playing() {
        return !released && player.isPlaying();
    }

    void muted(boolean value) {
        muted = value;
    }

    boolean muted() {
        return muted;
    }

    void stop() {
        ticket++;
        live = false;
        if (!released) player.stop();
    }

    void release() {
        ticket++;
        if (released) return;
        released = true;
        player.removeListener(this);
        player.release();
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        if (released) return;
        if (state == Player.STATE_IDLE && live) {
            // Idle with no stop: the player's error ends the tune as a missing source does.
            live = false;
            status.changed("exhausted", muted);
            return;
        }
        status.changed(state == Player.STATE_READY ? "playing"
                : state == Player.STATE_BUFFERING ? "loading"
                : state == Player.STATE_ENDED ? "ended" : "idle", muted);
    }
}
