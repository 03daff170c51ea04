/*
 * Stand-in for Media3's androidx.media3.common.Player (not served by the registries here): the
 * player calls and states the channel screen's player session uses. The stand-in renders nothing.
 */
package androidx.media3.common;

import android.view.SurfaceView;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface Listener {
        default void onPlaybackStateChanged(int playbackState) {}
    }

    void addListener(Listener listener);
    void removeListener(Listener listener);
    void setVideoSurfaceView(SurfaceView surfaceView);
    void prepare();
    void play();
    void stop();
    void release();
    boolean isPlaying();
}
