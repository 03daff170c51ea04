/*
 * Plays one movie or episode, named by the "identity" extra. A background thread resolves the
 * identity's sources through OfficialApiClient (an episode's own or deferred sources; a movie's
 * sources extended by its catalogue copy through RelatedMovies), and the complete list comes
 * back to the UI thread ordered by SourceOption. The first playable source is played with the
 * framework MediaPlayer on a SurfaceView; a source that fails to prepare or play gives way to the
 * next one, and running out of sources shows an error. The cinema session guard runs while the
 * screen is shown, so a revoked or expired session ends playback.
 */
package com.welvarix.cinemacentral;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvarix.app.channels.standalone.CentralHubIdentity;
import com.welvarix.cinemacentral.api.OfficialApiClient;
import com.welvarix.cinemacentral.auth.AccessSessionGuard;
import com.welvarix.cinemacentral.auth.SecureTokenStore;
import com.welvarix.cinemacentral.model.ContentIdentity;
import com.welvarix.cinemacentral.ui.TvUi;
import com.welvarix.seriescentral.model.SourceOption;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The fields describe one playback attempt at a time: sources holds the ordered list, index the
 * position being tried, and player the MediaPlayer for that position. Listener callbacks compare
 * themselves against player and destroyed, so work from a replaced player or a destroyed screen is
 * dropped.
 */
public final class PlayerActivity extends Activity implements SurfaceHolder.Callback {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final OfficialApiClient api = new OfficialApiClient();
    private ContentIdentity identity;
    private AccessSessionGuard guard;
    private SurfaceHolder holder;
    private TextView heading;
    private TextView status;
    private List<SourceOption> sources = new ArrayList<>();
    /**
     * -1 means no source is being tried: before the list arrives, and after every source has
     * failed.
     */
    private int index = -1;
    private MediaPlayer player;
    /**
     * Set first in onDestroy; results posted through runOnUiThread can still arrive later and
     * check this flag before touching views or players.
     */
    private boolean destroyed;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        TvUi.immersive(getWindow().getDecorView());
        // An unreadable identity ends the screen before guard is built, which is why onResume,
        // onPause and onDestroy test guard for null.
        try { identity = ContentIdentity.fromJson(getIntent().getStringExtra("identity")); }
        catch (Exception e) { finish(); return; }
        final SecureTokenStore store = new SecureTokenStore(this);
        final CentralHubIdentity.Lease lease = CentralHubIdentity.current(this);
        final Context app = getApplicationContext();
        // The guard's denial ends the session's lease with its reason: an expiry as EXPIRED.
        guard = new AccessSessionGuard(this, store::read, null, explicitExpiration -> {
            CentralHubIdentity.end(app, lease, explicitExpiration
                    ? CentralHubIdentity.End.EXPIRED : CentralHubIdentity.End.REVOKED);
            finish();
        });
        buildLayout();
        // Resolution starts before the surface exists; playFrom attaches the display only if it is
        // already valid, and surfaceCreated attaches it otherwise.
        resolve(store.read());
    }

    private void buildLayout() {
        final FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        final SurfaceView video = new SurfaceView(this);
        holder = video.getHolder();
        holder.addCallback(this);
        root.addView(video, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        final LinearLayout overlay = new LinearLayout(this);
        overlay.setOrientation(LinearLayout.VERTICAL);
        overlay.setPadding(TvUi.dp(this, 42), TvUi.dp(this, 30), TvUi.dp(this, 42),
                TvUi.dp(this, 26));
        // The episode title loses a leading "Show S01E02 -" as the series screen shows it.
        final String episodeTitle = identity.episodeTitle.replaceAll(
                "(?i)^.*?(S\\d{1,2}E\\d{1,3}|T\\d{1,2}E\\d{1,3})\\s*[-–:]?\\s*", "").trim();
        // Only episodes get the suffix: season 1, episode 2, title "Piloto" gives "  ·  T01 E02
        // Piloto"; a movie has episode 0 and gets an empty string.
        final String episode = identity.episode > 0 ? "  ·  T" + String.format("%02d",
                identity.season) + " E" + String.format("%02d", identity.episode)
                + (episodeTitle.isEmpty() ? "" : "  " + episodeTitle) : "";
        heading = TvUi.label(this, identity.title + episode, 24f, TvUi.WHITE, true);
        overlay.addView(heading, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, TvUi.dp(this, 48)));
        status = TvUi.label(this, "Buscando fontes…", 16f, TvUi.MUTED, false);
        overlay.addView(status, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        setContentView(root);
    }

    private void resolve(String token) {
        executor.execute(() -> {
            try {
                api.resolveSources(identity, token, (list, summary, complete) -> {
                    // The list is copied on the worker thread, so the UI thread works on its own
                    // list.
                    final List<SourceOption> copy = new ArrayList<>(list);
                    runOnUiThread(() -> onSources(copy, complete));
                });
            } catch (InterruptedIOException cancelled) {
                // Superseded or closed: nothing to show.
            } catch (Exception error) {
                // getMessage may be null; showError then shows its generic retry text.
                runOnUiThread(() -> showError(error.getMessage()));
            }
        });
    }

    /** An incomplete list only reports progress; playback starts from the complete one. */
    private void onSources(List<SourceOption> list, boolean complete) {
        if (destroyed) return;
        if (!complete) {
            // One source gives "1 fonte encontrada, buscando mais…"; any other count uses the
            // plural.
            status.setText(list.size() + (list.size() == 1 ? " fonte encontrada" : " fontes encontradas")
                    + ", buscando mais…");
            return;
        }
        final ArrayList<SourceOption> ordered = new ArrayList<>(list);
        Collections.sort(ordered);
        // The sorted copy replaces any earlier list, and playFrom(0) releases whatever player was
        // running before the first attempt.
        sources = ordered;
        playFrom(0);
    }

    /**
     * Each failure path calls playFrom(index + 1), so sources are tried in order and each at most
     * once. A synchronous failure recurses directly; an asynchronous one comes back through the
     * listeners.
     */
    private void playFrom(int start) {
        releasePlayer();
        int next = start;
        while (next < sources.size() && !sources.get(next).isPlayableHttp()) next++;
        // An empty list and a list where every source failed get different messages; index returns
        // to -1 so onResume does not start anything.
        if (next >= sources.size()) {
            index = -1;
            showError(sources.isEmpty() ? "Nenhuma fonte disponível."
                    : "Nenhuma fonte pôde ser reproduzida.");
            return;
        }
        index = next;
        final SourceOption source = sources.get(index);
        status.setTextColor(TvUi.MUTED);
        status.setText("Fonte " + (index + 1) + " de " + sources.size() + "  ·  " + source.label
                + "  ·  " + source.quality);
        final MediaPlayer created = new MediaPlayer();
        // Stored before the listeners are attached, so their prepared != player and failed ==
        // player checks always compare against the newest attempt.
        player = created;
        try {
            created.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build());
            // If the surface does not exist yet, surfaceCreated sets the display once it does.
            if (holder.getSurface() != null && holder.getSurface().isValid()) {
                created.setDisplay(holder);
            }
            created.setOnPreparedListener(prepared -> {
                // A prepared callback from a player released since then, or one arriving after
                // destruction, starts nothing.
                if (prepared != player || destroyed) return;
                try {
                    prepared.start();
                    status.setText("Reproduzindo  ·  " + source.label + "  ·  " + source.quality);
                } catch (RuntimeException failed) {
                    playFrom(index + 1);
                }
            });
            created.setOnErrorListener((failed, what, extra) -> {
                // Errors of a player already replaced are ignored.
                if (failed == player && !destroyed) playFrom(index + 1);
                // Returning true marks the error as handled, so the framework does not go on to
                // report completion for the failed player.
                return true;
            });
            created.setDataSource(source.url);
            created.prepareAsync();
        } catch (Exception failed) {
            // setDataSource, prepareAsync or the setup calls can throw synchronously; the next
            // playFrom releases this player before trying the next source.
            playFrom(index + 1);
        }
    }

    private void showError(String detail) {
        if (destroyed) return;
        status.setTextColor(TvUi.WHITE);
        status.setText("Não foi possível reproduzir.\n"
                + (detail == null ? "Tente novamente." : detail));
    }

    private void releasePlayer() {
        final MediaPlayer old = player;
        // The field is cleared before release, so callbacks already queued for the old player fail
        // their identity check. Removing the listeners also stops new ones.
        player = null;
        if (old == null) return;
        old.setOnPreparedListener(null);
        old.setOnErrorListener(null);
        old.release();
    }

    @Override public void surfaceCreated(SurfaceHolder created) {
        if (player != null) player.setDisplay(created);
    }

    @Override public void surfaceChanged(SurfaceHolder changed, int format, int width, int height) {}

    @Override public void surfaceDestroyed(SurfaceHolder gone) {
        // The surface is going away, so the player must stop drawing to it until surfaceCreated
        // attaches a new one.
        if (player != null) player.setDisplay(null);
    }

    @Override protected void onResume() {
        super.onResume();
        TvUi.immersive(getWindow().getDecorView());
        if (guard != null) guard.start();
        // Resumes a source that was paused in onPause; a player still preparing throws here and is
        // started by its prepared listener.
        if (player != null && index >= 0 && !player.isPlaying()) {
            try { player.start(); } catch (IllegalStateException notPrepared) {
                // Still preparing; onPrepared starts it.
            }
        }
    }

    @Override protected void onPause() {
        if (guard != null) guard.stop();
        if (player != null) {
            // isPlaying and pause can throw while the player is still preparing; playback then
            // continues to start on prepare.
            try { if (player.isPlaying()) player.pause(); } catch (IllegalStateException ignored) {
                // Not prepared yet.
            }
        }
        super.onPause();
    }

    @Override protected void onDestroy() {
        // The flag is set before anything else so that UI callbacks still queued do nothing.
        // api.cancel supersedes the running resolution, and shutdownNow interrupts the worker
        // thread during a read.
        destroyed = true;
        api.cancel();
        executor.shutdownNow();
        if (guard != null) guard.destroy();
        releasePlayer();
        super.onDestroy();
    }
}
