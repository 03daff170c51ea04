/*
 * The launcher hub, the app's second launcher entry. It shows one WebView page, served from
 * assets/hub/ under the https://app.preview.example origin, and hands the page its jobs through one
 * bridge, TQHub: the Google connection (status, start, QR, poll, cancel, disconnect, verification
 * on touch devices), account reads and actions, the local library, YouTube play and live status,
 * the sports feeds and the opening of a sports channel. The TQDevice bridge comes from
 * MobileDevicePolicy. Each page build gets a generation number; jobs run on a worker pool with a
 * HubGoogleAccountManager.Guard that holds only while that page is shown and the account it opened
 * under is still current, and the answer goes back to the page through window.tqHub.reply. With
 * no signed-in Channels session the hub sends the user to LoginActivity.
 */
package com.welvarix.launcher.preview;

import static org.json.JSONObject.quote;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.welvarix.app.channels.DirectRows;
import com.welvarix.app.channels.standalone.LoginActivity;

import java.io.ByteArrayInputStream;
import java.io.InterruptedIOException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;

public final class HubActivity extends Activity {
    static final String ORIGIN = "https://app.preview.example";
    private static final String HOME = ORIGIN + "/hub/index.html";
    private static final String CHANNELS = "com.welvarix.app.channels.ChannelsActivity";
    /**
     * Process-wide last edition per feed address, so a hub opened again reuses an edition that is
     * not yet due instead of downloading it.
     */
    private static final Map<String, Sports.Edition> EDITIONS = new ConcurrentHashMap<>();

    private final ExecutorService work = Executors.newFixedThreadPool(3);
    /**
     * Resolvers with a request in progress, cancelled when their page goes away.
     */
    private final Set<HubYoutubeResolver> resolving = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private Session session;
    /**
     * The account the hub shows; a different revision on resume wipes the Google connection of
     * the previous owner and rebuilds the page.
     */
    private volatile Session.Snapshot owner;
    private HubGoogleAccountManager google;
    private FrameLayout frame;
    private WebView page;
    /**
     * Raised on every page build and release, so guards and replies of an older page fail.
     */
    private volatile long generation;
    /**
     * The flow stamp the last start, cancel or disconnect was admitted with; polls use it.
     */
    private volatile long flow;
    private Application.ActivityLifecycleCallbacks opening;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Creating the Session attaches LauncherMediaAccess for the whole process.
        session = new Session(this);
        if (!session.loggedIn()) {
            signIn();
            return;
        }
        owner = session.snapshot();
        google = new HubGoogleAccountManager(this);
        Programacao.attach(this);
        frame = new FrameLayout(this);
        frame.setBackgroundColor(0xFF0B1020);
        setContentView(frame);
        MobileDevicePolicy.applyBrowse(this);
    }

    @Override protected void onResume() {
        super.onResume();
        if (google == null) return;
        if (!session.loggedIn()) {
            signIn();
            return;
        }
        Session.Snapshot current = session.snapshot();
        if (current.revision != owner.revision) {
            // Another account signed in while the hub was away: nothing of the previous owner's
            // connection may stay, and the page is built again for the new one.
            google.ownerChanged();
            owner = current;
            releasePage();
        }
        if (page == null) showPage();
        page.onResume();
    }

    @Override protected void onPause() {
        if (page != null) page.onPause();
        super.onPause();
    }

    @Override protected void onStop() {
        StationCover.stopped(this);
        super.onStop();
    }

    @Override protected void onDestroy() {
        releasePage();
        if (opening != null) getApplication().unregisterActivityLifecycleCallbacks(opening);
        opening = null;
        work.shutdownNow();
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        WebView current = page;
        if (current == null) {
            finish();
            return;
        }
        // The page closes its own panels first and answers "true" when it did.
        long expected = generation;
        current.evaluateJavascript("Boolean(window.tqHub && tqHub.back())", result -> {
            if (expected == generation && !"true".equals(result)) finish();
        });
    }

    private void signIn() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    private void showPage() {
        page = new WebView(this);
        page.setBackgroundColor(Color.TRANSPARENT);
        WebSettings settings = page.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        page.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The page never navigates away from its own document.
                return !HOME.equals(request.getUrl().toString());
            }

            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return serve(request.getUrl());
            }

            @Override public void onPageFinished(WebView view, String url) {
                // A new document starts without the safe-area variables, so they are sent again.
                MobileDevicePolicy.refreshWebInsets(view);
            }
        });
        long built = ++generation;
        page.addJavascriptInterface(new Bridge(built), "TQHub");
        MobileDevicePolicy.installBridge(page);
        frame.addView(page, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        page.loadUrl(HOME);
        page.requestFocus();
    }

    private void releasePage() {
        if (page == null) return;
        // Raising the generation first turns every guard of the outgoing page stale, then the
        // Google flow is left (a persisted mobile code stays) and running reads are cancelled.
        generation++;
        google.abandonFlow();
        for (HubYoutubeResolver resolver : resolving) resolver.cancel();
        frame.removeView(page);
        page.removeJavascriptInterface("TQHub");
        page.removeJavascriptInterface("TQDevice");
        page.stopLoading();
        page.destroy();
        page = null;
    }

    /**
     * Answers the page's own origin: the QR of the current device code, and the hub assets.
     * Thumbnails on the YouTube and Google image hosts and sports banners load from the network;
     * every other address is refused with a 404.
     */
    WebResourceResponse serve(Uri uri) {
        String host = uri.getHost();
        String path = uri.getPath();
        if (!"https".equals(uri.getScheme()) || host == null || path == null) return missing();
        if ("app.preview.example".equals(host)) {
            if ("/native/hub-google-qr".equals(path)) {
                byte[] png = google.qr(uri.getQueryParameter("key"));
                if (png == null) return missing();
                WebResourceResponse response = new WebResourceResponse("image/png", null,
                        new ByteArrayInputStream(png));
                response.setResponseHeaders(Collections.singletonMap("Cache-Control", "no-store"));
                return response;
            }
            if (!path.matches("/hub/[a-z0-9_-]+\\.(?:html|js|css|svg)")) return missing();
            String name = path.substring(1);
            String type = name.endsWith(".html") ? "text/html" : name.endsWith(".js") ? "text/javascript"
                    : name.endsWith(".css") ? "text/css" : "image/svg+xml";
            try {
                return new WebResourceResponse(type, "UTF-8", getAssets().open(name));
            } catch (Exception absent) {
                return missing();
            }
        }
        String address = uri.toString();
        boolean image = host.matches("i9?\\.ytimg\\.com|img\\.youtube\\.com|yt3\\.ggpht\\.com"
                + "|yt3\\.googleusercontent\\.com|lh3\\.googleusercontent\\.com");
        return image || Programacao.banner(address) ? null : missing();
    }

    private static WebResourceResponse missing() {
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    /**
     * The feed behind a page name, with its byte limit and refresh period.
     */
    private static Sports.Feed feed(String name) throws Exception {
        switch (name) {
            case "central": return new Sports.Feed(Programacao.CENTRAL, 524288, 5 * 60_000);
            case "games": return new Sports.Feed(Programacao.GAMES, 253952, 3 * 60_000);
            case "results": return new Sports.Feed(Programacao.RESULTS, 253952, 10 * 60_000);
            default: throw new OfficialClient.ApiError(400, "unknown_feed");
        }
    }

    /**
     * The edition in memory, else the cached one; a missing or due edition is downloaded,
     * rescheduled and cached. A failed download keeps the earlier edition when there is one.
     */
    static JSONObject sports(String name) throws Exception {
        Sports.Feed feed = feed(name);
        long now = System.currentTimeMillis();
        Sports.Edition edition = EDITIONS.get(feed.url);
        if (edition == null) {
            edition = Programacao.restore(feed);
            if (edition != null) Programacao.schedule(feed, edition, new JSONObject(edition.json), now);
        }
        if (edition == null || now >= edition.refresh) {
            try {
                JSONObject body = Programacao.fetch(feed);
                edition = new Sports.Edition(feed, body, now);
                Programacao.schedule(feed, edition, body, now);
                Programacao.save(feed, edition);
            } catch (InterruptedIOException stopped) {
                throw stopped;
            } catch (Exception failed) {
                if (edition == null || Thread.currentThread().isInterrupted()) throw failed;
            }
        }
        EDITIONS.put(feed.url, edition);
        return new JSONObject().put("feed", name).put("generated", edition.generated)
                .put("refresh", edition.refresh).put("body", new JSONObject(edition.json));
    }

    /**
     * Covers the hub, starts the channel screen with the sports extra and, once that screen has
     * built its content, covers it too and hands it the station. The channel screen forwards its
     * player status to StationCover, which reveals it on muted playing or leaves.
     */
    private void openStation(Sports.Station station) {
        String key = station.checkedStation();
        if (key == null || isFinishing()) return;
        Application application = getApplication();
        if (opening != null) application.unregisterActivityLifecycleCallbacks(opening);
        StationCover cover = new StationCover(this);
        Session.Snapshot expected = owner;
        opening = new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityPostCreated(Activity activity, Bundle state) {
                if (!CHANNELS.equals(activity.getClass().getName())) return;
                application.unregisterActivityLifecycleCallbacks(this);
                if (opening == this) opening = null;
                // A channel screen that opened under another account than the one that chose the
                // game is told the channel is not in this access and closes.
                // Both notices need the channel screen's window focus, so they wait for it.
                if (!session.current(expected)) {
                    onFocus(activity, new StationReturn(activity)::report);
                    return;
                }
                cover.attach(activity);
                DirectRows.bind(activity, station);
                // Signed out meanwhile: the channel screen cannot log in to the channel.
                if (!session.loggedIn()) onFocus(activity, () -> cover.resolve(false));
            }

            @Override public void onActivityCreated(Activity activity, Bundle state) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        };
        application.registerActivityLifecycleCallbacks(opening);
        // The extra carries the station as the channel screen's lookup key ("@sport:" + key).
        Intent target = new Intent().setClassName(this, CHANNELS)
                .putExtra("com.welvarix.app.channels.SPORTS426", "@sport:" + key);
        try {
            startActivity(target);
            overridePendingTransition(0, 0);
        } catch (ActivityNotFoundException | SecurityException failed) {
            application.unregisterActivityLifecycleCallbacks(opening);
            opening = null;
            cover.abort();
        }
    }

    /**
     * Runs a job once a screen has window focus, which a device gives it after it shows.
     */
    private static void onFocus(Activity activity, Runnable job) {
        View decor = activity.getWindow().getDecorView();
        decor.getViewTreeObserver().addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {
            @Override public void onWindowFocusChanged(boolean focused) {
                if (!focused) return;
                decor.getViewTreeObserver().removeOnWindowFocusChangeListener(this);
                job.run();
            }
        });
    }

    /**
     * Runs a job on the UI thread from a worker and waits for its answer.
     */
    private <T> T onUi(Callable<T> job) throws Exception {
        FutureTask<T> task = new FutureTask<>(job);
        runOnUiThread(task);
        return task.get();
    }

    private final class Bridge {
        private final long built;

        Bridge(long value) {
            built = value;
        }

        /**
         * One entry for every hub job: the page names the job, passes its arguments as JSON and
         * gets window.tqHub.reply(id, ok, value) later. Oversized or malformed calls are dropped
         * on the calling thread.
         */
        @JavascriptInterface public void call(String id, String job, String arguments) {
            if (id == null || job == null || id.length() > 40 || job.length() > 40
                    || arguments != null && arguments.length() > 65536) return;
            Session.Snapshot expected = owner;
            HubGoogleAccountManager.Guard guard = () -> built == generation && !isFinishing()
                    && !isDestroyed() && session.current(expected);
            if (!guard.current()) return;
            try {
                work.execute(() -> {
                    JSONObject value;
                    boolean ok;
                    try {
                        value = run(job, new JSONObject(arguments == null || arguments.isEmpty()
                                ? "{}" : arguments), guard);
                        ok = true;
                    } catch (InterruptedIOException | InterruptedException stale) {
                        return;
                    } catch (OfficialClient.ApiError error) {
                        value = failure(error.status, error.code, error.getMessage());
                        ok = false;
                    } catch (Exception error) {
                        value = failure(0, "unavailable", error.getMessage());
                        ok = false;
                    }
                    if (guard.current()) reply(id, ok, value);
                });
            } catch (RuntimeException closed) {
                // The pool is shut down with the hub; a late call gets no answer.
            }
        }

        private JSONObject failure(int status, String code, String message) {
            try {
                return new JSONObject().put("status", status).put("code", code == null ? "" : code)
                        .put("message", message == null ? "" : message);
            } catch (Exception ignored) {
                return new JSONObject();
            }
        }

        private void reply(String id, boolean ok, JSONObject value) {
            runOnUiThread(() -> {
                if (built != generation || page == null) return;
                page.evaluateJavascript(("window.tqHub && tqHub.reply(" + quote(id) + "," + ok + ","
                        + value + ")").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029"), null);
            });
        }

        private JSONObject run(String job, JSONObject args, HubGoogleAccountManager.Guard guard) throws Exception {
            switch (job) {
                case "google.status": return google.readyStatus(guard);
                case "google.start": {
                    long admitted = google.admit("start");
                    flow = admitted;
                    return google.start(guard, admitted);
                }
                case "google.poll": return google.poll(guard, flow);
                case "google.cancel": {
                    long admitted = google.admit("cancel");
                    flow = admitted;
                    return google.canceled(admitted);
                }
                case "google.disconnect": {
                    long admitted = google.admit("disconnect");
                    flow = admitted;
                    return google.disconnected(admitted);
                }
                case "google.verify": {
                    int status = onUi(() -> google.launchVerification(HubActivity.this, guard, flow));
                    return new JSONObject().put("status", status);
                }
                case "google.read": return google.read(args.optString("path", ""), guard);
                case "google.action": return google.action(args.getJSONObject("operation"), guard);
                case "library.page": return google.library(guard).page(args.optString("section", ""),
                        args.optInt("offset", 0), args.optInt("limit", 20));
                case "library.favorite": return new JSONObject().put("favorite",
                        google.library(guard).toggleFavorite(args.getJSONObject("video")));
                case "library.priority": {
                    boolean enabled = args.optBoolean("enabled", false);
                    google.library(guard).setPriority(args.optString("channelId", ""), enabled);
                    return new JSONObject().put("priority", enabled);
                }
                case "library.signals": return new JSONObject().put("items", google.library(guard).signals());
                case "youtube.play": return play(args.getJSONObject("video"), guard);
                case "youtube.live": {
                    HubYoutubeResolver resolver = new HubYoutubeResolver();
                    resolving.add(resolver);
                    try { return resolver.currentLiveReply(args.optString("videoId", "")); }
                    finally { resolving.remove(resolver); }
                }
                case "sports.channels": {
                    // The central feed's iptv card: the live channels screen, not a sports launch.
                    onUi(() -> {
                        if (guard.current()) startActivity(new Intent().setClassName(HubActivity.this, CHANNELS));
                        return null;
                    });
                    return new JSONObject();
                }
                case "sports.feed": return sports(args.optString("feed", ""));
                case "sports.open": {
                    Sports.Station station = new Sports.Station(args.optString("key", ""));
                    if (station.checkedStation() == null) throw new OfficialClient.ApiError(400, "station_unavailable");
                    onUi(() -> {
                        if (guard.current()) openStation(station);
                        return null;
                    });
                    return new JSONObject().put("station", station.checkedStation());
                }
                default: throw new OfficialClient.ApiError(400, "unknown_job");
            }
        }

        /**
         * Resolves the video to its approved manifest and opens the player with it; the item the
         * player records in the library takes the resolver's title, channel and live flag over the
         * page's.
         */
        private JSONObject play(JSONObject video, HubGoogleAccountManager.Guard guard) throws Exception {
            HubYoutubeResolver resolver = new HubYoutubeResolver();
            resolving.add(resolver);
            HubYoutubeResolver.Result result;
            try { result = resolver.resolve(video.optString("videoId", "")); }
            finally { resolving.remove(resolver); }
            JSONObject item = new JSONObject(video.toString()).put("isLive", result.live);
            if (!result.title.trim().isEmpty()) item.put("title", result.title);
            if (!result.channelId.isEmpty()) item.put("channelId", result.channelId).put("channelTitle", result.channelTitle);
            if (HubLibraryState.canonical(item) == null) throw new OfficialClient.ApiError(422, "video_unavailable");
            onUi(() -> {
                if (guard.current()) startActivity(new Intent(HubActivity.this, HubPlayerActivity.class)
                        .putExtra(HubPlayerActivity.EXTRA_URL, result.url)
                        .putExtra(HubPlayerActivity.EXTRA_VIDEO, item.toString()));
                return null;
            });
            return new JSONObject().put("videoId", result.videoId).put("live", result.live);
        }
    }
}
