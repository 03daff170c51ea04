/*
 * Drives the sign-in screen and the home hub end to end under Robolectric against the stub
 * servers. signIn types an email into LoginActivity, waits for the intent it starts and builds
 * CentralActivity from that intent. back() tears the hub down and hands LoginActivity a cancelled
 * result so its message line can be read. The page bridge is taken from the WebView's registered
 * JavaScript interface and called by reflection through call(), and the page's replies are read
 * back as the last evaluated script through script(). @Before resets the session host, signs out
 * the current session and clears any pending denial, so each test starts signed out.
 */
package com.welvarix.app.channels.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fausto.tv.Screens;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubserver.SessionHost;
import stubserver.StubServer;

/** From the launcher through sign-in to the home hub and its page bridge, against the stub servers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class HubFlowTest {
    /**
     * Kept as a field because back(), type() and message() all act on it. signIn and several tests
     * replace it with a newly built sign-in activity.
     */
    private ActivityController<LoginActivity> login;

    @Before public void start() throws Exception {
        StubServer.start();
        SessionHost.reset();
        ChannelsSession.signOut(RuntimeEnvironment.getApplication(), ChannelsSession.current(RuntimeEnvironment.getApplication()));
        ChannelsSession.consumeDenial();
    }

    @Test public void signInOpensTheHubWhosePageGetsThemesArtMediaScreensAndLogout() throws Exception {
        ActivityController<CentralActivity> hub = signIn("ana@fausto.example");
        Screens.save(login.get(), "sign-in");
        WebView page = find(hub.get().getWindow().getDecorView(), WebView.class);
        Object bridge = shadowOf(page).getJavascriptInterface("Fausto");

        // The catalogue call is found by its script prefix. It has to list the aurora and floresta
        // themes, leave the other named ids out and end with the "ready" state.
        call(bridge, "themes", false);
        String catalog = await(() -> script(page, "catalog("));
        assertTrue(catalog, catalog.contains("\"id\":\"aurora\"") && catalog.contains("\"id\":\"floresta\""));
        assertFalse(catalog, catalog.contains("brasa") || catalog.contains("antigo") || catalog.contains("inverno"));
        assertTrue(catalog, catalog.endsWith(",\"ready\")"));

        // The hub forwards a D-pad key to the page as its Android key code; 22 is
        // KEYCODE_DPAD_RIGHT.
        hub.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("window.faustoKey && faustoKey(22)", shadowOf(page).getLastEvaluatedJavascript());

        call(bridge, "art", "aurora", true, "p1");
        // JSON string escaping may write "/" as "\/", so it is undone here before the data-URI
        // prefix is checked.
        String art = await(() -> script(page, "artwork(\"p1\"")).replace("\\/", "/");
        // The substring only shortens the failure message.
        assertTrue(art.substring(0, 80), art.contains("\"data:image/jpeg;base64,/9j/"));
        Screens.save(hub.get(), "hub");

        // The host's player decodes nothing; it is told the track is six seconds long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(6000, 0));
        call(bridge, "soundtrack", "aurora");
        // Checked before any idling, so the first script the page receives is the loading state.
        assertTrue(script(page, "audio(").endsWith("(\"aurora\",\"loading\")"));
        // Polls until a later audio script has replaced the loading one.
        String audio = await(() -> script(page, "audio(") == null || script(page, "audio(").contains("loading")
                ? null : script(page, "audio("));
        assertTrue(audio, audio.endsWith("(\"aurora\",\"playing\")"));

        call(bridge, "video", "aurora");
        assertTrue(script(page, "video(").contains("\"aurora\",\"loading\""));
        // The player's TextureView is looked for in the WebView's parent, so the hub has to add it
        // beside the page.
        ViewGroup frame = (ViewGroup) page.getParent();
        await(() -> find(frame, TextureView.class));
        // No surface ever comes under the host, so the watchdog moves past the only variant.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(script(page, "video(").contains("\"aurora\",\"error\""));

        // Opening movies starts MainContentActivity and passes the catalogue kind as an extra. The
        // pause and resume then stand for the user returning to the hub.
        call(bridge, "open", "movies");
        shadowOf(Looper.getMainLooper()).idle();
        Intent movies = shadowOf(hub.get()).getNextStartedActivity();
        assertEquals("com.welvarix.app.channels.standalone.MainContentActivity", movies.getComponent().getClassName());
        assertEquals("movies", movies.getStringExtra("tq_launcher_hub_catalog_kind"));
        hub.pause().resume();

        // Logout finishes the hub. Once the hub has ended, the sign-in screen shows the signed-out
        // denial and keeps the email in its field.
        call(bridge, "logout");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hub.get().isFinishing());
        back(hub);
        assertEquals(ChannelsSession.Denial.SIGNED_OUT.message(), message());
        assertEquals("ana@fausto.example", find(login.get().getWindow().getDecorView(), EditText.class).getText().toString());
    }

    /**
     * An expiry date in the past makes the hub's next periodic check fail. The hub then finishes,
     * the session is cleared, and the sign-in screen shows the expiry text.
     */
    @Test public void anAccountThatExpiresEndsTheHubAtSignInWithItsMessage() throws Exception {
        ActivityController<CentralActivity> hub = signIn("ana@fausto.example");
        SessionHost.setAccessExpiresAt("ana@fausto.example", "2020-01-01T00:00:00Z");
        // The guard's next check, INTERVAL_MS after the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        await(() -> hub.get().isFinishing() ? true : null);
        assertNull(ChannelsSession.current(hub.get()));
        back(hub);
        assertEquals("Seu acesso venceu. Renove para voltar a assistir.", message());
    }

    /**
     * Blank and malformed emails get their messages straight after the click and start no
     * activity. Server refusals come back as the matching Denial messages, and an unknown email
     * gets its own text.
     */
    @Test public void signInRefusesBadEmailsLocallyAndShowsTheServersRefusals() throws Exception {
        login = Robolectric.buildActivity(LoginActivity.class).setup();
        assertEquals("Digite seu e-mail para entrar.", type("   "));
        assertEquals("E-mail inválido. Confira o endereço e tente novamente.", type("ana@fausto"));
        assertEquals("E-mail inválido. Confira o endereço e tente novamente.", type("ana fausto@example.com"));
        assertNull(shadowOf(login.get()).getNextStartedActivity());
        assertEquals(ChannelsSession.Denial.BLOCKED.message(), answer("carla@fausto.example"));
        // Active in the stub's data, but its accessExpiresAt has passed.
        assertEquals(ChannelsSession.Denial.EXPIRED.message(), answer("bruno@fausto.example"));
        assertEquals("Não encontramos um acesso para este e-mail.", answer("zeca@fausto.example"));
        // elisa may hold one session: a second sign-in must be confirmed by signing in again.
        assertNotNull(SessionHost.issueToken("elisa@fausto.example"));
        // Even with mixed case and a trailing space, this email meets the same account's session
        // limit.
        assertEquals(ChannelsSession.Denial.ACCESS_LIMIT.message(), answer("Elisa@Fausto.example "));
        type("elisa@fausto.example");
        await(() -> shadowOf(login.get()).getNextStartedActivity());
        // The stored session carries the lower-case email that was typed on the second attempt.
        assertEquals("elisa@fausto.example", ChannelsSession.current(login.get()).email());
    }

    @Test public void aSavedSessionIsVerifiedBeforeTheHubOpens() throws Exception {
        String token = SessionHost.issueToken("ana@fausto.example");
        ChannelsSession.save(RuntimeEnvironment.getApplication(), "ana@fausto.example", "ana@fausto.example", token, new org.json.JSONObject());
        // The next start of the process has only what save wrote to disk.
        java.lang.reflect.Field memory = ChannelsSession.class.getDeclaredField("session");
        memory.setAccessible(true);
        // The field is static, so null is passed as the target object.
        memory.set(null, null);
        login = Robolectric.buildActivity(LoginActivity.class).setup();
        assertNotNull(await(() -> shadowOf(login.get()).getNextStartedActivity()));
        assertEquals("ana@fausto.example", ChannelsSession.current(login.get()).email());
        // The same session, now blocked, is cleared with its message instead.
        SessionHost.setStatus("ana@fausto.example", "blocked");
        login = Robolectric.buildActivity(LoginActivity.class).setup();
        // Waits past the empty state and the "Verificando" state for the final message.
        assertEquals(ChannelsSession.Denial.BLOCKED.message(), await(() -> message().isEmpty() || message().startsWith("Verificando") ? null : message()));
        // restore finds nothing, because the blocked session was also removed from storage.
        assertNull(ChannelsSession.restore(login.get()));
    }

    /**
     * The hub is built from the exact intent that sign-in started, so any extras it carries reach
     * CentralActivity. Sign-in is paused and stopped first, as it would be when the hub opens on
     * top of it.
     */
    private ActivityController<CentralActivity> signIn(String email) throws Exception {
        login = Robolectric.buildActivity(LoginActivity.class).setup();
        type(email);
        Intent next = await(() -> shadowOf(login.get()).getNextStartedActivity());
        assertEquals(CentralActivity.class.getName(), next.getComponent().getClassName());
        login.pause().stop();
        return Robolectric.buildActivity(CentralActivity.class, next).setup();
    }

    /** The hub has ended: the sign-in screen gets its result and comes back. */
    private void back(ActivityController<CentralActivity> hub) {
        hub.pause().stop().destroy();
        // Delivers a cancelled result from CentralActivity, and then brings sign-in back to the
        // foreground.
        shadowOf(login.get()).receiveResult(new Intent(login.get(), CentralActivity.class), Activity.RESULT_CANCELED, null);
        login.restart().resume();
    }

    /**
     * Returns the message right after the click. That is already final for local refusals; server
     * answers need answer().
     */
    private String type(String email) {
        View decor = login.get().getWindow().getDecorView();
        find(decor, EditText.class).setText(email);
        find(decor, Button.class).performClick();
        return message();
    }

    /**
     * Skips the empty state and the "Entrando…" state until the server's answer arrives.
     */
    private String answer(String email) throws Exception {
        type(email);
        return await(() -> message().isEmpty() || message().equals("Entrando…") ? null : message());
    }

    /**
     * Reads the last child of the EditText's parent as the status line, so this depends on the
     * sign-in layout keeping that line at the end.
     */
    private String message() {
        ViewGroup column = (ViewGroup) find(login.get().getWindow().getDecorView(), EditText.class).getParent();
        return ((TextView) column.getChildAt(column.getChildCount() - 1)).getText().toString();
    }

    /**
     * Returns null unless the last evaluated script calls that tvThemes method, so await can treat
     * null as "not yet".
     */
    private static String script(WebView page, String method) {
        String last = shadowOf(page).getLastEvaluatedJavascript();
        return last != null && last.startsWith("window.tvThemes && window.tvThemes." + method) ? last : null;
    }

    /**
     * Matches on the method name only, not on argument types. If the bridge has no such method, an
     * AssertionError naming it is thrown.
     */
    private static void call(Object bridge, String name, Object... arguments) throws Exception {
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                method.invoke(bridge, arguments);
                return;
            }
        }
        throw new AssertionError(name);
    }

    /**
     * Uses a wall-clock deadline of 15 seconds. Each round idles the main looper before testing
     * the condition, then sleeps 20 ms. The first non-null value is returned.
     */
    static <T> T await(Supplier<T> condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        for (T value; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((value = condition.get()) != null) return value;
        }
        throw new AssertionError("timed out");
    }

    /**
     * Searches depth-first in child order and returns the first view of that type, or null when
     * there is none.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
