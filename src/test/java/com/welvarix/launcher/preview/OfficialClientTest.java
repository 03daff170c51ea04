/*
 * Tests OfficialClient's owner verification against the stub session host. Before each test the
 * stub server is started, SessionHost is reset, the test user is signed in and a Session snapshot
 * is taken. Tests then change the stub's state and check the recorded owner, the remaining access
 * time or the mapped denial. denial expects verifyOwner to throw an ApiError and maps its status
 * and code through AccessExpiryPolicy.terminal.
 */
package com.welvarix.launcher.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.welvarix.launcher.preview.AccessExpiryPolicy.State;

import java.io.InterruptedIOException;
import java.time.Instant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.SessionHost;
import stubserver.StubServer;

/** Owner verification against the launcher API: the recorded owner and deadline, and each denial. */
@RunWith(RobolectricTestRunner.class)
public class OfficialClientTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private Session session;
    private Session.Snapshot owner;

    @Before public void signedIn() throws Exception {
        StubServer.start();
        SessionHost.reset();
        HubSignIn.signIn(HubGoogleAccountManagerTest.USER);
        session = new Session(app);
        // The snapshot is taken once after sign-in; its revision keys the identity cache checked
        // below.
        owner = session.snapshot();
    }

    private State denial() {
        OfficialClient.ApiError error = assertThrows(OfficialClient.ApiError.class, () -> new OfficialClient(app).verifyOwner(owner));
        return AccessExpiryPolicy.terminal(error.status, error.code, null);
    }

    @Test public void allowedOwnerIsRecordedWithItsDeadline() throws Exception {
        // The deadline is set one hour ahead, as an ISO-8601 instant string.
        SessionHost.setAccessExpiresAt(HubGoogleAccountManagerTest.USER, Instant.ofEpochMilli(System.currentTimeMillis() + 3_600_000).toString());
        String subject = HubOwnerIdentity.resolve(app, () -> true);
        assertTrue(subject.matches("[a-f0-9]{64}"));
        assertEquals(subject, HubOwnerIdentity.cached(owner.revision));
        // The cache is keyed by revision, so the next revision misses and gives "".
        assertEquals("", HubOwnerIdentity.cached(owner.revision + 1));
        assertEquals(HubGoogleAccountManagerTest.USER, session.authorizedOwner(owner));
        long remaining = session.accessRemaining(owner);
        // Allows up to 100 s between setting the deadline and reading it: 3_600_000 − 3_500_000.
        assertTrue(remaining > 3_500_000 && remaining <= 3_600_000);
        assertThrows(InterruptedIOException.class, () -> HubOwnerIdentity.resolve(app, () -> false));
    }

    @Test public void deniedAccountsMapToTheirStates() throws Exception {
        // A session server in maintenance decides nothing, so the session is kept.
        SessionHost.setAvailable(false);
        assertEquals(State.UNAVAILABLE, denial());
        // While unavailable, other API calls such as the device start fail with status 503 too.
        assertEquals(503, assertThrows(OfficialClient.ApiError.class, () -> new OfficialClient(app)
                .request("POST", "/api/yt/oauth/device/start", null)).status);
        SessionHost.setAvailable(true);
        SessionHost.setStatus(HubGoogleAccountManagerTest.USER, "expired");
        assertEquals(State.EXPIRED, denial());
        SessionHost.setStatus(HubGoogleAccountManagerTest.USER, "blocked");
        assertEquals(State.BLOCKED, denial());
        // After reset the stub no longer holds the blocked status, and the denial maps to REVOKED.
        SessionHost.reset();
        assertEquals(State.REVOKED, denial());
        // A canceled client makes no further call.
        OfficialClient canceled = new OfficialClient(app);
        canceled.cancelRead();
        // Cancelling before any call makes verifyOwner throw InterruptedIOException.
        assertThrows(InterruptedIOException.class, () -> canceled.verifyOwner(owner));
    }
}
