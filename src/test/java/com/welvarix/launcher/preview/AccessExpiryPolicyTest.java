/*
 * Checks AccessExpiryPolicy's decisions at a fixed instant: where the expiry deadline falls and
 * which time texts are accepted, how the flags and the e-mail field are read, and how terminal
 * maps an HTTP status, a reason code and a body to a state. Any input the policy cannot read is
 * expected to come out UNAVAILABLE, never ALLOWED.
 */
package com.welvarix.launcher.preview;

import static org.junit.Assert.assertEquals;

import com.welvarix.launcher.preview.AccessExpiryPolicy.State;

import org.json.JSONObject;
import org.junit.Test;

/** The access decision's edge cases: flag types, expiry text and boundary, e-mail, terminal codes. */
public class AccessExpiryPolicyTest {
    private static final long NOW = 1_800_000_000_000L; // 2027-01-15T08:00:00Z

    private static AccessExpiryPolicy.Result evaluate(String json) throws Exception {
        return AccessExpiryPolicy.evaluate(new JSONObject(json), NOW);
    }

    @Test public void expiryBoundaryAndFormats() throws Exception {
        String base = "{\"authed\":true,\"email\":\"ana@example.com\",\"accessExpiresAt\":";
        // An expiry equal to NOW already counts as expired.
        assertEquals(State.EXPIRED, evaluate(base + "\"2027-01-15T08:00:00Z\"}").state);
        // Half a second after NOW is allowed, with exactly 500 ms remaining.
        AccessExpiryPolicy.Result left = evaluate(base + "\"2027-01-15T08:00:00.5Z\"}");
        assertEquals(State.ALLOWED, left.state);
        assertEquals(500L, left.remainingMs);
        // A null or missing expiry means no deadline, reported as Long.MAX_VALUE remaining.
        assertEquals(Long.MAX_VALUE, evaluate(base + "null}").remainingMs);
        assertEquals(Long.MAX_VALUE, evaluate("{\"authed\":true,\"email\":\"ana@example.com\"}").remainingMs);
        // Non-canonical, offset and pre-epoch times are unusable, never allowed.
        for (String bad : new String[]{"\"2027-02-30T00:00:00Z\"", "\"2027-01-15T09:00:00+01:00\"",
                "\"1969-12-31T23:59:59Z\"", "\"2027-01-15 09:00:00Z\"", "1800000600000"})
            assertEquals(bad, State.UNAVAILABLE, evaluate(base + bad + "}").state);
        // A current time of 0 makes the result UNAVAILABLE even when there is no expiry field.
        assertEquals(State.UNAVAILABLE, AccessExpiryPolicy.evaluate(
                new JSONObject("{\"authed\":true,\"email\":\"ana@example.com\"}"), 0L).state);
    }

    @Test public void flagsAndEmail() throws Exception {
        // Denials win over authed and need no e-mail; allowed results carry requireLogin.
        assertEquals(State.BLOCKED, evaluate("{\"authed\":true,\"blocked\":true,\"expired\":true}").state);
        // expired alone, with no e-mail and no authed flag, is enough for EXPIRED.
        assertEquals(State.EXPIRED, evaluate("{\"expired\":true}").state);
        assertEquals(State.REVOKED, evaluate("{\"authed\":false}").state);
        // requireLogin from the body is carried on an allowed result.
        assertEquals(true, evaluate("{\"authed\":true,\"email\":\"a@b.co\",\"requireLogin\":true}").requireLogin);
        // authed must be a JSON boolean and blocked may not be null; a missing e-mail or a missing
        // authed flag, a trailing newline, a no-break space or a doubled @ in the e-mail all give
        // UNAVAILABLE.
        for (String bad : new String[]{"{\"authed\":\"true\",\"email\":\"a@b.co\"}", "{\"authed\":true,\"blocked\":null,\"email\":\"a@b.co\"}",
                "{\"authed\":true}", "{\"email\":\"a@b.co\"}", "{\"authed\":true,\"email\":\"a@b.co\\n\"}",
                "{\"authed\":true,\"email\":\"a@b\\u00a0x.co\"}", "{\"authed\":true,\"email\":\"a@@b.co\"}"})
            assertEquals(bad, State.UNAVAILABLE, evaluate(bad).state);
    }

    @Test public void terminalCodes() throws Exception {
        // 401 revokes with an empty reason, while 403 depends on the reason and an unknown reason
        // gives UNAVAILABLE.
        assertEquals(State.REVOKED, AccessExpiryPolicy.terminal(401, "", null));
        assertEquals(State.EXPIRED, AccessExpiryPolicy.terminal(403, "expired", null));
        assertEquals(State.BLOCKED, AccessExpiryPolicy.terminal(403, "app_blocked", null));
        assertEquals(State.REVOKED, AccessExpiryPolicy.terminal(403, "concurrent_limit", null));
        assertEquals(State.UNAVAILABLE, AccessExpiryPolicy.terminal(403, "forbidden", null));
        // A 503 is UNAVAILABLE even with an "expired" reason.
        assertEquals(State.UNAVAILABLE, AccessExpiryPolicy.terminal(503, "expired", null));
        // With 200 the body decides: authed alone gives UNAVAILABLE, blocked gives BLOCKED.
        assertEquals(State.UNAVAILABLE, AccessExpiryPolicy.terminal(200, null, new JSONObject("{\"authed\":true}")));
        assertEquals(State.BLOCKED, AccessExpiryPolicy.terminal(200, null, new JSONObject("{\"blocked\":true}")));
    }
}
