/*
 * Plays one video the hub resolved, with the framework MediaPlayer on a SurfaceView, and records
 * how far it was watched in the owner's local library. The hub passes the approved manifest
 * address and the video's library item; an address that HubYoutubePolicy.media refuses or an item
 * the library would not keep closes the screen at once, as does a signed-out or replaced account.
 * Progress is written off the main thread every PROGRESS_MS while playing, on pause and at the
 * end, with a guard tied to the account the screen opened under. A video that is not live starts
 * from the position its item carries, so the library's continue entries resume.
 */
package com.welvarix.launcher.preview;

import android.app.Activity;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class HubPlayerActivity extends Activity implements SurfaceHolder.Callback {
    static final String EXTRA_URL = "com.welvarix.launcher.preview.URL";
    static final String EXTRA_VIDEO = "com.welvarix.launcher.preview.VIDEO";
    private static final long PROGRESS_MS = 15_000L;

    /**
     * One writer thread, so progress records reach the library in the order they were taken.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private Session session;
    private Session.Snapshot owner;
    private HubGoogleAccountManager google;
    private JSONObject video;
    private MediaPlayer player;
    private boolean prepared;
    private boolean resumed;
    private final Runnable progress = new Runnable() {
        @Override public void run() {
            if (prepared && player.isPlaying()) record();
            main.postDelayed(this, PROGRESS_MS);
        }
    };

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        session = new Session(this);
        String url = getIntent().getStringExtra(EXTRA_URL);
        try {
            video = new JSONObject(getIntent().getStringExtra(EXTRA_VIDEO));
        } catch (Exception invalid) {
            video = null;
        }
        if (!session.loggedIn() || !HubYoutubePolicy.media(url) || HubLibraryState.canonical(video) == null) {
            finish();
            return;
        }
        owner = session.snapshot();
        google = new HubGoogleAccountManager(this);
        FrameLayout frame = new FrameLayout(this);
        frame.setBackgroundColor(0xFF000000);
        SurfaceView surface = new SurfaceView(this);
        frame.addView(surface, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(frame);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        MobileDevicePolicy.applyPlayer(this);
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build());
        player.setOnPreparedListener(ready -> {
            prepared = true;
            long start = video.optBoolean("isLive") ? 0L : video.optLong("positionMs", 0L);
            if (start > 0 && start < ready.getDuration()) ready.seekTo((int) start);
            if (resumed) play();
        });
        player.setOnCompletionListener(done -> {
            record();
            finish();
        });
        player.setOnErrorListener((failed, what, extra) -> {
            Toast.makeText(getApplicationContext(), "Não foi possível reproduzir o vídeo.", Toast.LENGTH_LONG).show();
            finish();
            return true;
        });
        surface.getHolder().addCallback(this);
        try {
            player.setDataSource(url);
            player.prepareAsync();
        } catch (Exception unavailable) {
            finish();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        if (player == null) return;
        if (!session.current(owner)) {
            finish();
            return;
        }
        resumed = true;
        if (prepared) play();
    }

    @Override protected void onPause() {
        resumed = false;
        main.removeCallbacks(progress);
        if (prepared) {
            if (player.isPlaying()) player.pause();
            record();
        }
        super.onPause();
    }

    @Override protected void onDestroy() {
        main.removeCallbacks(progress);
        if (player != null) player.release();
        player = null;
        prepared = false;
        // Records already queued still finish; nothing new is accepted.
        work.shutdown();
        super.onDestroy();
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER
                || key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || key == KeyEvent.KEYCODE_BUTTON_A) {
            if (event.getAction() == KeyEvent.ACTION_UP && prepared) {
                if (player.isPlaying()) {
                    player.pause();
                    record();
                } else play();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void play() {
        player.start();
        main.removeCallbacks(progress);
        main.postDelayed(progress, PROGRESS_MS);
    }

    /**
     * Takes the position on the main thread and writes it on the worker. A live video has no
     * duration, which the library keeps as 0, so it never shows under continue.
     */
    private void record() {
        if (!prepared) return;
        long position = Math.max(0, player.getCurrentPosition());
        long duration = video.optBoolean("isLive") ? 0L : Math.max(0, player.getDuration());
        JSONObject item = video;
        Session.Snapshot expected = owner;
        try {
            work.execute(() -> {
                try {
                    google.library(() -> session.current(expected)).recordProgress(item, position, duration);
                } catch (Exception ignored) {
                    // Progress is best effort; a failed write leaves the earlier record.
                }
            });
        } catch (RuntimeException closed) {
            // Screen already destroyed.
        }
    }

    @Override public void surfaceCreated(SurfaceHolder holder) {
        if (player != null) player.setDisplay(holder);
    }

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        if (player != null) player.setDisplay(null);
    }
}
