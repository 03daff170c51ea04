/*
 * Exercises the Google device-code connection against stub servers. Each test signs in, builds a
 * new manager, and drives admit, start and poll, answering the user code through the stub
 * verification page over HTTPS. Polls are spaced by real 5 s sleeps because the manager asks the
 * broker again only after its interval. Once connected, reads and actions go through the Data API
 * stub. The tests check token refresh, page paths taken from the hub script, subscription and
 * rating round trips, rejected requests, and how denial, replacement, expiry and lost grants end
 * the flow.
 */
package com.welvarix.launcher.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.LauncherHosts;
import stubserver.SessionHost;
import stubserver.StubServer;

/** Google device-code connection as the hub drives it, against the stub broker, page and Data API. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class HubGoogleAccountManagerTest {
    static final String USER = "ana@fausto.example";
    /**
     * First page of the user's subscriptions, five items at a time; the stub then reports CA5 as
     * the next page token.
     */
    private static final String MINE = "/subscriptions?part=snippet&mine=true&maxResults=5";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Guard that always answers true, passed to every start, poll, read and action here.
     */
    private final HubGoogleAccountManager.Guard live = () -> true;
    private HubGoogleAccountManager google;

    /**
     * Resets both stubs and signs in before each test, so flows and grants from earlier tests are
     * gone.
     */
    @Before public void signedIn() throws Exception {
        StubServer.start();
        LauncherHosts.reset();
        SessionHost.reset();
        HubSignIn.signIn(USER);
        google = new HubGoogleAccountManager(app);
    }

    private static String http(String method, String url, String body, String type) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", type);
        // Writes the whole body before asking for the status, which sends the request.
        try (OutputStream output = connection.getOutputStream()) { output.write(body.getBytes(StandardCharsets.UTF_8)); }
        int status = connection.getResponseCode();
        // Bodies for status 400 and above come from the error stream.
        String text = new String((status < 400 ? connection.getInputStream() : connection.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
        // Anything but 200 fails with its status and body, so a rejected answer on the page stops
        // the test.
        if (status != 200) throw new AssertionError(status + " " + text);
        return text;
    }

    /** Answers the code at the stub's verification page for the data's first Google account. */
    private static void verificationPage(String userCode, String decision) throws Exception {
        // The decision is allow or deny, sent as a form field with the code.
        http("POST", "https://www.google.com/device", "user_code=" + userCode + "&account=marina.alves%40example.com&decision=" + decision,
                "application/x-www-form-urlencoded");
    }

    /** The broker is asked again only once the interval (5 s, on the real clock) has passed. */
    private JSONObject pollAfterInterval(long flow) throws Exception {
        // 5050 ms, just over the 5 s interval, so this poll reaches the broker.
        Thread.sleep(5_050);
        return google.poll(live, flow);
    }

    /** A Data API path the hub page reads with, as hub.js names it. */
    private String pagePath(String name) throws Exception {
        String script = new String(app.getAssets().open("hub/hub.js").readAllBytes(), StandardCharsets.UTF_8);
        // Takes the quoted text of a line var NAME = '...' in the script; the test fails if the
        // name is absent.
        Matcher path = Pattern.compile("var " + name + " = '([^']+)'").matcher(script);
        assertTrue(name, path.find());
        return path.group(1);
    }

    private void connect() throws Exception {
        // admit gives the flow id that start and poll must both be given.
        long flow = google.admit("start");
        verificationPage(google.start(live, flow).getString("userCode"), "allow");
        assertEquals("connected", pollAfterInterval(flow).getString("state"));
    }

    @Test public void connectsAfterApprovalAndReadsSubscriptions() throws Exception {
        long flow = google.admit("start");
        JSONObject pending = google.start(live, flow);
        assertEquals("pending", pending.getString("state"));
        byte[] png = google.qr(Uri.parse(pending.getString("qrUrl")).getQueryParameter("key"));
        // The first eight bytes must equal a fixed image header.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, Arrays.copyOf(png, 8));
        // Any key other than the pending flow's gets null.
        assertNull(google.qr("another-key"));
        // Before approval the broker keeps the code pending; polling early does not reach it.
        assertEquals("pending", pollAfterInterval(flow).getString("state"));
        verificationPage(pending.getString("userCode"), "allow");
        // Already approved, but polled right after the last poll, so the broker is not asked and
        // the state stays pending.
        assertEquals("pending", google.poll(live, flow).getString("state"));
        JSONObject connected = pollAfterInterval(flow);
        assertEquals("connected", connected.getString("state"));
        assertEquals("Marina Alves", connected.getJSONObject("profile").getString("name"));
        assertEquals("connected", google.status().getString("state"));
        JSONObject mine = google.read(MINE, live);
        JSONArray items = mine.getJSONArray("items");
        assertEquals(5, items.length());
        assertEquals("Esporte Ao Vivo", items.getJSONObject(0).getJSONObject("snippet").getString("title"));
        // Five items and a page token show that more remain.
        assertEquals("CA5", mine.getString("nextPageToken"));
        // The page's other reads: liked videos, playlists, a playlist's items and those videos.
        assertEquals(3, google.read(pagePath("LIKED"), live).getJSONArray("items").length());
        JSONObject playlist = google.read(pagePath("PLAYLISTS"), live).getJSONArray("items").getJSONObject(0);
        assertEquals("Receitas para o fim de semana", playlist.getJSONObject("snippet").getString("title"));
        // The playlist items path ends open so the playlist id can be appended. VIDEOS is used the
        // same way with a comma-separated id list, and index 1 is the second id's video.
        JSONArray entries = google.read(pagePath("PLAYLIST_ITEMS") + playlist.getString("id"), live).getJSONArray("items");
        String ids = entries.getJSONObject(0).getJSONObject("contentDetails").getString("videoId") + ","
                + entries.getJSONObject(1).getJSONObject("contentDetails").getString("videoId");
        JSONObject video = google.read(pagePath("VIDEOS") + ids, live).getJSONArray("items").getJSONObject(1);
        assertEquals("feijoada001", video.getString("id"));
        assertEquals("UCCozinhaDaVovo000000000", video.getJSONObject("snippet").getString("channelId"));
    }

    @Test public void connectionRefreshesActsAndEndsWithItsGrant() throws Exception {
        connect();
        // An access token the API no longer takes is refreshed once and the read repeated.
        LauncherHosts.expireAccessTokens();
        // After the single refresh, the page after CA5 holds one item.
        assertEquals(1, google.read(MINE + "&pageToken=CA5", live).getJSONArray("items").length());
        // Asks for one subscription filtered to this channel, so it lists the new subscription
        // only while it exists.
        String channel = "UCPedroLimaCanal00000000", probe = "/subscriptions?part=snippet&mine=true&maxResults=1&forChannelId=" + channel;
        JSONObject done = google.action(new JSONObject().put("type", "subscribe").put("channelId", channel), live);
        assertEquals(done.getString("subscriptionId"), google.read(probe, live).getJSONArray("items").getJSONObject(0).getString("id"));
        google.action(new JSONObject().put("type", "unsubscribe").put("subscriptionId", done.getString("subscriptionId")), live);
        assertEquals(0, google.read(probe, live).getJSONArray("items").length());
        // A rating moves the video in and out of the liked videos the page reads.
        JSONObject rate = new JSONObject().put("type", "rate").put("videoId", "feijoada001").put("rating", "like");
        google.action(rate, live);
        assertEquals("feijoada001", google.read(pagePath("LIKED"), live).getJSONArray("items").getJSONObject(0).getString("id"));
        // Rating none removes the like, leaving the original three liked videos.
        google.action(rate.put("rating", "none"), live);
        assertEquals(3, google.read(pagePath("LIKED"), live).getJSONArray("items").length());
        // A channel id of this form is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> google.action(new JSONObject().put("type", "subscribe").put("channelId", "UC1"), live));
        // A path outside the reads the manager allows is refused too.
        assertThrows(IllegalArgumentException.class, () -> google.read("/activities?part=snippet&mine=true", live));
        // The broker forgets every grant: the API refuses the token and the refresh is invalid_grant.
        LauncherHosts.reset();
        OfficialClient.ApiError error = assertThrows(OfficialClient.ApiError.class, () -> google.read(MINE, live));
        // With the grant gone, the read fails with 409 and google_connection_required, and the
        // status drops to disconnected.
        assertEquals(409, error.status);
        assertEquals("google_connection_required", error.code);
        assertEquals("disconnected", google.status().getString("state"));
    }

    @Test public void deniedReplacedAndExpiredCodesEndTheFlow() throws Exception {
        long first = google.admit("start");
        verificationPage(google.start(live, first).getString("userCode"), "deny");
        assertEquals("denied", pollAfterInterval(first).getString("state"));
        // A newer start ends the older flow; the newer code runs out unanswered.
        long older = google.admit("start");
        google.start(live, older);
        long newer = google.admit("start");
        google.start(live, newer);
        // Polling the replaced flow throws InterruptedIOException instead of returning a state.
        assertThrows(InterruptedIOException.class, () -> google.poll(live, older));
        // Expires every device code at the broker, so the next poll after the interval reports
        // expired.
        LauncherHosts.expireDeviceCodes();
        assertEquals("expired", pollAfterInterval(newer).getString("state"));
        assertEquals("disconnected", google.status().getString("state"));
    }
}
