/*
 * Exercises the store that turns a device sign-in pending record into a saveable form and seals it
 * for one session. forSave checks the record and adds an elapsed-clock expiry, taking the wall
 * clock, the elapsed clock and a last int that the test's own comment calls the boot. seal and
 * open encrypt it under an AES key, with a binding built from a package name, a number and a token
 * as associated data. forRestore checks the saved form against fresh clock readings, and every
 * refusal is an exception.
 */
package com.welvarix.launcher.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONObject;
import org.junit.Test;

/** The pending record's sealing to one session and its clock rules. */
public class HubGooglePendingStoreTest {
    /**
     * NOW is a wall-clock reading and ELAPSED an elapsed-clock reading taken at the same moment;
     * every expiry below is an offset from these.
     */
    private static final long NOW = 1_800_000_000_000L, ELAPSED = 50_000L;
    private static final String URL = "https://www.google.com/device";

    /**
     * nextPollAt is set one millisecond past the expiry, so restore has to clamp it back.
     */
    private static JSONObject record(long expiresAt) throws Exception {
        return new JSONObject().put("handle", "dev-1").put("userCode", "BCDF-GHJK").put("verificationUrl", URL)
                .put("verificationUriComplete", URL + "?user_code=BCDF-GHJK").put("subject", "ab".repeat(32))
                .put("expiresAt", expiresAt).put("interval", 5).put("nextPollAt", expiresAt + 1);
    }

    @Test public void sealedRecordOpensOnlyForItsSession() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey key = generator.generateKey();
        // The binding is used as associated data, so the frame opens only with the same package,
        // number and token.
        byte[] aad = HubGooglePendingStore.binding("com.fausto.tv", 7, "token-a");
        byte[] frame = HubGooglePendingStore.seal(HubGooglePendingStore.forSave(record(NOW + 600_000), NOW, ELAPSED, 3), key, aad);
        JSONObject opened = HubGooglePendingStore.open(frame, key, aad);
        assertEquals("dev-1", opened.getString("handle"));
        // The elapsed expiry is the save-time elapsed reading plus the remaining wall time: 50_000
        // + (NOW + 600_000 − NOW) = 650_000.
        assertEquals(ELAPSED + 600_000, opened.getLong("expiresElapsed"));
        for (byte[] other : new byte[][]{HubGooglePendingStore.binding("com.fausto.tv", 7, "token-b"),
                HubGooglePendingStore.binding("com.fausto.tv", 8, "token-a"), HubGooglePendingStore.binding("other.app", 7, "token-a")})
            assertThrows(Exception.class, () -> HubGooglePendingStore.open(frame, key, other));
        byte[] flipped = frame.clone();
        // Flipping one bit of the last byte must make authentication fail.
        flipped[flipped.length - 1] ^= 1;
        assertThrows(Exception.class, () -> HubGooglePendingStore.open(flipped, key, aad));
        // A frame with one extra trailing byte is refused too, not read up to its old length.
        assertThrows(Exception.class, () -> HubGooglePendingStore.open(Arrays.copyOf(frame, frame.length + 1), key, aad));
    }

    @Test public void restoreFollowsTheElapsedClockOfTheSameBoot() throws Exception {
        JSONObject saved = HubGooglePendingStore.forSave(record(NOW + 600_000), NOW, ELAPSED, 3);
        // One second later on both clocks, with the same boot value, still counts as the same
        // boot.
        JSONObject restored = HubGooglePendingStore.forRestore(saved, NOW + 1_000, ELAPSED + 1_000, 3);
        // nextPollAt is clamped to the expiry, the complete URL kept for its own code.
        assertEquals(NOW + 600_000, restored.getLong("nextPollAt"));
        assertEquals(URL + "?user_code=BCDF-GHJK", restored.getString("verificationUriComplete"));
        // Another boot, an elapsed clock before the save or at the expiry, and a wall clock past
        // the expiry all refuse; moving the wall clock back does not extend the elapsed window.
        long[][] refused = {{NOW, ELAPSED, 4}, {NOW, ELAPSED - 1, 3}, {NOW - 3_600_000, ELAPSED + 600_000, 3}, {NOW + 600_000, ELAPSED + 1, 3}};
        // Traced cases: boot 4 instead of 3; an elapsed clock 1 ms before the save; the wall clock
        // an hour back but the elapsed clock exactly at 650_000, the expiry; the wall clock
        // exactly at the expiry.
        for (long[] at : refused)
            assertThrows(Exception.class, () -> HubGooglePendingStore.forRestore(saved, at[0], at[1], (int) at[2]));
        // An elapsed expiry 1_800_001 ms after the save is refused even with fresh clocks, which
        // is the same cap forSave applies below.
        JSONObject stretched = new JSONObject(saved.toString()).put("expiresElapsed", ELAPSED + 1_800_001);
        assertThrows(Exception.class, () -> HubGooglePendingStore.forRestore(stretched, NOW, ELAPSED + 1, 3));
    }

    @Test public void saveRefusesInvalidRecords() throws Exception {
        // An expiry 1_800_001 ms ahead is over the cap; 600_000 was accepted above.
        assertThrows(Exception.class, () -> HubGooglePendingStore.forSave(record(NOW + 1_800_001), NOW, ELAPSED, 3));
        // An expiry equal to the current wall time is already expired.
        assertThrows(Exception.class, () -> HubGooglePendingStore.forSave(record(NOW), NOW, ELAPSED, 3));
        // Interval 4 is refused, while 5 is accepted above.
        assertThrows(Exception.class, () -> HubGooglePendingStore.forSave(record(NOW + 1_000).put("interval", 4), NOW, ELAPSED, 3));
        // The subject must be lowercase hex: 64 lowercase characters pass, the uppercase form
        // fails.
        assertThrows(Exception.class, () -> HubGooglePendingStore.forSave(record(NOW + 1_000).put("subject", "AB".repeat(32)), NOW, ELAPSED, 3));
        // The verification URL is held to the allow-list in HubGooglePolicy.
        assertThrows(Exception.class, () -> HubGooglePendingStore.forSave(record(NOW + 1_000).put("verificationUrl", "https://evil.example/device"), NOW, ELAPSED, 3));
        // A negative elapsed reading refuses the save.
        assertThrows(Exception.class, () -> HubGooglePendingStore.forSave(record(NOW + 1_000), NOW, -1, 3));
        // A complete link whose user_code differs does not refuse the record; it only blanks that
        // one field.
        JSONObject other = HubGooglePendingStore.forSave(record(NOW + 1_000).put("verificationUriComplete", URL + "?user_code=XXXX-XXXX"), NOW, ELAPSED, 3);
        assertEquals("", other.getString("verificationUriComplete"));
    }
}
