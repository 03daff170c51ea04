/*
 * Hosts a full-screen landscape WebView home page and connects it to native theme, video, audio
 * and session services. onResume builds the page if it is absent, onStop destroys it, and each
 * page build gets a fresh generation number. The page calls native code through the Bridge object
 * registered as "Fausto". Native code calls back through window.tvThemes methods and the faustoKey
 * and faustoBack functions. The active, opening and generation fields, together with the session
 * check in ready(), decide whether a call in either direction is still allowed through.
 */
package com.welvarix.app.channels.standalone;

import static org.json.JSONObject.quote;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also serves as the ThemeLibrary listener, so catalog and artwork results come back through
 * onArtwork and onCatalog and are forwarded to the page.
 */
public final class CentralActivity extends Activity implements ThemeLibrary.Listener {
    private static final String HOME = "file:///android_asset/central/index.html";
    private FrameLayout frame;
    private WebView page;
    private ChannelsSession.Guard guard;
    private ChannelsSession.Snapshot session;
    private ThemeLibrary library;
    private ThemeVideo backdrop;
    private ThemeAudio music;
    /**
     * active is true only between onResume and onPause, and opening is true from the moment open()
     * launches another screen until the next onResume.
     */
    private boolean active;
    private boolean opening;
    /**
     * Increases every time a page is built or released, and a Bridge or back callback whose
     * captured value no longer matches is ignored.
     */
    private long generation;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // With no current session the activity finishes before any field is set, which is why the
        // later lifecycle methods null-check their fields.
        session = ChannelsSession.current(this);
        if (session == null) {
            finish();
            return;
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        frame = new FrameLayout(this);
        frame.setBackgroundColor(0xFF070E20);
        setContentView(frame);
        // The guard's callback ends this screen, and its argument is ignored.
        guard = new ChannelsSession.Guard(this, session, ignored -> finish());
        library = new ThemeLibrary(this, session, this);
        backdrop = new ThemeVideo(frame, this::notifyVideo);
        music = new ThemeAudio(this, this::notifyAudio);
    }

    @Override protected void onResume() {
        super.onResume();
        // The session is checked again here because it may have been replaced or cleared while the
        // screen was in the background.
        if (session == null || !ChannelsSession.isCurrent(this, session)) {
            finish();
            return;
        }
        active = true;
        // Clears the flag set by open(), so input and notifications flow again after returning
        // from the launched screen.
        opening = false;
        // The page survives from onPause to onResume but is destroyed in onStop, so after a stop
        // it is built again and gets no "resume" call.
        boolean restored = page != null;
        if (!restored) showHome();
        page.onResume();
        if (restored) notifyPage("resume", "");
        guard.start();
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        // Covers the D-pad range from up through center, plus the enter keys and gamepad A. These
        // keys are always consumed, even when they are not forwarded.
        if ((key >= KeyEvent.KEYCODE_DPAD_UP && key <= KeyEvent.KEYCODE_DPAD_CENTER)
                || key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_NUMPAD_ENTER
                || key == KeyEvent.KEYCODE_BUTTON_A) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && ready()
                    && (event.getRepeatCount() == 0 || key < KeyEvent.KEYCODE_DPAD_CENTER)) {
                page.evaluateJavascript("window.faustoKey && faustoKey(" + key + ")", null);
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override public void onArtwork(String requestKey, String uri) {
        notifyPage("artwork", quote(requestKey) + "," + quote(uri));
    }

    @Override public void onCatalog(JSONArray themes, String status) {
        notifyPage("catalog", themes.toString() + "," + quote(status));
    }

    private void showHome() {
        page = new WebView(this);
        page.setBackgroundColor(Color.TRANSPARENT);
        WebSettings settings = page.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setBlockNetworkLoads(true);
        page.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, String target) {
                // Returning true cancels every navigation except the home URL, so the WebView can
                // never leave its own page.
                return !HOME.equals(target);
            }
        });
        // Incrementing before the Bridge is built ties this bridge to the page just created.
        page.addJavascriptInterface(new Bridge(++generation), "Fausto");
        frame.addView(page, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        page.loadUrl(HOME);
        page.requestFocus();
    }

    private void releaseHome() {
        if (page == null) return;
        // Incrementing first turns every Bridge of the outgoing page stale, including calls
        // already queued on the UI thread.
        generation++;
        frame.removeView(page);
        page.removeJavascriptInterface("Fausto");
        page.stopLoading();
        page.destroy();
        page = null;
    }

    @Override public void onBackPressed() {
        WebView current = page;
        if (current == null) {
            finish();
            return;
        }
        // The script runs asynchronously, so the generation is captured now. The screen closes
        // only if the same page is still shown, the screen is still active, no launch is pending,
        // and the page did not answer the string "true".
        long expected = generation;
        current.evaluateJavascript("Boolean(window.faustoBack && faustoBack())", result -> {
            if (expected == generation && active && !opening && !"true".equals(result)) finish();
        });
    }

    @Override protected void onPause() {
        active = false;
        if (backdrop != null) backdrop.stop();
        if (music != null) music.stop();
        if (guard != null) guard.stop();
        // The media and the guard are stopped outright, while the page is only paused so it can
        // resume with its state intact.
        if (page != null) page.onPause();
        super.onPause();
    }

    @Override protected void onStop() {
        // Destroying the page on every stop makes onResume rebuild it from HOME.
        releaseHome();
        super.onStop();
    }

    @Override protected void onDestroy() {
        if (library != null) library.close();
        if (backdrop != null) backdrop.close();
        if (music != null) music.close();
        if (guard != null) guard.close();
        releaseHome();
        super.onDestroy();
    }

    private boolean ready() {
        // Every call to the page and every bridge action passes through this gate. It also
        // rechecks the session, so a session that has ended blocks traffic even before the guard
        // reacts.
        return active && !opening && !isFinishing() && page != null
                && ChannelsSession.isCurrent(this, session);
    }

    private void notifyVideo(String id, String state) {
        if (ready()) notifyPage("video", quote(id) + "," + quote(state));
    }

    private void notifyAudio(String channel, String status) {
        if (ready()) notifyPage("audio", quote(channel) + "," + quote(status));
    }

    private void notifyPage(String method, String arguments) {
        if (ready()) page.evaluateJavascript("window.tvThemes && window.tvThemes." + method
                + "(" + arguments.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029") + ")", null);
    }

    private final class Bridge {
        private final long owner;

        Bridge(long value) {
            owner = value;
        }

        /**
         * JavascriptInterface methods are called on a WebView background thread, so each method
         * hands its work to the UI thread and re-checks generation and ready() there.
         */
        @JavascriptInterface public void themes(boolean refresh) {
            runOnUiThread(() -> {
                if (owner == generation && ready()) library.load(refresh);
            });
        }

        @JavascriptInterface public void art(String id, boolean poster,
                                             String requestKey) {
            // Length limits are applied on the calling thread, so oversized or null input is
            // dropped before anything is posted.
            if (id == null || requestKey == null
                    || id.length() > 64 || requestKey.length() > 48) return;
            runOnUiThread(() -> {
                if (owner == generation && ready()) library.art(id, poster, requestKey);
            });
        }

        @JavascriptInterface public void video(String id) {
            if (id == null || id.length() > 64) return;
            runOnUiThread(() -> {
                if (owner == generation && ready()) backdrop.play(id, library.videos(id));
            });
        }

        @JavascriptInterface public void soundtrack(String channel) {
            if (channel == null || channel.length() > 64) return;
            runOnUiThread(() -> {
                if (owner != generation || !ready()) return;
                JSONObject item = library.audio(channel);
                // An empty channel stops the music without any report. A non-empty channel with no
                // audio entry also stops it, then reports "error" for that channel to the page.
                if (channel.isEmpty() || item == null) {
                    music.stop();
                    if (!channel.isEmpty()) notifyPage("audio", quote(channel) + ",\"error\"");
                } else music.play(channel, item);
            });
        }

        @JavascriptInterface public void open(String destination) {
            runOnUiThread(() -> {
                if (owner != generation || !ready()) return;
                Intent target = new Intent();
                boolean supported = false;
                // Only "channels", "movies" and "series" launch anything, and any other
                // destination is ignored without a reply. Movies and series open the same screen
                // and differ only in the catalog-kind extra.
                if ("channels".equals(destination)) {
                    target.setClassName(CentralActivity.this,
                            "com.welvarix.app.channels.ChannelsActivity");
                    supported = true;
                } else if ("movies".equals(destination) || "series".equals(destination)) {
                    target.setClassName(CentralActivity.this,
                            "com.welvarix.app.channels.standalone.MainContentActivity");
                    target.putExtra("com.welvarix.app.canais.CONTENT",
                            "vod");
                    target.putExtra("tq_launcher_hub_catalog_kind", destination);
                    supported = true;
                }
                if (!supported) return;
                // Setting opening blocks keys, back and page notifications until onResume clears
                // the flag. The media are stopped so they do not play behind the new screen.
                opening = true;
                backdrop.stop();
                music.stop();
                startActivityForResult(target, 1);
                overridePendingTransition(0, 0);
            });
        }

        @JavascriptInterface public void logout() {
            runOnUiThread(() -> {
                // The screen closes only when signOut reports success.
                if (owner == generation && ready() && ChannelsSession.signOut(CentralActivity.this, session)) finish();
            });
        }
    }
}
