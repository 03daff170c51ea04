/*
 * The movies and series catalogue: a full-screen WebView page (assets/cinema/index.html) that asks
 * native code for the kind's titles through the Bridge registered as "Cinema" and opens the chosen
 * one, SeriesActivity for a series and PlayerActivity for a movie. On creation the screen binds the
 * cinema session fence to the current Channels session (its content token and e-mail; the fence
 * stays active while that session is current, and a denial clears it), runs AccessSessionGuard
 * while shown, and asks CatalogMetadataRefreshCoordinator for a refresh on entry and before
 * leaving. Back asks the page first through CatalogBack: the page answers whether it handled
 * back itself, and if it does not answer in time the same object runs as a Runnable with no value.
 * The catalogue kind comes from catalogKind(), which the two subclasses fix.
 */
package com.welvarix.cinemacentral;

import static org.json.JSONObject.quote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.welvarix.app.channels.standalone.CentralHubIdentity;
import com.welvarix.app.channels.standalone.ChannelsSession;
import com.welvarix.cinemacentral.api.OfficialApiClient;
import com.welvarix.cinemacentral.auth.AccessSessionGuard;
import com.welvarix.cinemacentral.auth.SecureTokenStore;
import com.welvarix.cinemacentral.auth.SessionCredentialFence;
import com.welvarix.cinemacentral.model.CatalogProcessedSnapshotCache;
import com.welvarix.cinemacentral.model.ContentIdentity;
import com.welvarix.cinemacentral.model.TypedCatalogCacheSnapshot;
import com.welvarix.cinemacentral.ui.TvUi;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private static final String HOME = "file:///android_asset/cinema/index.html";
    /** How long the page has to answer a back question before native code decides alone. */
    static final long BACK_ANSWER_MS = 700L;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final OfficialApiClient api = new OfficialApiClient();
    private FrameLayout frame;
    private WebView page;
    private String kind;
    private SessionCredentialFence.Credential credential;
    private SecureTokenStore store;
    private AccessSessionGuard guard;
    /**
     * The last listing shown, in page order; open(index) reads the title from here so the page
     * never hands native code an identity of its own.
     */
    private JSONArray titles = new JSONArray();
    private boolean active;
    /** Set while a title screen is being opened, until the next onResume. */
    private boolean opening;
    /** Bumped whenever a page is built or released; a bridge or back answer of another is ignored. */
    private long epoch;
    /**
     * Whether the page shows a title in full screen, and how many full-screen sessions it has
     * opened, so a back question asked during one session cannot close the next one.
     */
    private boolean fullscreen;
    private int trailerSession;
    private CatalogBack pendingBack;

    /** "movies" or "series"; null refuses the launch. The cinema's own entry shows movies. */
    protected String catalogKind() {
        return "movies";
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        kind = catalogKind();
        final ChannelsSession.Snapshot session = ChannelsSession.current(this);
        // The lease reads the session's content token; both must name the same current session.
        final CentralHubIdentity.Lease lease = CentralHubIdentity.current(this);
        if (kind == null || session == null || lease == null
                || !ChannelsSession.isCurrent(this, session)) {
            finish();
            return;
        }
        final Context app = getApplicationContext();
        credential = SessionCredentialFence.bind(lease.token, session.email(),
                () -> ChannelsSession.isCurrent(app, session)
                        && CentralHubIdentity.matches(app, lease),
                () -> CentralHubIdentity.end(app, lease, CentralHubIdentity.End.REVOKED));
        store = new SecureTokenStore(this);
        // A denied session ends this screen; LauncherMediaAccess and the hub handle sign-in. The
        // guard's denial ends the lease itself, so an expiry keeps its reason (EXPIRED).
        guard = new AccessSessionGuard(this, store::read, null, explicitExpiration -> {
            CentralHubIdentity.end(app, lease, explicitExpiration
                    ? CentralHubIdentity.End.EXPIRED : CentralHubIdentity.End.REVOKED);
            finish();
        });
        frame = new FrameLayout(this);
        frame.setBackgroundColor(TvUi.BLACK);
        setContentView(frame);
        TvUi.immersive(getWindow().getDecorView());
        CatalogMetadataRefreshCoordinator.requestAfterAppEntry(this);
    }

    @Override protected void onResume() {
        super.onResume();
        if (guard == null || !credential.active()) {
            finish();
            return;
        }
        active = true;
        opening = false;
        TvUi.immersive(getWindow().getDecorView());
        final boolean restored = page != null;
        if (!restored) showHome();
        page.onResume();
        if (restored) notifyPage("resume", "");
        guard.start();
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        final int key = event.getKeyCode();
        if ((key >= KeyEvent.KEYCODE_DPAD_UP && key <= KeyEvent.KEYCODE_DPAD_CENTER)
                || key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_NUMPAD_ENTER
                || key == KeyEvent.KEYCODE_BUTTON_A) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && ready()) {
                page.evaluateJavascript("window.cinemaKey && cinemaKey(" + key + ")", null);
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void showHome() {
        page = new WebView(this);
        page.setBackgroundColor(Color.TRANSPARENT);
        final WebSettings settings = page.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setBlockNetworkLoads(true);
        page.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, String target) {
                return !HOME.equals(target);
            }
        });
        fullscreen = false;
        page.addJavascriptInterface(new Bridge(++epoch), "Cinema");
        frame.addView(page, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        page.loadUrl(HOME);
        page.requestFocus();
    }

    private void releaseHome() {
        if (page == null) return;
        epoch++;
        frame.removeView(page);
        page.removeJavascriptInterface("Cinema");
        page.stopLoading();
        page.destroy();
        page = null;
    }

    /**
     * Asks the page once; further presses while a question is open are dropped. The answer and the
     * timeout are the same CatalogBack, and only the first of them counts.
     */
    @Override public void onBackPressed() {
        final WebView current = page;
        if (current == null || !active) {
            leave();
            return;
        }
        if (pendingBack != null || opening) return;
        final CatalogBack back = new CatalogBack(this, current, epoch, fullscreen,
                trailerSession);
        pendingBack = back;
        current.evaluateJavascript("Boolean(window.cinemaBack && cinemaBack(" + fullscreen + "))",
                back);
        main.postDelayed(back, BACK_ANSWER_MS);
    }

    /**
     * "true" means the page handled back itself (closed a panel, left full screen). Without that,
     * a full-screen session that is still the one asked about is left natively; otherwise the
     * catalogue closes. Answers about another page, or arriving after the screen went inactive,
     * change nothing.
     */
    void completeCatalogBack(CatalogBack back, String value) {
        if (back != pendingBack) return;
        pendingBack = null;
        main.removeCallbacks(back);
        if (back.view != page || back.epoch != epoch || !active || opening || isFinishing()) return;
        if ("true".equals(value)) return;
        if (back.fullscreen && fullscreen && back.trailerSession == trailerSession) {
            fullscreen = false;
            notifyPage("leaveFullscreen", "");
            return;
        }
        leave();
    }

    private void leave() {
        CatalogMetadataRefreshCoordinator.requestBeforeAppExit(this);
        finish();
    }

    @Override protected void onPause() {
        active = false;
        if (guard != null) guard.stop();
        if (page != null) page.onPause();
        super.onPause();
    }

    @Override protected void onDestroy() {
        if (pendingBack != null) main.removeCallbacks(pendingBack);
        pendingBack = null;
        if (guard != null) guard.destroy();
        executor.shutdownNow();
        releaseHome();
        if (credential != null) SessionCredentialFence.release(credential);
        super.onDestroy();
    }

    private boolean ready() {
        return active && !opening && !isFinishing() && page != null && credential != null
                && credential.active();
    }

    private void notifyPage(String method, String arguments) {
        if (ready()) page.evaluateJavascript("window.cinema && window.cinema." + method + "("
                + arguments.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029") + ")",
                null);
    }

    /**
     * Gives the listing of this epoch from the process cache, or fetches it on the executor. Only
     * the kind's titles with a name and a catalogue position are kept.
     */
    private void loadTitles(long owner, boolean refresh) {
        final String token = store.read();
        final String scope = TypedCatalogCacheSnapshot.scope(OfficialApiClient.BASE_URL, token);
        final CatalogProcessedSnapshotCache cache = CatalogProcessedSnapshotCache.process();
        final String cached = refresh ? null : cache.listing(scope, kind);
        if (cached != null) {
            try {
                showTitles(owner, new JSONArray(cached), "ok");
                return;
            } catch (JSONException ignored) {
                // Fetched again below.
            }
        }
        final long fetchedIn = cache.epoch();
        executor.execute(() -> {
            try {
                final JSONArray items = api.catalog(kind, token).optJSONArray("items");
                final JSONArray listing = new JSONArray();
                final String type = "series".equals(kind) ? "series" : "movie";
                for (int index = 0; items != null && index < items.length(); index++) {
                    final JSONObject item = items.optJSONObject(index);
                    if (item == null || !type.equals(item.optString("type"))
                            || item.optString("name", "").trim().isEmpty()
                            || item.optInt("catalogIndex", -1) < 0) continue;
                    listing.put(item);
                }
                cache.store(fetchedIn, scope, kind, listing.toString());
                runOnUiThread(() -> showTitles(owner, listing, "ok"));
            } catch (Exception error) {
                final String message = error.getMessage() == null
                        ? "Não foi possível carregar o catálogo." : error.getMessage();
                runOnUiThread(() -> showTitles(owner, new JSONArray(), message));
            }
        });
    }

    /** The page gets only what it shows: title, year, overview and audio profile. */
    private void showTitles(long owner, JSONArray listing, String status) {
        if (owner != epoch || !ready()) return;
        titles = listing;
        final JSONArray shown = new JSONArray();
        for (int index = 0; index < listing.length(); index++) {
            final JSONObject item = listing.optJSONObject(index);
            final JSONObject tmdb = item.optJSONObject("tmdb") == null ? new JSONObject()
                    : item.optJSONObject("tmdb");
            try {
                shown.put(new JSONObject().put("title", item.optString("name").trim())
                        .put("year", tmdb.optString("year", ""))
                        .put("overview", tmdb.optString("overview", item.optString("overview", "")))
                        .put("profile", ContentIdentity.normalizePlaybackProfile(
                                item.optString("playbackProfile", ""))));
            } catch (JSONException ignored) {
                // Values are strings; nothing to skip.
            }
        }
        notifyPage("titles", quote(kind) + "," + shown + "," + quote(status));
    }

    /** The catalogue item as the identity the series and player screens read. */
    static ContentIdentity identityOf(JSONObject item) throws JSONException {
        final JSONObject tmdb = item.optJSONObject("tmdb") == null ? new JSONObject()
                : item.optJSONObject("tmdb");
        final String poster = tmdb.optString("poster", "").trim();
        return ContentIdentity.fromJson(new JSONObject()
                .put("kind", item.optString("type"))
                .put("title", item.optString("name"))
                .put("overview", tmdb.optString("overview", item.optString("overview", "")))
                .put("year", tmdb.optString("year", ""))
                .put("poster", poster.isEmpty() ? item.optString("logo", "") : poster)
                .put("tmdbId", tmdb.optString("id", ""))
                .put("catalogIndex", item.optInt("catalogIndex", -1))
                .put("catalogIdentity", item.optString("catalogIdentity", ""))
                .put("playbackProfile", item.optString("playbackProfile", ""))
                .put("editorialId", item.optString("editorialId", ""))
                .put("preferEditorial", item.optBoolean("preferEditorial", false))
                .put("trailerBinding", item.optBoolean("trailerBinding", false))
                .toString());
    }

    private void open(int index) {
        final JSONObject item = titles.optJSONObject(index);
        if (item == null) return;
        final ContentIdentity identity;
        try {
            identity = identityOf(item);
        } catch (JSONException invalid) {
            notifyPage("failed", quote(invalid.getMessage()));
            return;
        }
        final Intent target = new Intent(this, "series".equals(identity.kind)
                ? SeriesActivity.class : PlayerActivity.class);
        target.putExtra("identity", identity.toJson());
        opening = true;
        startActivity(target);
    }

    private final class Bridge {
        private final long owner;

        Bridge(long value) {
            owner = value;
        }

        /** Called on a WebView thread; each method re-checks epoch and ready() on the UI thread. */
        @JavascriptInterface public void titles(boolean refresh) {
            runOnUiThread(() -> {
                if (owner == epoch && ready()) loadTitles(owner, refresh);
            });
        }

        @JavascriptInterface public void open(int index) {
            runOnUiThread(() -> {
                if (owner == epoch && ready()) MainActivity.this.open(index);
            });
        }

        /** Entering full screen starts a new full-screen session. */
        @JavascriptInterface public void fullscreen(boolean on) {
            runOnUiThread(() -> {
                if (owner != epoch || !ready()) return;
                if (on && !fullscreen) trailerSession++;
                fullscreen = on;
            });
        }
    }
}
