/*
 * Checks HubGooglePolicy's static allow-lists. path accepts only listed YouTube Data API query
 * shapes, and accountReadPath is a narrower subset of those. verification, completeVerification
 * and profileImage return the input unchanged or an empty string. No case here throws; refusals
 * come back as false or "".
 */
package com.welvarix.launcher.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The allow-lists for Data API paths, verification links and profile images. */
public class HubGooglePolicyTest {
    /**
     * PROBE asks whether the signed-in account subscribes to one channel; CHANNEL is appended as
     * its forChannelId.
     */
    private static final String CHANNEL = "UCEsporteAoVivoBr0000000", PROBE = "/subscriptions?part=snippet&mine=true&maxResults=1&forChannelId=";

    @Test public void dataPaths() {
        for (String allowed : new String[]{"/subscriptions?part=snippet&mine=true&maxResults=50&order=relevance&pageToken=CA5",
                "/channels?part=snippet&mine=true&maxResults=1", "/channels?part=snippet,contentDetails&id=" + CHANNEL,
                "/playlists?part=snippet,contentDetails&mine=true", "/playlistItems?part=snippet,contentDetails&playlistId=LL",
                "/videos?part=snippet,contentDetails,statistics,status&myRating=like&maxResults=10",
                "/videos?part=snippet,status,liveStreamingDetails&id=golsRodada1,jogoAoVivo1", PROBE + CHANNEL})
            assertTrue(allowed, HubGooglePolicy.path(allowed));
        // Refusals traced in order: a scheme-relative host, a repeated part parameter, mine=false,
        // maxResults over 50 or with a leading zero, a trailing &, a fragment, mine together with
        // id, a duplicated video id, the dislike rating, a space in an id, an extra parameter on
        // the live query, an unlisted resource, an extra parameter after the probe, and a
        // percent-encoded line break in a page token.
        for (String refused : new String[]{"//www.googleapis.com/youtube/v3/channels?part=snippet&mine=true",
                "/subscriptions?part=snippet&mine=true&part=snippet", "/subscriptions?part=snippet&mine=false",
                "/subscriptions?part=snippet&mine=true&maxResults=60", "/subscriptions?part=snippet&mine=true&maxResults=05",
                "/subscriptions?part=snippet&mine=true&", "/subscriptions?part=snippet&mine=true#top",
                "/channels?part=snippet&mine=true&id=" + CHANNEL, "/videos?part=snippet,contentDetails,statistics,status&id=golsRodada1,golsRodada1",
                "/videos?part=snippet,contentDetails,statistics,status&myRating=dislike", "/videos?part=snippet,status,liveStreamingDetails&id=a b",
                "/videos?part=snippet,status,liveStreamingDetails&id=golsRodada1&maxResults=1", "/activities?part=snippet&mine=true",
                PROBE + CHANNEL + "&x=1", "/subscriptions?part=snippet&mine=true&pageToken=%0A"})
            assertFalse(refused, HubGooglePolicy.path(refused));
        // Account reads leave out the subscription probe and the current-live-status query only.
        assertFalse(HubGooglePolicy.accountReadPath(PROBE + CHANNEL));
        // This exact part list is the live-status query, so it is left out of account reads.
        assertFalse(HubGooglePolicy.accountReadPath("/videos?part=snippet,status,liveStreamingDetails&id=golsRodada1"));
        // Adding contentDetails and statistics to the part list makes the same id query an account
        // read.
        assertTrue(HubGooglePolicy.accountReadPath("/videos?part=snippet,contentDetails,statistics,status,liveStreamingDetails&id=golsRodada1"));
    }

    @Test public void verificationLinksAndImages() {
        String base = "https://www.google.com/device";
        // The base link is returned exactly as given.
        assertEquals(base, HubGooglePolicy.verification(base));
        // Refusals: plain http, an explicit port even when it is the default, a query, an
        // uppercase host, a lookalike host suffix, a longer path, and userinfo.
        for (String refused : new String[]{"http://www.google.com/device", "https://www.google.com:443/device", base + "?x=1",
                "https://WWW.GOOGLE.COM/device", "https://google.com.evil.example/device", "https://www.google.com/devices", "https://u@www.google.com/device"})
            assertEquals(refused, "", HubGooglePolicy.verification(refused));
        // The complete link is kept only when its user_code equals the given code and nothing
        // follows it, neither another parameter nor a fragment.
        assertEquals(base + "?user_code=BCDF-GHJK", HubGooglePolicy.completeVerification(base + "?user_code=BCDF-GHJK", "BCDF-GHJK"));
        assertEquals("", HubGooglePolicy.completeVerification(base + "?user_code=BCDF-GHJK", "XXXX-XXXX"));
        assertEquals("", HubGooglePolicy.completeVerification(base + "?user_code=BCDF-GHJK&next=x", "BCDF-GHJK"));
        assertEquals("", HubGooglePolicy.completeVerification(base + "?user_code=BCDF-GHJK#x", "BCDF-GHJK"));
        // Profile images are kept only on the shown image host and only without a query string.
        assertEquals("https://yt3.ggpht.com/a/photo", HubGooglePolicy.profileImage("https://yt3.ggpht.com/a/photo"));
        assertEquals("", HubGooglePolicy.profileImage("https://yt3.ggpht.com/a/photo?sz=88"));
        assertEquals("", HubGooglePolicy.profileImage("https://evil.example/a.png"));
    }
}
