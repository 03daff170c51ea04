/*
 * Unit-tests two access rules without an Android runtime: how AccessSessionDecision.fromHttp maps
 * a status code and body flags to a decision, and how SessionCredentialFence and SecureTokenStore
 * act once a credential stops being valid or is replaced. The second test walks one ordered
 * sequence over the fence's shared state: bind, invalidate, rebind, deny, clear and release twice,
 * so each step's expected values depend on the steps before it.
 */
package com.welvarix.cinemacentral.auth;

import static com.welvarix.cinemacentral.auth.AccessSessionDecision.ALLOWED;
import static com.welvarix.cinemacentral.auth.AccessSessionDecision.EXPIRED;
import static com.welvarix.cinemacentral.auth.AccessSessionDecision.REVOKED;
import static com.welvarix.cinemacentral.auth.AccessSessionDecision.TRANSIENT_FAILURE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** The server check's decisions and the fence's reads of a credential that is no longer current. */
public class AccessRulesTest {
    @Test public void fromHttpDecisions() {
        // Without a body, 401 and 403 revoke, 402 expires, and every other code listed counts as a
        // transient failure.
        assertEquals(REVOKED, AccessSessionDecision.fromHttp(401, false, null, null, null));
        assertEquals(REVOKED, AccessSessionDecision.fromHttp(403, false, null, null, null));
        assertEquals(EXPIRED, AccessSessionDecision.fromHttp(402, false, null, null, null));
        for (int code : new int[]{302, 404, 429, 500, 503}) {
            assertEquals(TRANSIENT_FAILURE, AccessSessionDecision.fromHttp(code, false, null, null, null));
        }
        // With a 2xx status and a body, the three Boolean flags decide; for example (true, true,
        // true) revokes while (true, true, false) expires, and all-null flags count as transient.
        assertEquals(ALLOWED, AccessSessionDecision.fromHttp(200, true, true, false, false));
        assertEquals(ALLOWED, AccessSessionDecision.fromHttp(204, true, true, null, null));
        assertEquals(REVOKED, AccessSessionDecision.fromHttp(200, true, true, true, true));
        assertEquals(EXPIRED, AccessSessionDecision.fromHttp(200, true, false, true, null));
        assertEquals(EXPIRED, AccessSessionDecision.fromHttp(200, true, true, true, false));
        assertEquals(REVOKED, AccessSessionDecision.fromHttp(200, true, false, null, null));
        assertEquals(TRANSIENT_FAILURE, AccessSessionDecision.fromHttp(200, true, null, null, null));
        // A body is only trusted with a 2xx status.
        assertEquals(TRANSIENT_FAILURE, AccessSessionDecision.fromHttp(500, true, true, null, null));
    }

    @Test public void staleCredentialReadsFallbacks() {
        AtomicBoolean valid = new AtomicBoolean(true);
        AtomicInteger denials = new AtomicInteger();
        SessionCredentialFence.Credential first = SessionCredentialFence.bind("token-one", "a@x.example",
                valid::get, denials::incrementAndGet);
        // A store built with a null context reads through the credential bound at the time it was
        // created.
        SecureTokenStore store = new SecureTokenStore(null);
        assertEquals("token-one", store.read());
        assertEquals("email:a@x.example", store.readAccountIdentity());
        // A fresh binding is not signed out, so the default of true is not used.
        assertFalse(first.getBoolean(SessionCredentialFence.SIGNED_OUT, true));

        // A validator that no longer agrees makes the credential read as signed out.
        valid.set(false);
        // Once the validator disagrees, the store reads an empty token and the credential reads as
        // signed out.
        assertEquals("", store.read());
        assertTrue(first.getBoolean(SessionCredentialFence.SIGNED_OUT, false));
        // Clearing through the store on an invalid credential does not call the denial callback.
        store.clearToken();
        assertEquals(0, denials.get());
        valid.set(true);

        long generation = first.getLong(SessionCredentialFence.GENERATION, -1);
        SessionCredentialFence.Credential second = SessionCredentialFence.bind("token-two", "b@x.example",
                () -> true, denials::incrementAndGet);
        // Each bind raises the generation by exactly one.
        assertEquals(generation + 1, second.getLong(SessionCredentialFence.GENERATION, -1));
        // The store captured the first credential: fallbacks now, generation still readable.
        assertEquals("", store.read());
        assertEquals("__anonymous__", store.readAccountIdentity());
        assertEquals(generation, first.getLong(SessionCredentialFence.GENERATION, -1));
        // Denying the replaced credential reaches neither denial callback, so the count stays at
        // 0.
        first.deny();
        assertEquals(0, denials.get());
        SessionCredentialFence.release(first);
        // After the first credential is released, a newly built store reads the second token.
        assertEquals("token-two", new SecureTokenStore(null).read());

        new SecureTokenStore(null).clear();
        // Clearing through the current credential calls its denial callback once.
        assertEquals(1, denials.get());
        SessionCredentialFence.release(second);
        SessionCredentialFence.Credential released = SessionCredentialFence.centralPreferences(null);
        // Releasing the second credential raises the generation a second time, and the central
        // preferences then hold no token and read as signed out.
        assertEquals(generation + 2, released.getLong(SessionCredentialFence.GENERATION, -1));
        assertEquals("x", released.getString("token", "x"));
        assertTrue(released.getBoolean(SessionCredentialFence.SIGNED_OUT, false));
    }
}
