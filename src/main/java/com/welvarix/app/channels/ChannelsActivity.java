/*
 * The live channels screen, views built in code: on the left the source tabs (the account's synced
 * channels, P2P, OTT+), the P2P / OTT+ sign-in (user and password), the categories and the
 * channels of the selected one; on the right the selected channel playing through
 * LivePlaybackSession with its EPG line from PublicGuide.peek; a tune that ends "exhausted" goes
 * on to the channel's next candidate (P2P playbackCandidates, a children's launch or synced row's
 * addresses), and only the last one's failure shows. It is the one place in its package
 * that creates the backends: the synced list per screen, and the P2P and OTT+ backends kept for
 * the process while the Channels session they were signed in under stays current. The children
 * category shows only the rows KidsChannelPolicy admits; each is registered in
 * KidsChannelRepository and played through KidsTvLaunch.take. A sports launch (the hub's extra)
 * registers with DirectRows.expect on create and plays the bound station's owned OTT+ sources,
 * in turn as above, once ready. Stop, back, keys, player status and fullscreen go to
 * StationCover first, which covers the screen while a sports channel opens (player status once
 * the screen has window focus, which its notice needs). Network work runs on one worker thread,
 * and results reach the views only while the screen's generation is unchanged.
 */
package com.welvarix.app.channels;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welvarix.app.channels.standalone.ChannelsSession;
import com.welvarix.cinemacentral.CatalogMetadataRefreshCoordinator;
import com.welvarix.launcher.preview.StationCover;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONObject;

/** Live channels: list, sign-in, playback and EPG. */
public final class ChannelsActivity extends Activity {
    static final String SPORTS = "com.welvarix.app.channels.SPORTS426";
    private static final int SYNCED = 0, P2P = 1, OTT = 2;
    private static final String[] TABS = {"Canais", "P2P", "OTT+"};

    /**
     * Signed-in P2P and OTT+ backends by tab (the SYNCED slot stays empty). They outlive the
     * screen, so the hub's sports launch finds OTT+ connected; they belong to the Channels session
     * in `owner` and are disconnected when another session opens the screen.
     */
    private static final NinjaP2pBackend[] signedIn = new NinjaP2pBackend[3];
    private static ChannelsSession.Snapshot owner;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final KidsChannelRepository.Guard screen = () -> !isFinishing() && !isDestroyed();
    /** Launch ids of the shown children's rows, by stream id. */
    private final Map<String, String> kidsLaunches = new HashMap<>();
    private ChannelsSession.Snapshot session;
    private ChannelsSession.Guard guard;
    private ChannelsEntryAccess access;
    private SyncedChannelCatalog synced;
    private LivePlaybackSession player;
    private LinearLayout side, login, categoryList, channelList;
    private EditText user, password;
    private TextView status, title, epgLine;
    private int tab = SYNCED;
    /** Bumped whenever the shown list changes; late worker results for an older one are dropped. */
    private long generation;
    private String playingName, playingStream;
    /** Tunes of the chosen channel's candidates still to try; a tune ending "exhausted" runs the next. */
    private final ArrayDeque<Runnable> fallbacks = new ArrayDeque<>();
    /** Bumped by every channel choice; a children's launch answering for an older one is dropped. */
    private long choice;
    /** Player status that came before window focus, for StationCover once focus comes. */
    private String heldStatus;
    private long guideStamp;
    private JSONObject guide;
    private boolean fullscreen, resumed;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        session = ChannelsSession.current(this);
        if (session == null) {
            finish();
            return;
        }
        DirectRows.expect(this);
        access = new ChannelsEntryAccess(this, session);
        synchronized (signedIn) {
            // Backends signed in under another session are disconnected before anything uses them.
            if (owner != session) {
                for (int i = 0; i < signedIn.length; i++) {
                    if (signedIn[i] != null) signedIn[i].disconnect();
                    signedIn[i] = null;
                }
                owner = session;
            }
        }
        synced = new SyncedChannelCatalog(this, session);
        buildViews();
        guard = new ChannelsSession.Guard(this, session, ignored -> finish());
        showTab(SYNCED);
        if (getIntent().hasExtra(SPORTS)) openSports(getIntent().getStringExtra(SPORTS));
    }

    private void buildViews() {
        LinearLayout root = new LinearLayout(this);
        root.setBackgroundColor(0xFF070E20);
        side = new LinearLayout(this);
        side.setOrientation(LinearLayout.VERTICAL);
        side.setPadding(24, 24, 24, 24);
        LinearLayout tabs = new LinearLayout(this);
        for (int i = 0; i < TABS.length; i++) {
            final int index = i;
            tabs.addView(button(TABS[i], v -> showTab(index)));
        }
        side.addView(tabs);
        login = new LinearLayout(this);
        login.setOrientation(LinearLayout.VERTICAL);
        user = new EditText(this);
        user.setHint("Usuário");
        user.setSingleLine(true);
        password = new EditText(this);
        password.setHint("Senha");
        password.setSingleLine(true);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        login.addView(user);
        login.addView(password);
        login.addView(button("Entrar", v -> signIn(user.getText().toString(), password.getText().toString())));
        side.addView(login);
        status = text(16);
        side.addView(status);
        HorizontalScrollView categories = new HorizontalScrollView(this);
        categoryList = new LinearLayout(this);
        categories.addView(categoryList);
        side.addView(categories);
        ScrollView channels = new ScrollView(this);
        channelList = new LinearLayout(this);
        channelList.setOrientation(LinearLayout.VERTICAL);
        channels.addView(channelList);
        side.addView(channels, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(side, new LinearLayout.LayoutParams(0, -1, 2));
        FrameLayout stage = new FrameLayout(this);
        stage.setBackgroundColor(Color.BLACK);
        SurfaceView surface = new SurfaceView(this);
        stage.addView(surface, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout caption = new LinearLayout(this);
        caption.setOrientation(LinearLayout.VERTICAL);
        caption.setPadding(24, 24, 24, 24);
        title = text(22);
        epgLine = text(16);
        caption.addView(title);
        caption.addView(epgLine);
        stage.addView(caption, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        root.addView(stage, new LinearLayout.LayoutParams(0, -1, 3));
        setContentView(root);
        player = new LivePlaybackSession(this, surface, this::playerStatus);
    }

    private Button button(String label, View.OnClickListener click) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(click);
        return button;
    }

    private TextView text(float size) {
        TextView view = new TextView(this);
        view.setTextColor(Color.WHITE);
        view.setTextSize(size);
        return view;
    }

    /** The backend of a tab: the synced list, or the signed-in P2P / OTT+ backend (null if none). */
    private ChannelBackend backend(int index) {
        if (index == SYNCED) return synced;
        synchronized (signedIn) { return signedIn[index]; }
    }

    private void showTab(int index) {
        tab = index;
        long shown = ++generation;
        categoryList.removeAllViews();
        channelList.removeAllViews();
        ChannelBackend backend = backend(index);
        boolean connected = backend != null && backend.isConnected();
        login.setVisibility(index != SYNCED && !connected ? View.VISIBLE : View.GONE);
        if (index != SYNCED && !connected) {
            status.setText("Entre com o acesso " + TABS[index] + ".");
            return;
        }
        status.setText("Carregando canais…");
        worker.execute(() -> {
            try {
                if (!backend.isConnected()) backend.connect("", "", "");
                JSONArray categories = new JSONArray(backend.categories());
                onMain(shown, () -> showCategories(backend, categories));
            } catch (Exception error) {
                onMain(shown, () -> status.setText(error.getMessage()));
            }
        });
    }

    private void signIn(String name, String secret) {
        final int index = tab;
        if (index == SYNCED) return;
        long shown = ++generation;
        status.setText("Conectando ao " + TABS[index] + "…");
        worker.execute(() -> {
            NinjaP2pBackend backend = new NinjaP2pBackend(this,
                    index == OTT ? P2pProviderDescriptor.ottPlus() : P2pProviderDescriptor.ninja());
            try {
                backend.connect(index == OTT ? OttProfile.server() : "", name, secret);
            } catch (Exception error) {
                // The backend's own message: a wrong password, a refused account, a busy slot.
                onMain(shown, () -> status.setText(error.getMessage()));
                return;
            }
            synchronized (signedIn) {
                if (owner != session || !access.current()) {
                    backend.disconnect();
                    return;
                }
                signedIn[index] = backend;
            }
            main.post(() -> {
                if (!isFinishing() && tab == index) showTab(index);
            });
        });
    }

    private void showCategories(ChannelBackend backend, JSONArray categories) {
        status.setText(categories.length() == 0 ? "Nenhum canal neste acesso." : "");
        if (backend instanceof NinjaP2pBackend) {
            categoryList.addView(button("Sair", v -> signOut(tab)));
        }
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.optJSONObject(i);
            String id = category.optString("category_id");
            String name = category.optString("category_name");
            categoryList.addView(button(name, v -> showChannels(backend, id, name)));
        }
        if (categories.length() > 0) {
            showChannels(backend, categories.optJSONObject(0).optString("category_id"),
                    categories.optJSONObject(0).optString("category_name"));
        }
    }

    private void signOut(int index) {
        NinjaP2pBackend backend;
        synchronized (signedIn) {
            backend = signedIn[index];
            signedIn[index] = null;
        }
        player.stop();
        if (backend != null) worker.execute(backend::disconnect);
        showTab(index);
    }

    /** Lists a category's rows; the children category keeps only the rows the policy admits. */
    private void showChannels(ChannelBackend backend, String categoryId, String categoryName) {
        channelList.removeAllViews();
        kidsLaunches.clear();
        boolean children = KidsChannelPolicy.childrenCategory(categoryId, categoryName);
        JSONArray rows = new JSONArray();
        try {
            rows = new JSONArray(backend.channels(categoryId));
        } catch (Exception error) {
            status.setText(error.getMessage());
        }
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null || children && !KidsChannelPolicy.admitted(row, categoryId)) continue;
            String stream = row.optString("stream_id");
            if (children) {
                kidsLaunches.put(stream, KidsChannelRepository.register(screen, backend, stream, access));
            }
            channelList.addView(button(row.optString("num") + "  " + row.optString("name"),
                    v -> play(backend, row, children)));
        }
    }

    private void play(ChannelBackend backend, JSONObject row, boolean children) {
        String stream = row.optString("stream_id");
        // Choosing the channel that is already playing shows it full screen.
        if (stream.equals(playingStream) && player.source() != null) {
            setFullscreen(true);
            return;
        }
        playingStream = stream;
        long chosen = ++choice;
        fallbacks.clear();
        JSONArray sources = row.optJSONArray("sources");
        String sourceId = sources == null || sources.length() == 0 ? ""
                : sources.optJSONObject(0).optString("id");
        showPlaying(row.optString("name"));
        if (children && kidsLaunches.containsKey(stream)) {
            // A child is watching: the movies and series metadata refresh stands down.
            CatalogMetadataRefreshCoordinator.suspendForChild();
            String launchId = kidsLaunches.remove(stream);
            LivePlaybackSession.PreparedSource target = player.tune();
            worker.execute(() -> {
                List<String> candidates;
                try {
                    candidates = KidsTvLaunch.take(this, launchId, screen);
                } catch (Exception error) {
                    candidates = Collections.emptyList();
                }
                List<String> found = candidates;
                main.post(() -> {
                    // A taken launch id is used up; the row gets a fresh one for the next open.
                    if (screen.current()) {
                        kidsLaunches.put(stream, KidsChannelRepository.register(screen, backend, stream, access));
                    }
                    if (chosen != choice) return;
                    if (!found.isEmpty()) playHls(found);
                    else if (backend instanceof NinjaP2pBackend) playP2p((NinjaP2pBackend) backend, stream, sourceId);
                    else target.accept(null);
                });
            });
        } else if (backend instanceof NinjaP2pBackend) {
            playP2p((NinjaP2pBackend) backend, stream, sourceId);
        } else {
            List<String> candidates = backend.liveCandidates(stream, sourceId, "");
            if (candidates.isEmpty()) player.tune().accept(null);
            else playHls(candidates);
        }
    }

    /** Plays the first address; the others wait for its failure. */
    private void playHls(List<String> addresses) {
        for (String address : addresses.subList(1, addresses.size())) fallbacks.add(() -> player.playHls(address));
        player.playHls(addresses.get(0));
    }

    /** Tunes the channel's P2P candidates in order, the chosen source first. */
    private void playP2p(NinjaP2pBackend backend, String channelId, String sourceId) {
        List<String> ids = new ArrayList<>();
        try {
            for (NinjaP2pBackend.PlaybackCandidate candidate : backend.playbackCandidates(channelId, sourceId)) {
                ids.add(candidate.id);
            }
        } catch (RuntimeException gone) {
            ids.clear();
        }
        // None (signed out, or a channel no longer in the catalogue): the backend answers with no source.
        if (ids.isEmpty()) ids.add(sourceId);
        for (String id : ids.subList(1, ids.size())) fallbacks.add(() -> tuneP2p(backend, id));
        tuneP2p(backend, ids.get(0));
    }

    private void tuneP2p(NinjaP2pBackend backend, String sourceId) {
        LivePlaybackSession.PreparedSource target = player.tune();
        worker.execute(() -> {
            backend.prepareForPlayback();
            backend.prepareSource(sourceId, target);
        });
    }

    /**
     * The hub's sports launch: waits for the bound station, then plays its owned OTT+ sources in
     * order, each next one after the earlier one's failure; without one the cover gives up.
     */
    private void openSports(String lookup) {
        NinjaP2pBackend ott;
        synchronized (signedIn) { ott = signedIn[OTT]; }
        player.muted(true);
        FutureTask<Void> calibration = ott == null ? null : new FutureTask<Void>(ott::prepareForPlayback, null);
        if (calibration != null) new Thread(calibration, "ott-calibration").start();
        LivePlaybackSession.PreparedSource target = player.tune();
        worker.execute(() -> {
            boolean ready = DirectRows.ready(this, ott, calibration, access);
            List<String> ids = new ArrayList<>();
            String name = "";
            if (ready) {
                try {
                    JSONArray rows = new JSONArray(DirectRows.subset(ott.stationChannelRows(""), lookup));
                    for (int c = 0; c < rows.length(); c++) {
                        JSONArray sources = rows.getJSONObject(c).getJSONArray("sources");
                        for (int s = 0; s < sources.length(); s++) {
                            String id = sources.getJSONObject(s).optString("id");
                            if (ott.ownsSource(id)) {
                                if (ids.isEmpty()) name = rows.getJSONObject(c).optString("name");
                                ids.add(id);
                            }
                        }
                    }
                } catch (Exception ignored) {
                    ids.clear();
                }
            }
            if (ids.isEmpty()) {
                target.accept(null);
                return;
            }
            String shownName = name;
            main.post(() -> {
                for (String id : ids.subList(1, ids.size())) fallbacks.add(() -> tuneP2p(ott, id));
                showPlaying(shownName);
                setFullscreen(true);
            });
            ott.prepareSource(ids.get(0), target);
        });
    }

    private void showPlaying(String name) {
        playingName = name;
        title.setText(name);
        epgLine.setText("");
        refreshGuide();
    }

    /** Polls the public guide while a channel is shown and the screen is resumed. */
    private final Runnable guidePoll = this::refreshGuide;

    private void refreshGuide() {
        main.removeCallbacks(guidePoll);
        if (!resumed || playingName == null) return;
        String answer = PublicGuide.peek(this, guideStamp);
        if ("~".equals(answer)) {
            if (guide == null) epgLine.setText("Carregando guia…");
        } else if (!answer.isEmpty()) {
            try {
                JSONObject root = new JSONObject(answer);
                guide = root.getJSONObject("channels");
                guideStamp = root.getLong("generatedAt");
            } catch (Exception ignored) {
                // A copy that does not parse keeps the earlier guide.
            }
        }
        if (guide != null) epgLine.setText(epg(guide, playingName, System.currentTimeMillis()));
        main.postDelayed(guidePoll, guide == null ? 1000L : 60000L);
    }

    /** The programme on air now for a channel name, keyed in the guide by its station key. */
    static String epg(JSONObject channels, String name, long now) {
        JSONArray programmes = channels.optJSONArray(SyncedChannelCatalog.ottStationKey(name));
        SimpleDateFormat clock = new SimpleDateFormat("HH:mm", Locale.ROOT);
        for (int i = 0; programmes != null && i < programmes.length(); i++) {
            JSONObject programme = programmes.optJSONObject(i);
            if (programme == null) continue;
            long start = programme.optLong("start"), stop = programme.optLong("stop");
            if (start <= now && now < stop) {
                return "Agora: " + programme.optString("title") + " (" + clock.format(new Date(start))
                        + "–" + clock.format(new Date(stop)) + ")";
            }
        }
        return "Sem programação no guia.";
    }

    private void playerStatus(String state, boolean muted) {
        if ("exhausted".equals(state) && !fallbacks.isEmpty()) {
            fallbacks.poll().run();
            return;
        }
        if (hasWindowFocus()) StationCover.status(this, state, muted);
        else heldStatus = state;
        if ("exhausted".equals(state)) {
            // The failed channel is no longer the one playing: choosing it again tunes it anew.
            // Full screen hides the side column, so it is left for the message to show.
            playingStream = null;
            if (fullscreen) setFullscreen(false);
            status.setText("Canal indisponível no momento.");
        } else if ("playing".equals(state)) status.setText("");
    }

    private void setFullscreen(boolean value) {
        fullscreen = value;
        side.animate().cancel();
        if (value) {
            // The player grows over the side column, at once while a sports cover is shown.
            side.animate().alpha(0f).setDuration(StationCover.expansionDuration(this))
                    .withEndAction(() -> side.setVisibility(View.GONE));
            StationCover.fullscreen(this);
        } else {
            side.setAlpha(1f);
            side.setVisibility(View.VISIBLE);
        }
    }

    private void onMain(long shown, Runnable task) {
        main.post(() -> {
            if (shown == generation && !isFinishing() && !isDestroyed()) task.run();
        });
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (!focused || heldStatus == null) return;
        String state = heldStatus;
        heldStatus = null;
        StationCover.status(this, state, player.muted());
    }

    @Override protected void onResume() {
        super.onResume();
        if (session == null || !ChannelsSession.isCurrent(this, session)) {
            finish();
            return;
        }
        resumed = true;
        guard.start();
        refreshGuide();
    }

    @Override protected void onPause() {
        resumed = false;
        main.removeCallbacks(guidePoll);
        if (guard != null) guard.stop();
        super.onPause();
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (StationCover.key(this, event)) return true;
        // The first key after a covered launch gives the sound back.
        if (player != null && event.getAction() == KeyEvent.ACTION_DOWN) player.muted(false);
        return super.dispatchKeyEvent(event);
    }

    @Override public void onBackPressed() {
        if (StationCover.back(this)) return;
        if (fullscreen) {
            setFullscreen(false);
            return;
        }
        super.onBackPressed();
    }

    @Override protected void onStop() {
        StationCover.stopped(this);
        if (player != null) player.stop();
        // Stops the engine's current tune; the P2P sign-in itself stays.
        synchronized (signedIn) {
            for (NinjaP2pBackend backend : signedIn) if (backend != null) backend.closeTask();
        }
        super.onStop();
    }

    @Override protected void onDestroy() {
        generation++;
        main.removeCallbacksAndMessages(null);
        if (guard != null) guard.close();
        if (player != null) player.release();
        if (synced != null) synced.disconnect();
        worker.shutdownNow();
        super.onDestroy();
    }
}
