/*
 * Stand-in for Media3's androidx.media3.exoplayer.ExoPlayer (not served by the registries here): a
 * player built on the calling thread's looper that takes a media source and goes through the
 * states of a real player (prepare: buffering, then ready; stop: idle). It renders nothing and
 * loads nothing; a released player ignores every later call.
 */
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.source.MediaSource;

import java.util.ArrayList;
import java.util.List;

public interface ExoPlayer extends Player {
    void setMediaSource(MediaSource mediaSource);
    MediaSource getMediaSource();

    final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public ExoPlayer build() {
            Looper looper = Looper.myLooper();
            return new StandInPlayer(new Handler(looper != null ? looper : Looper.getMainLooper()));
        }
    }

    final class StandInPlayer implements ExoPlayer {
        private final Handler handler;
        private final List<Player.Listener> listeners = new ArrayList<>();
        private MediaSource mediaSource;
        private int state = STATE_IDLE;
        private boolean playWhenReady, released;

        private StandInPlayer(Handler handler) {
            this.handler = handler;
        }

        @Override public void addListener(Player.Listener listener) { if (!released) listeners.add(listener); }
        @Override public void removeListener(Player.Listener listener) { listeners.remove(listener); }
        @Override public void setVideoSurfaceView(SurfaceView surfaceView) {}
        @Override public void setMediaSource(MediaSource source) {
            if (released) return;
            mediaSource = source;
            changeState(STATE_IDLE);
        }
        @Override public MediaSource getMediaSource() { return mediaSource; }

        @Override public void prepare() {
            if (released || mediaSource == null || state != STATE_IDLE) return;
            MediaSource preparing = mediaSource;
            changeState(STATE_BUFFERING);
            // Ready on the player's looper, as a real player reports it once media has loaded.
            handler.post(() -> {
                if (!released && mediaSource == preparing && state == STATE_BUFFERING) changeState(STATE_READY);
            });
        }

        @Override public void play() { if (!released) playWhenReady = true; }
        @Override public void stop() { if (!released) changeState(STATE_IDLE); }
        @Override public void release() {
            released = true;
            playWhenReady = false;
            mediaSource = null;
            state = STATE_IDLE;
            listeners.clear();
        }
        @Override public boolean isPlaying() { return !released && playWhenReady && state == STATE_READY; }

        private void changeState(int next) {
            if (state == next) return;
            state = next;
            for (Player.Listener listener : new ArrayList<>(listeners)) listener.onPlaybackStateChanged(next);
        }
    }
}
