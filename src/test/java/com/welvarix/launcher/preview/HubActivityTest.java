/*
 * Runs the hub activity under Robolectric against stub servers started once per class, and signs
 * out after each test. Tests reach hub jobs by reflecting into the page's JavaScript bridge. call
 * invokes the bridge, then idles the main looper until the page is sent a reply script for that
 * call id, and either parses the result or throws. Helpers find views by type, detect the
 * channel-opening cover by its content description, and collect a channel screen's failure notice.
 * The tests cover sign-in gating, asset serving, playback and library history, sports channel
 * launches, and closing a cinema screen when access expires.
 */
package com.welvarix.launcher.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.fausto.tv.Screens;
import com.welvarix.app.channels.standalone.LoginActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubserver.SessionHost;
import stubserver.StubServer;

/** The hub screen and its bridge, signed in against the stub servers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class HubActivityTest {
    /**
     * Counter for reply ids. It is static, so ids keep rising across tests and a late reply from
     * an earlier call cannot match.
     */
    private static int calls;

    /**
     * Starts the stubs once per class. Per-test state is reset in detach instead.
     */
    @BeforeClass public static void server() throws Exception {
        StubServer.start();
    }

    /** LauncherMediaAccess attaches once per process; each test has a new Application. */
    @Before public void detach() throws Exception {
        Field attached = LauncherMediaAccess.class.getDeclaredField("attached");
        attached.setAccessible(true);
        // A null instance is used because the field is static.
        attached.set(null, null);
        // Resets the session stub so expiry or sign-in state from an earlier test does not carry
        // over.
        SessionHost.reset();
    }

    @After public void signOut() {
        // Each test starts signed out; the first test relies on this to see the login redirect.
        HubSignIn.signOut();
    }

    static HubActivity open() {
        // setup runs create, start, resume and visible, so the page and its bridge exist when this
        // returns.
        return Robolectric.buildActivity(HubActivity.class).setup().get();
    }

    /** Calls one hub job through the page bridge and waits for the page's reply. */
    static JSONObject call(HubActivity hub, String job, JSONObject args) throws Exception {
        WebView page = find(hub.getWindow().getDecorView(), WebView.class);
        // The object the page registered under the name TQHub.
        Object bridge = shadowOf(page).getJavascriptInterface("TQHub");
        Method call = bridge.getClass().getDeclaredMethod("call", String.class, String.class, String.class);
        // Lets the method be invoked even if the bridge class or method is not public.
        call.setAccessible(true);
        String id = "t" + (++calls);
        call.invoke(bridge, id, job, args.toString());
        // A reply looks like window.tqHub && tqHub.reply("t3",true,{...}). The quoted id makes the
        // prefix match only this call.
        String prefix = "window.tqHub && tqHub.reply(" + JSONObject.quote(id) + ",";
        // Up to 1500 rounds with 10 ms sleeps, about 15 s, giving background work time to post its
        // reply to the looper.
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(page).getLastEvaluatedJavascript();
            if (script != null && script.startsWith(prefix)) {
                // Drops the prefix and the closing parenthesis, leaving for example
                // true,{"state":"pending"}.
                String rest = script.substring(prefix.length(), script.length() - 1);
                // The JSON starts after the first comma, so the flag before it must contain none.
                JSONObject value = new JSONObject(rest.substring(rest.indexOf(',') + 1));
                // A false flag becomes an AssertionError holding the JSON, which callFailure
                // parses back.
                if (!rest.startsWith("true")) throw new AssertionError(job + " failed: " + value);
                return value;
            }
            Thread.sleep(10);
        }
        throw new AssertionError(job + " gave no reply");
    }

    /**
     * Depth-first search that returns the first view of the type, the root included, or null.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static boolean covered(Activity activity) {
        return cover(activity.findViewById(android.R.id.content)) != null;
    }

    private static View cover(View view) {
        // String.valueOf turns a missing description into the text null, so views without one
        // never match.
        if ("Abrindo canal".contentEquals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = cover(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test public void hubOpensForASignedInAccountOnly() throws Exception {
        HubActivity signedOut = open();
        // Without an account the hub finishes at once and starts the login screen.
        assertTrue(signedOut.isFinishing());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(signedOut).getNextStartedActivity().getComponent().getClassName());

        HubSignIn.signIn("ana@fausto.example");
        HubActivity hub = open();
        assertFalse(hub.isFinishing());
        WebView page = find(hub.getWindow().getDecorView(), WebView.class);
        assertEquals("https://app.preview.example/hub/index.html", shadowOf(page).getLastLoadedUrl());
        assertNotNull(shadowOf(page).getJavascriptInterface("TQDevice"));
        // The page's own origin serves the hub assets; other addresses get a 404.
        assertEquals("text/html", hub.serve(Uri.parse("https://app.preview.example/hub/index.html")).getMimeType());
        // A path containing .. is refused instead of resolved.
        assertEquals(404, hub.serve(Uri.parse("https://app.preview.example/hub/../x.html")).getStatusCode());
        // The QR path is refused without a matching pending key.
        assertEquals(404, hub.serve(Uri.parse("https://app.preview.example/native/hub-google-qr?key=x")).getStatusCode());
        assertEquals(404, hub.serve(Uri.parse("https://tracker.example/a.js")).getStatusCode());
        // Null rather than a 404 response: serve neither serves nor blocks this address.
        assertNull(hub.serve(Uri.parse("https://i.ytimg.com/vi/dQw4w9WgXcQ/hqdefault.jpg")));
        // A pending Google connection's QR is served at the page origin, only for its own key.
        JSONObject pending = call(hub, "google.start", new JSONObject());
        assertEquals("pending", pending.getString("state"));
        // The qrUrl returned by the start job is a page-origin address, which serve answers with
        // an image.
        assertEquals("image/png", hub.serve(Uri.parse(pending.getString("qrUrl"))).getMimeType());
        // The central feed's iptv card opens the live channels screen, not as a sports launch.
        call(hub, "sports.channels", new JSONObject());
        Intent channels = shadowOf(hub).getNextStartedActivity();
        assertEquals("com.welvarix.app.channels.ChannelsActivity", channels.getComponent().getClassName());
        // Without the sports extra, the channels screen opens normally.
        assertFalse(channels.hasExtra("com.welvarix.app.channels.SPORTS426"));
        Screens.save(hub, "hub");
    }

    /** Plays a video as the page's "Assistir" does; gives the player screen it opened. */
    private static Intent play(HubActivity hub, String id) throws Exception {
        // The title is set to the id too, so the stored entry can be matched by either.
        call(hub, "youtube.play", new JSONObject().put("video", new JSONObject().put("videoId", id).put("title", id)));
        Intent player = shadowOf(hub).getNextStartedActivity();
        assertEquals(HubPlayerActivity.class.getName(), player.getComponent().getClassName());
        // The stream URL must contain the id as a path segment.
        assertTrue(player.getStringExtra(HubPlayerActivity.EXTRA_URL).contains("/id/" + id + "/"));
        return player;
    }

    @Test public void playedVideoShowsOnContinueAndHistoryAfterRestart() throws Exception {
        HubSignIn.signIn("ana@fausto.example");
        ActivityController<HubActivity> first = Robolectric.buildActivity(HubActivity.class).setup();
        JSONObject video = new JSONObject().put("videoId", "golsRodada1").put("title", "golsRodada1");
        // Favoriting first means the later library entry must report favorite true.
        assertTrue(call(first.get(), "library.favorite", new JSONObject().put("video", video)).getBoolean("favorite"));

        // Two videos of the stub's Google data open the player, each on its own stream; the live
        // one is live, and an id the stub does not know gets the resolver's error.
        Intent play = play(first.get(), "golsRodada1");
        play(first.get(), "boloDeFuba1");
        assertTrue(call(first.get(), "youtube.live", new JSONObject().put("videoId", "jogoAoVivo1"))
                .getJSONObject("videoDetails").getBoolean("isLive"));
        // call throws an AssertionError for a false reply, so its message carries the resolver's
        // error text.
        AssertionError unknown = assertThrows(AssertionError.class, () -> play(first.get(), "semVideo001"));
        assertTrue(unknown.getMessage().contains("This video is unavailable for native playback"));

        // The player plays 30 s of the 12:31 video and records when it is left.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(play.getStringExtra(HubPlayerActivity.EXTRA_URL)),
                new ShadowMediaPlayer.MediaInfo(751_000, 0));
        ActivityController<HubPlayerActivity> player = Robolectric.buildActivity(HubPlayerActivity.class, play).setup();
        // 30 s of looper time move the playback position forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        player.pause().stop().destroy();
        // Destroying both screens ends this run before a new hub reads the library.
        first.pause().stop().destroy();

        HubActivity second = open();
        JSONObject page = null;
        // Asks up to 100 times, 20 ms apart, until the continue section has an entry, since the
        // record may be written after destroy returns.
        for (int i = 0; i < 100 && (page == null || page.getInt("total") == 0); i++) {
            Thread.sleep(20);
            page = call(second, "library.page", new JSONObject().put("section", "continue"));
        }
        assertEquals(1, page.getInt("total"));
        JSONObject item = page.getJSONArray("items").getJSONObject(0);
        assertEquals("Melhores gols da rodada", item.getString("title"));
        assertEquals(751_000, item.getLong("durationMs"));
        // A 25 to 35 s window leaves slack around the 30 s played.
        assertTrue(item.getLong("positionMs") >= 25_000 && item.getLong("positionMs") <= 35_000);
        assertTrue(item.getBoolean("favorite"));
        assertEquals("golsRodada1", call(second, "library.page", new JSONObject().put("section", "history"))
                .getJSONArray("items").getJSONObject(0).getString("videoId"));
    }

    @Test public void sportsOpeningBindsTheStationAndRevealsOnMutedPlaying() throws Exception {
        HubSignIn.signIn("ana@fausto.example");
        HubActivity hub = open();
        assertEquals("sportv1", call(hub, "sports.open", new JSONObject().put("key", "sportv1")).getString("station"));
        // The hub is covered as soon as the launch starts.
        assertTrue(covered(hub));
        Intent launch = shadowOf(hub).getNextStartedActivity();
        assertEquals("com.welvarix.app.channels.ChannelsActivity", launch.getComponent().getClassName());
        // The station key travels in the extra with an @sport: prefix.
        assertEquals("@sport:sportv1", launch.getStringExtra("com.welvarix.app.channels.SPORTS426"));

        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<? extends Activity> created = Robolectric.buildActivity(screen, launch);
        // The screen's worker drops the handoff when its check ends, so it waits until it is read.
        CountDownLatch read = new CountDownLatch(1);
        // The blocking task goes to the screen's worker before create, and the latch is released
        // only after the pending rows are read.
        ReflectionHelpers.<ExecutorService>getField(created.get(), "worker").execute(() -> {
            try {
                read.await();
            } catch (InterruptedException ignored) {
                // The screen is shutting down.
            }
        });
        Activity channels = created.create().get();
        // The channel screen is covered and holds the station ticket.
        assertTrue(covered(channels));
        Field pending = Class.forName("com.welvarix.app.channels.DirectRows").getDeclaredField("pending");
        pending.setAccessible(true);
        // pending maps each screen to its rows and is read by reflection because it is not public.
        Object rows = ((Map<?, ?>) pending.get(null)).get(channels);
        read.countDown();
        Field ticket = rows.getClass().getDeclaredField("ticket");
        ticket.setAccessible(true);
        assertEquals("sportv1", ((Sports.Station) ticket.get(rows)).checkedStation());

        // Neither playing with false nor fullscreen clears the cover; only playing with true does.
        StationCover.status(channels, "playing", false);
        StationCover.fullscreen(channels);
        assertTrue(covered(channels));
        StationCover.status(channels, "playing", true);
        assertFalse(covered(channels));
        // A key that is not a station gives status 400.
        assertEquals(400, callFailure(hub, "sports.open", new JSONObject().put("key", "youtube")));

        // A station ana.ott lacks, then a screen opening after the account changed: each notice
        // shows once the screen has window focus, and the screen closes.
        ReflectionHelpers.setField(channels, "tab", 2);
        // Selects tab 2 and signs the channel screen in with another login. The loop below waits
        // up to 10 s for the third slot of signedIn to be filled.
        ReflectionHelpers.callInstanceMethod(channels, "signIn", ClassParameter.from(String.class, "ana.ott"),
                ClassParameter.from(String.class, "canal2026"));
        Object[] signedIn = ReflectionHelpers.getStaticField(screen, "signedIn");
        for (int i = 0; i < 500 && signedIn[2] == null; i++) Thread.sleep(20);
        call(hub, "sports.open", new JSONObject().put("key", "tnt"));
        assertEquals("Não foi possível abrir o canal do jogo.", notice(shadowOf(hub).getNextStartedActivity()));
        // The engine refuses Band Sports' first owned source: the second plays, and its muted
        // "playing" reveals the channel.
        call(hub, "sports.open", new JSONObject().put("key", "bandsports"));
        ActivityController<? extends Activity> band = Robolectric.buildActivity(screen,
                shadowOf(hub).getNextStartedActivity()).setup().windowFocusChanged(true);
        // Waits until the cover is gone or the screen finishes, at most 500 rounds of 10 ms.
        for (int i = 0; i < 500 && covered(band.get()) && !band.get().isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(band.get().isFinishing());
        assertFalse(covered(band.get()));
        assertEquals("Band Sports", ReflectionHelpers.<TextView>getField(band.get(), "title").getText().toString());
        call(hub, "sports.open", new JSONObject().put("key", "sportv1"));
        launch = shadowOf(hub).getNextStartedActivity();
        // The account changes after the launch intent is made but before its screen opens.
        HubSignIn.signIn("elisa@fausto.example");
        assertEquals("Canal indisponível neste acesso", notice(launch));
    }

    /** Opens a sports launch's channel screen, lets it fail, then gives it focus; its notice. */
    private static String notice(Intent launch) throws Exception {
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        TextView status = ReflectionHelpers.getField(screen.get(), "status");
        // Waits up to 500 idle rounds for the status to show the unavailable text.
        for (int i = 0; i < 500 && !"Canal indisponível no momento.".contentEquals(status.getText()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The screen finishes only after window focus, which is when the notice appears.
        screen.windowFocusChanged(true);
        assertTrue(screen.get().isFinishing());
        return ShadowToast.getTextOfLatestToast();
    }

    static int callFailure(HubActivity hub, String job, JSONObject args) throws Exception {
        try {
            call(hub, job, args);
        } catch (AssertionError failed) {
            // Parses the JSON from the first brace of call's message; for example, "sports.open
            // failed: {"status":400}" gives 400.
            return new JSONObject(failed.getMessage().substring(failed.getMessage().indexOf('{'))).getInt("status");
        }
        // A call that succeeds is itself a failure here.
        throw new AssertionError(job + " succeeded");
    }

    @Test public void expiredAccountClosesAnOpenCinemaScreen() throws Exception {
        HubSignIn.signIn("ana@fausto.example");
        open();
        // The account's access ends three seconds from now; the launcher's owner check reads
        // that deadline when the cinema screen comes to the front.
        SessionHost.setAccessExpiresAt("ana@fausto.example",
                Instant.now().plusSeconds(3).truncatedTo(ChronoUnit.MILLIS).toString());
        ActivityController<com.welvarix.cinemacentral.MainActivity> cinema =
                Robolectric.buildActivity(com.welvarix.cinemacentral.MainActivity.class).setup();
        cinema.windowFocusChanged(true);
        // Up to 150 rounds, each moving the looper 100 ms and sleeping 20 ms, enough looper time
        // to pass the 3 s deadline.
        for (int i = 0; i < 150 && !cinema.get().isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(cinema.get().isFinishing());
        Intent next;
        StringBuilder started = new StringBuilder();
        while ((next = shadowOf(cinema.get()).getNextStartedActivity()) != null) started.append(next.getComponent().getClassName()).append(' ');
        assertTrue(started.toString(), started.toString().contains(LoginActivity.class.getName()));
    }
}
