/*
 * Checks how ChannelsSession.verify turns each reply of the stub session host into a Check. Each
 * test issues tokens from SessionHost. The verify() helper saves a session for an account and
 * token, then verifies that saved snapshot, so the account passed in and the account the token was
 * issued for may differ. SessionHost setters change an account's status, expiry or the host's
 * availability between calls.
 */
package com.welvarix.app.channels.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.SessionHost;
import stubserver.StubServer;

/** Each verify reply of the session server, as ChannelsSession.verify turns it into a Check. */
@RunWith(RobolectricTestRunner.class)
public class SessionVerifyTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Resetting the host before each test keeps issued tokens and status changes from carrying
     * over between tests.
     */
    @Before public void start() throws Exception {
        StubServer.start();
        SessionHost.reset();
    }

    /**
     * A successful verify stores the server's expiry on the current session. The same token
     * presented for another account comes back as REVOKED.
     */
    @Test public void anAuthedReplyForTheSameAccountAuthorizesAndOneForAnotherRevokes() {
        String token = SessionHost.issueToken("ana@fausto.example");
        ChannelsSession.Check check = verify("ana@fausto.example", token);
        assertTrue(check.authorized);
        assertNull(check.denial);
        // The stub data holds this expiry for the account.
        assertEquals("2099-12-31T23:59:59.000Z", ChannelsSession.current(context).accessExpiry());
        assertEquals(ChannelsSession.Denial.REVOKED, verify("elisa@fausto.example", token).denial);
    }

    @Test public void refusedTokensAndAccountsMapToTheirDenials() {
        String ana = SessionHost.issueToken("ana@fausto.example");
        // 401 for a token the server never issued.
        assertEquals(ChannelsSession.Denial.REVOKED, verify("ana@fausto.example", "Z".repeat(40)).denial);
        // 200 with authed false and the expired flag, though the stub still holds the account active.
        SessionHost.setAccessExpiresAt("ana@fausto.example", "2021-06-01T00:00:00Z");
        assertEquals(ChannelsSession.Denial.EXPIRED, verify("ana@fausto.example", ana).denial);
        // 403 app_blocked.
        SessionHost.setStatus("ana@fausto.example", "blocked");
        assertEquals(ChannelsSession.Denial.BLOCKED, verify("ana@fausto.example", ana).denial);
        // elisa holds one session: the next sign-in waits (concurrent_limit) until a third confirms
        // the swap, which replaces the first (session_replaced).
        String first = SessionHost.issueToken("elisa@fausto.example");
        String waiting = SessionHost.issueToken("elisa@fausto.example");
        assertEquals(ChannelsSession.Denial.ACCESS_LIMIT, verify("elisa@fausto.example", waiting).denial);
        String confirmed = SessionHost.issueToken("elisa@fausto.example");
        assertEquals(ChannelsSession.Denial.REPLACED, verify("elisa@fausto.example", first).denial);
        assertTrue(verify("elisa@fausto.example", confirmed).authorized);
        // Once the confirmed sign-in has taken over, the token that was left waiting is revoked.
        assertEquals(ChannelsSession.Denial.REVOKED, verify("elisa@fausto.example", waiting).denial);
    }

    /**
     * When the host is unreachable, verify gives no denial. It offers sign-in with a temporary
     * message and leaves the saved session in place.
     */
    @Test public void anOutageOffersSignInAndKeepsTheSession() {
        String token = SessionHost.issueToken("ana@fausto.example");
        SessionHost.setAvailable(false);
        ChannelsSession.Check check = verify("ana@fausto.example", token);
        assertFalse(check.authorized);
        assertNull(check.denial);
        assertTrue(check.offerSignIn);
        assertEquals("Não foi possível validar a sessão salva. Entre novamente com seu e-mail.", check.temporaryFailure);
        assertEquals("ana@fausto.example", ChannelsSession.current(context).email());
    }

    /**
     * Saving first makes this session the current one, so ChannelsSession.current in the tests
     * reads back the session that was just verified.
     */
    private ChannelsSession.Check verify(String account, String token) {
        return ChannelsSession.verify(ChannelsSession.save(context, account, account, token, new JSONObject()));
    }
}
