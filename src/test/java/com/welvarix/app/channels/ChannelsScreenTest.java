/*
 * Drives ChannelsActivity under Robolectric against the stub servers, finding and clicking views
 * by their shown text and reading private fields by reflection to see what plays. Each test starts
 * from a fresh sign-in made in @Before. Screens opened through open or sportsLaunch are collected
 * so @After can pause, stop and destroy them, then disconnect every backend left in the activity's
 * static signedIn array. await polls a condition while advancing the main looper, which is how the
 * tests wait for server answers and posted UI updates.
 */
package com.welvarix.app.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.exoplayer.source.MediaSource;

import com.fausto.tv.Screens;
import com.welvarix.app.channels.standalone.ChannelsSession;
import com.welvarix.launcher.preview.Sports;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import stubserver.ChannelsHosts;
import stubserver.SessionHost;
import stubserver.StubServer;

/** The channel screen against the stub servers: list, children, guide, sports launch. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class ChannelsScreenTest {
    private static final String HLS = "https://live.fausto.example/hls/";
    /**
     * Controllers of every screen a test opened, torn down in close.
     */
    private final List<ActivityController<ChannelsActivity>> screens = new ArrayList<>();
    private Context app;

    /** Signs ana in as LoginActivity does: a token from the session server, saved as the session. */
    static ChannelsSession.Snapshot signIn(Context app, String email) throws Exception {
        return signIn(app, email, null);
    }

    /**
     * Calls ChannelsSession's private save by reflection and returns the saved snapshot. It passes
     * a fresh token from the stub session host and a verify reply carrying the email and the
     * optional OTT+ profile. Starting the stub server here lets other test classes call it
     * directly.
     */
    static ChannelsSession.Snapshot signIn(Context app, String email, JSONObject ottProfile) throws Exception {
        StubServer.start();
        // Forgets earlier tokens, so no account has reached its session limit.
        SessionHost.reset();
        Method save = ChannelsSession.class.getDeclaredMethod("save", Context.class, String.class,
                String.class, String.class, JSONObject.class);
        save.setAccessible(true);
        return (ChannelsSession.Snapshot) save.invoke(null, app, email, email, SessionHost.issueToken(email),
                new JSONObject().put("authed", true).put("email", email).put("ottProfile", ottProfile));
    }

    /**
     * Checks done every 20 ms for up to 20 seconds, each round advancing the main looper by 50 ms
     * so posted work and timers run; on timeout it fails with the given label.
     */
    static void await(String what, BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Before public void session() throws Exception {
        app = RuntimeEnvironment.getApplication();
        signIn(app, "ana@fausto.example");
    }

    @After public void close() {
        for (ActivityController<ChannelsActivity> screen : screens) screen.pause().stop().destroy();
        // signedIn is static on ChannelsActivity, so backends connected during one test would
        // outlive its screens unless disconnected here; unused slots hold null.
        for (NinjaP2pBackend backend : (NinjaP2pBackend[]) ReflectionHelpers.getStaticField(ChannelsActivity.class, "signedIn")) {
            if (backend != null) backend.disconnect();
        }
    }

    private ChannelsActivity open(Intent intent) {
        ActivityController<ChannelsActivity> screen = Robolectric.buildActivity(ChannelsActivity.class, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /**
     * Collects the text of every shown TextView under view, depth first, so tests can assert on
     * what the screen displays.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) out.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /**
     * Returns the first shown TextView, depth first, whose text equals text exactly, or null.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Waits for the labelled view to appear before clicking, since lists and buttons are filled
     * only after server answers arrive.
     */
    private static void click(ChannelsActivity screen, String text) throws Exception {
        await("button " + text, () -> find(screen.getWindow().getDecorView(), text) != null);
        find(screen.getWindow().getDecorView(), text).performClick();
    }

    /**
     * Reads the private player field and returns the URI of its current media source, or null when
     * nothing is tuned.
     */
    private static String playing(ChannelsActivity screen) {
        MediaSource source = ((LivePlaybackSession) ReflectionHelpers.getField(screen, "player")).source();
        return source == null ? null : source.getMediaItem().localConfiguration.uri.toString();
    }

    /**
     * Opens the screen with a plain intent and checks the account's list. In the children's
     * category two channels are left out, and choosing one tunes its HLS address and shows a guide
     * line starting with Agora.
     */
    @Test public void listsTheAccountsChannelsAndPlaysAChildrensChannelWithItsGuide() throws Exception {
        ChannelsActivity screen = open(new Intent(app, ChannelsActivity.class));
        View decor = screen.getWindow().getDecorView();
        await("channel list", () -> texts(decor).contains("1  TV Globo HD"));
        assertTrue(texts(decor).containsAll(Arrays.asList("Canais Abertos", "Esportes", "Filmes e Séries",
                "Infantil", "Adultos", "2  Band")));
        Screens.save(screen, "channels");

        click(screen, "Infantil");
        await("children", () -> texts(decor).contains("5  Gloob HD"));
        // Discovery Kids (source unavailable) and Nickelodeon (stale) are not admitted.
        assertTrue(texts(decor).contains("6  Cartoon Network"));
        assertFalse(texts(decor).contains("7  Discovery Kids"));
        assertFalse(texts(decor).contains("8  Nickelodeon"));

        click(screen, "5  Gloob HD");
        await("children's launch plays", () -> (HLS + "gloob/index.m3u8").equals(playing(screen)));
        await("guide line", () -> texts(decor).stream().anyMatch(t -> t.startsWith("Agora: ")));
        Screens.save(screen, "channels-kids");
    }

    /**
     * Registers children's launches with KidsChannelRepository and takes them through
     * KidsTvLaunch. A launch yields its addresses once, and an adult channel yields none. The
     * guard given at registration is consulted when the launch is taken: once it reports closed,
     * the launch yields nothing even though take's own guard is open.
     */
    @Test public void kidsLaunchHandsTheStubsAddressesOnceToTheSameSession() throws Exception {
        ChannelsSession.Snapshot snapshot = ChannelsSession.current(app);
        SyncedChannelCatalog synced = new SyncedChannelCatalog(app, snapshot);
        synced.connect("", "", "");
        String gloob = "synced_" + SyncedChannelCatalog.digest("synced:gloob");
        boolean[] open = {true};
        KidsChannelRepository.Guard screen = () -> open[0];
        ChannelsEntryAccess access = new ChannelsEntryAccess(app, snapshot);

        String launch = KidsChannelRepository.register(screen, synced, gloob, access);
        assertEquals(Arrays.asList(HLS + "gloob/index.m3u8", HLS + "gloob-sd/index.m3u8"),
                KidsTvLaunch.take(app, launch, screen));
        assertEquals("taken once", Collections.emptyList(), KidsTvLaunch.take(app, launch, screen));

        String adult = KidsChannelRepository.register(screen, synced,
                "synced_" + SyncedChannelCatalog.digest("synced:sexyhot"), access);
        assertEquals("adult stream", Collections.emptyList(), KidsTvLaunch.take(app, adult, screen));

        String closed = KidsChannelRepository.register(screen, synced, gloob, access);
        open[0] = false;
        assertEquals("closed screen", Collections.emptyList(), KidsTvLaunch.take(app, closed, () -> true));
        open[0] = true;

        // A launch registered under ana's session is gone once another account signs in.
        String earlier = KidsChannelRepository.register(screen, synced, gloob, access);
        // Signing in another account replaces the saved session, so the access made from the old
        // snapshot is no longer current and both take paths return nothing.
        signIn(app, "elisa@fausto.example");
        assertFalse(access.current());
        assertEquals(Collections.emptyList(), KidsTvLaunch.take(app, earlier, screen));
        assertNull(KidsChannelRepository.take(earlier, new ChannelsEntryAccess(app, ChannelsSession.current(app))));
    }

    /**
     * Resets PublicGuide's static cache by reflection, then checks the three answers of peek. It
     * gives ~ while a fetch runs and the guide JSON once it arrives. When the caller's stamp
     * matches and the server confirms nothing changed, it gives an empty string.
     */
    @Test public void publicGuideAnswersWaitThenTheGuideThenNothingNew() throws Exception {
        // Waits for any fetch started earlier to end before the static fields are cleared.
        await("earlier fetch ends", () -> !ReflectionHelpers.<Boolean>getStaticField(PublicGuide.class, "active"));
        for (String field : new String[] {"data", "validator"}) ReflectionHelpers.setStaticField(PublicGuide.class, field, null);
        for (String field : new String[] {"stamp", "retryAt"}) ReflectionHelpers.setStaticField(PublicGuide.class, field, 0L);
        ReflectionHelpers.setStaticField(PublicGuide.class, "readDisk", true);
        ChannelsHosts.republish();
        // guideBodies counts full guide bodies the stub has served, so the test can tell a fresh
        // download from a 304.
        int bodies = ChannelsHosts.guideBodies();
        assertEquals("~", PublicGuide.peek(app, 0));
        String[] guide = new String[1];
        await("guide", () -> !(guide[0] = PublicGuide.peek(app, 0)).equals("~"));
        JSONObject root = new JSONObject(guide[0]);
        assertEquals(1, root.getInt("schema"));
        assertEquals("Detetives do Prédio Azul", root.getJSONObject("channels").getJSONArray("gloob")
                .getJSONObject(0).getString("title"));
        // generatedAt from the body is the stamp a holder of this copy passes back to peek.
        long stamp = root.getLong("generatedAt");
        assertEquals(bodies + 1, ChannelsHosts.guideBodies());

        // The refresh sends the ETag and gets a 304: the holder of that copy hears nothing new.
        ReflectionHelpers.setStaticField(PublicGuide.class, "retryAt", 0L);
        assertEquals("~", PublicGuide.peek(app, stamp));
        await("revalidated", () -> PublicGuide.peek(app, stamp).isEmpty());
        assertEquals(bodies + 1, ChannelsHosts.guideBodies());
        assertEquals(guide[0], PublicGuide.peek(app, 0));
    }

    private ChannelsActivity sportsLaunch(String station) throws Exception {
        ActivityController<ChannelsActivity> screen = Robolectric.buildActivity(ChannelsActivity.class,
                new Intent(app, ChannelsActivity.class).putExtra(ChannelsActivity.SPORTS, "@sport:" + station)).create();
        screens.add(screen);
        // The hub binds its ticket as soon as the screen exists.
        Constructor<Sports.Station> ticket = Sports.Station.class.getDeclaredConstructor(String.class);
        ticket.setAccessible(true);
        DirectRows.bind(screen.get(), ticket.newInstance(station));
        return screen.start().postCreate(null).resume().visible().get();
    }

    /**
     * Signs in to OTT+ on the screen, first with a wrong password to see the refusal text, then
     * correctly, and checks that a chosen channel plays through the engine's local P2SUIT
     * loopback. A sports launch for the bound station then plays the same way. A launch for a
     * station with no owned OTT+ source shows the unavailable message and plays nothing.
     */
    @Test public void sportsLaunchPlaysOnlyAnOwnedOttPlusSourceOfTheBoundStation() throws Exception {
        ChannelsActivity channels = open(new Intent(app, ChannelsActivity.class));
        click(channels, "OTT+");
        View decor = channels.getWindow().getDecorView();
        ReflectionHelpers.<TextView>getField(channels, "user").setText("ana.ott");
        ReflectionHelpers.<TextView>getField(channels, "password").setText("errada");
        click(channels, "Entrar");
        await("the backend's refusal", () -> texts(decor).contains(
                "Não foi possível conectar ao OTT+. Confira o acesso e tente novamente."));
        ReflectionHelpers.<TextView>getField(channels, "password").setText("canal2026");
        click(channels, "Entrar");
        click(channels, "1  ESPN 2 [FHD]");
        await("OTT+ channel plays", () -> playing(channels) != null);
        assertTrue(playing(channels), NinjaP2pBackend.isLocalPlaybackUri(Uri.parse(playing(channels)),
                NinjaTvbusEngine.TransportSlot.P2SUIT));
        Screens.save(channels, "channels-ott");

        ChannelsActivity espn = sportsLaunch("espn2");
        await("station plays", () -> playing(espn) != null);
        assertTrue(playing(espn), NinjaP2pBackend.isLocalPlaybackUri(Uri.parse(playing(espn)),
                NinjaTvbusEngine.TransportSlot.P2SUIT));
        assertTrue(texts(espn.getWindow().getDecorView()).contains("ESPN 2 [FHD]"));

        ChannelsActivity other = sportsLaunch("premiere1");
        await("refused", () -> texts(other.getWindow().getDecorView()).contains("Canal indisponível no momento."));
        assertNull(playing(other));
    }

    /**
     * With the P2P account, a channel whose first source the engine refuses still plays from its
     * second. For a channel whose only source is refused, the status is cleared so that the
     * message showing again proves a new tune. Choosing a channel twice while it tunes switches to
     * full screen, and the failure that follows leaves it, so choosing the playing channel twice
     * enters full screen again.
     */
    @Test public void aP2pChannelWhoseFirstSourceTheEngineRefusesPlaysItsSecondAndAFailedOneIsTunedAgain() throws Exception {
        ChannelsActivity channels = open(new Intent(app, ChannelsActivity.class));
        click(channels, "P2P");
        ReflectionHelpers.<TextView>getField(channels, "user").setText("ana.p2p");
        ReflectionHelpers.<TextView>getField(channels, "password").setText("canal2026");
        click(channels, "Entrar");
        click(channels, "10  Canal Rural");
        await("second source plays", () -> playing(channels) != null);
        View decor = channels.getWindow().getDecorView();
        assertFalse(texts(decor).contains("Canal indisponível no momento."));

        // A channel whose only source the engine refuses: chosen again, it is tuned again; the
        // channel that plays goes full screen when chosen again.
        click(channels, "11  Canal Litoral");
        await("refused", () -> texts(decor).contains("Canal indisponível no momento."));
        ReflectionHelpers.<TextView>getField(channels, "status").setText("");
        click(channels, "11  Canal Litoral");
        await("tuned again", () -> texts(decor).contains("Canal indisponível no momento."));
        LivePlaybackSession player = ReflectionHelpers.getField(channels, "player");
        click(channels, "10  Canal Rural");
        await("plays again", player::playing);
        // Chosen twice while it tunes, the refused channel goes full screen; its failure leaves it.
        click(channels, "11  Canal Litoral");
        click(channels, "11  Canal Litoral");
        assertTrue(ReflectionHelpers.<Boolean>getField(channels, "fullscreen"));
        await("refused in full screen", () -> texts(decor).contains("Canal indisponível no momento."));
        click(channels, "10  Canal Rural");
        await("plays after the failure", player::playing);
        click(channels, "10  Canal Rural");
        assertTrue(ReflectionHelpers.<Boolean>getField(channels, "fullscreen"));
    }

    /**
     * Signs in another account whose verify reply carries an OTT+ profile with a server and the
     * ninja transport. It then checks that the backend in signedIn slot 2, filled by the OTT+
     * sign-in, uses the NINJA transport slot.
     */
    @Test public void ottPlusSignInUsesTheSessionsOttProfile() throws Exception {
        // fabio's verify replies name the OTT+ origin on the NINJA transport.
        signIn(app, "fabio@fausto.example", new JSONObject()
                .put("server", "https://ottplus-provider.example").put("transport", "ninja"));
        ChannelsActivity channels = open(new Intent(app, ChannelsActivity.class));
        click(channels, "OTT+");
        ReflectionHelpers.<TextView>getField(channels, "user").setText("ana.ott");
        ReflectionHelpers.<TextView>getField(channels, "password").setText("canal2026");
        click(channels, "Entrar");
        NinjaP2pBackend[] signedIn = ReflectionHelpers.getStaticField(ChannelsActivity.class, "signedIn");
        await("OTT+ signed in", () -> signedIn[2] != null);
        assertEquals(NinjaTvbusEngine.TransportSlot.NINJA, signedIn[2].transportSlot());
    }
}
