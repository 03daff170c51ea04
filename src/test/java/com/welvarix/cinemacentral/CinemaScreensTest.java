/*
 * Runs the hub, the movie and series catalogues, the series screen and the player as Robolectric
 * activities against the cinema and session stubs, on a 960x540 landscape configuration. Before
 * each test the cinema stub is reset, a session is signed in through CinemaTestSession, and the
 * media player shadow gives every source a 60-second length. Pages are driven by calling the
 * methods of the JavaScript interfaces their WebViews expose through reflection, and results are
 * read back from the last evaluated script, the next started intent or the view tree. The last two
 * tests change the account's access at the stubs and expect the access guard's periodic rechecks
 * to close the open screens.
 */
package com.welvarix.cinemacentral;

import static com.welvarix.cinemacentral.CinemaTestSession.await;
import static com.welvarix.cinemacentral.CinemaTestSession.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.fausto.tv.Screens;
import com.welvarix.app.channels.standalone.CentralActivity;
import com.welvarix.app.channels.standalone.ChannelsSession;
import com.welvarix.app.channels.standalone.LoginActivity;
import com.welvarix.app.channels.standalone.MainContentActivity;
import com.welvarix.cinemacentral.api.OfficialApiClient;
import com.welvarix.cinemacentral.auth.AccessSessionGuard;
import com.welvarix.cinemacentral.model.ContentIdentity;
import com.welvarix.seriescentral.model.SourceOption;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

import stubserver.CinemaHost;
import stubserver.SessionHost;

/** The catalogue, series and player screens against the cinema stub, from a signed-in session. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class CinemaScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private String token;

    @Before public void signIn() throws Exception {
        CinemaHost.reset();
        token = CinemaTestSession.signIn(app);
        // MediaInfo takes a duration of 60000 ms and a preparation delay of 0, so playback can
        // start with no wait.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
    }

    /** Asks the page's bridge for the titles and returns the script native code answered with. */
    private static String titles(Activity catalogue) throws Exception {
        // The first WebView in the tree, in views' depth-first order, is taken as the page.
        ShadowWebView page = shadowOf(views(catalogue.getWindow().getDecorView(), WebView.class).get(0));
        Object bridge = page.getJavascriptInterface("Cinema");
        Method titles = bridge.getClass().getDeclaredMethod("titles", boolean.class);
        // setAccessible lets the reflective call reach titles even when the bridge class or the
        // method is not public.
        titles.setAccessible(true);
        titles.invoke(bridge, false);
        // The answer comes back as an evaluated script, so await polls until the last one contains
        // a cinema.titles( call.
        await(() -> String.valueOf(page.getLastEvaluatedJavascript()).contains("cinema.titles("));
        return page.getLastEvaluatedJavascript();
    }

    @Test public void hubMoviesListTitlesAndBackFollowsThePage() throws Exception {
        // The hub's "movies" button, through the home page's bridge.
        Activity hub = Robolectric.buildActivity(CentralActivity.class).setup().get();
        Object home = shadowOf(views(hub.getWindow().getDecorView(), WebView.class).get(0))
                .getJavascriptInterface("Fausto");
        Method open = home.getClass().getDeclaredMethod("open", String.class);
        open.setAccessible(true);
        open.invoke(home, "movies");
        // Opening "movies" must start MainContentActivity; that same intent then builds the
        // catalogue screen.
        Intent intent = shadowOf(hub).getNextStartedActivity();
        assertEquals(MainContentActivity.class.getName(), intent.getComponent().getClassName());
        Activity movies = Robolectric.buildActivity(MainContentActivity.class, intent).setup().get();
        String script = titles(movies);
        // The script must name the movies list, hold the editorial and plain movie titles, end
        // with an "ok" argument and leave out the series title.
        assertTrue(script, script.contains("\"movies\"") && script.contains("Duna - 2021 [L]")
                && script.contains("O Último Farol") && script.endsWith("\"ok\")"));
        assertFalse(script.contains("Cidade Submersa"));
        Screens.save(movies, "cinema-movies");

        ShadowWebView page = shadowOf(views(movies.getWindow().getDecorView(), WebView.class).get(0));
        movies.onBackPressed();
        // Answering the page's back query with "true" means the page handled back itself, so a
        // second of idling leaves the screen open.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(movies.isFinishing());
        // A page that does not answer leaves the decision to native code, which closes.
        movies.onBackPressed();
        // This time nothing answers; after exactly BACK_ANSWER_MS of idling native code takes the
        // decision and finishes the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.BACK_ANSWER_MS));
        assertTrue(movies.isFinishing());
    }

    @Test public void seriesOpenSeasonsAndPlayAnEpisode() throws Exception {
        // The series catalogue is the MainActivity of the seriescentral package, not the cinema
        // one.
        Activity catalogue = Robolectric.buildActivity(com.welvarix.seriescentral.MainActivity.class).setup().get();
        String script = titles(catalogue);
        assertTrue(script, script.contains("Cidade Submersa") && !script.contains("Duna"));
        WebView web = views(catalogue.getWindow().getDecorView(), WebView.class).get(0);
        Object bridge = shadowOf(web).getJavascriptInterface("Cinema");
        Method open = bridge.getClass().getDeclaredMethod("open", int.class);
        open.setAccessible(true);
        // open(0) opens the first listed title, which must start SeriesActivity.
        open.invoke(bridge, 0);
        Intent seriesIntent = shadowOf(catalogue).getNextStartedActivity();
        assertEquals(SeriesActivity.class.getName(), seriesIntent.getComponent().getClassName());

        SeriesActivity series = Robolectric.buildActivity(SeriesActivity.class, seriesIntent).setup().get();
        // Waits for at least five buttons so the episode buttons looked up below are there.
        await(() -> views(series.getWindow().getDecorView(), Button.class).size() >= 5);
        Screens.save(series, "cinema-series");
        List<Button> buttons = views(series.getWindow().getDecorView(), Button.class);
        // Episode E03 has no source: clicking it must show the no-source message, show no load
        // error and start no activity.
        Button empty = buttons.stream().filter(b -> b.getText().toString().startsWith("E03")).findFirst().get();
        empty.performClick();
        assertTrue(views(series.getWindow().getDecorView(), TextView.class).stream().anyMatch(v ->
                v.getText().toString().contains("não possui uma fonte disponível")));
        assertFalse(views(series.getWindow().getDecorView(), TextView.class).stream().anyMatch(v ->
                v.isShown() && v.getText().toString().startsWith("Não foi possível carregar")));
        assertNull(shadowOf(series).getNextStartedActivity());

        buttons.stream().filter(b -> b.getText().toString().startsWith("E02")).findFirst().get().performClick();
        Intent playerIntent = shadowOf(series).getNextStartedActivity();
        ContentIdentity episode = ContentIdentity.fromJson(playerIntent.getStringExtra("identity"));
        // E02 must open the player with catalogue index 700, season 1, episode 2 and its episode
        // id, and with no sources in the intent.
        assertEquals(Arrays.asList(700, 1, 2, "cs-s01e02"), Arrays.asList(episode.catalogIndex,
                episode.season, episode.episode, episode.episodeId));
        assertNull(episode.sources);

        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, playerIntent).setup().get();
        // The status text is filled in asynchronously, so the test waits for "Reproduzindo" before
        // checking the server and quality label.
        await(() -> views(player.getWindow().getDecorView(), TextView.class).stream()
                .anyMatch(v -> v.getText().toString().startsWith("Reproduzindo")));
        assertTrue(views(player.getWindow().getDecorView(), TextView.class).stream().anyMatch(v ->
                v.getText().toString().equals("Reproduzindo  ·  Servidor 2  ·  4K")));
        Screens.save(player, "cinema-player");
    }

    @Test public void editorialMovieMergesItsCatalogueCopyInOrder() throws Exception {
        // The API client is called directly here, with no screen involved.
        OfficialApiClient api = new OfficialApiClient();
        JSONArray items = api.catalog("movies", token).getJSONArray("items");
        JSONObject editorial = null;
        for (int i = 0; i < items.length(); i++) {
            // The loop keeps overwriting, so the last item with an index of 1_000_000_000 or more
            // becomes the editorial movie.
            if (items.getJSONObject(i).getInt("catalogIndex") >= 1_000_000_000) editorial = items.getJSONObject(i);
        }
        List<String> published = new ArrayList<>();
        List<SourceOption> sources = api.resolveSources(MainActivity.identityOf(editorial), token,
                (list, summary, complete) -> {
                    StringBuilder line = new StringBuilder(complete + ":" + summary.optInt("sources") + ":");
                    for (SourceOption option : list) line.append(option.url.replaceAll(".*/", "")).append(' ');
                    published.add(line.toString().trim());
                });
        // One partial publication of the two editorial sources is expected, then a complete one
        // with the catalogue copy's source placed between them.
        assertEquals(Arrays.asList(
                "false:2:editorial-720.m3u8 editorial-sd.mp4",
                "true:3:editorial-720.m3u8 copy-1080p.m3u8 editorial-sd.mp4"), published);
        assertTrue(sources.get(0).curated);
    }

    /** Runs the guard's rechecks until the screen closes; the check on entry may have allowed it. */
    private static void awaitEnded(Activity screen) throws Exception {
        await(() -> {
            // Each poll moves the main looper clock on by one recheck interval, so the guard's
            // timer fires between polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AccessSessionGuard.RECHECK_INTERVAL_MS));
            return screen.isFinishing();
        });
    }

    /** Whether the sign-in screen opened now shows the session's end as an expiry. */
    private static boolean signInSaysExpired() {
        // A fresh sign-in screen is built, and the check is whether it shows the EXPIRED denial
        // message.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        return views(login.getWindow().getDecorView(), TextView.class).stream().anyMatch(v ->
                v.getText().toString().equals(ChannelsSession.Denial.EXPIRED.message()));
    }

    @Test public void revokedAccessEndsTheOpenCatalogue() throws Exception {
        Activity movies = Robolectric.buildActivity(com.welvarix.cinemacentral.MainActivity.class).setup().get();
        assertFalse(movies.isFinishing());
        // Revoking access at the stub must close the catalogue and clear the stored session.
        CinemaHost.setAccess(CinemaTestSession.EMAIL, "revoked");
        awaitEnded(movies);
        assertNull(ChannelsSession.current(app));
    }

    @Test public void expiredAccountEndsCatalogueAndPlayerAsAnExpiry() throws Exception {
        // The account's deadline passes while the catalogue is open.
        Activity movies = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A deadline in the past makes the account expired at the next recheck.
        SessionHost.setAccessExpiresAt(CinemaTestSession.EMAIL, "2020-01-01T00:00:00Z");
        awaitEnded(movies);
        assertTrue(signInSaysExpired());

        // Signed in again, the account's status turns expired while a movie plays over the catalogue.
        token = CinemaTestSession.signIn(app);
        // The catalogue is created and paused so it sits under the player; once the player ends,
        // resuming it must find it finishing too.
        ActivityController<MainActivity> catalogue = Robolectric.buildActivity(MainActivity.class).setup().pause();
        JSONObject movie = new OfficialApiClient().catalog("movies", token).getJSONArray("items").getJSONObject(0);
        // The player gets the first movie's identity as JSON in its "identity" extra.
        Intent intent = new Intent(app, PlayerActivity.class).putExtra("identity", MainActivity.identityOf(movie).toJson());
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        SessionHost.setStatus(CinemaTestSession.EMAIL, "expired");
        awaitEnded(player);
        assertTrue(catalogue.resume().get().isFinishing());
        assertTrue(signInSaysExpired());
    }
}
