/*
 * Gives the hub a stable, opaque subject for the signed-in account: 64 lowercase hex characters
 * of a SHA-256 over the verified owner that Session recorded. resolve reuses a recent owner
 * receipt from Session and otherwise verifies the owner through OfficialClient first. The last
 * subject is kept per owner revision, so cached can answer without network for the same session
 * and answers "" for any other.
 */
package com.welvarix.launcher.preview;

import android.content.Context;

import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

final class HubOwnerIdentity {
    private static final Object LOCK = new Object();
    /**
     * The one cached pair; revision 0 never matches, as 0 is the signed-out revision.
     */
    private static long cachedRevision;
    private static String cachedSubject = "";

    private HubOwnerIdentity() {}

    /**
     * Fails with 401 when signed out, and with InterruptedIOException when the guard turns false
     * or the session moves on while verifying. The subject is cached only while the snapshot it
     * came from is still current.
     */
    static String resolve(Context context, HubGoogleAccountManager.Guard guard) throws Exception {
        Session session = new Session(context);
        Session.Snapshot snapshot = session.snapshot();
        if (snapshot.token.isEmpty()) throw new OfficialClient.ApiError(401);
        check(guard);
        // A receipt younger than Session's TTL saves one round trip per hub call.
        String owner = session.authorizedOwner(snapshot);
        if (owner == null) {
            new OfficialClient(context).verifyOwner(snapshot);
            check(guard);
            owner = session.authorizedOwner(snapshot);
        }
        if (owner == null || owner.isEmpty()) throw new InterruptedIOException();
        String subject = digest(owner);
        synchronized (LOCK) {
            if (!session.current(snapshot)) throw new InterruptedIOException();
            cachedRevision = snapshot.revision;
            cachedSubject = subject;
        }
        return subject;
    }

    static String cached(long ownerRevision) {
        synchronized (LOCK) {
            return ownerRevision != 0 && ownerRevision == cachedRevision ? cachedSubject : "";
        }
    }

    private static void check(HubGoogleAccountManager.Guard guard) throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted() || guard != null && !guard.current())
            throw new InterruptedIOException();
    }

    /**
     * The prefix separates this digest from any other hash of the same owner text.
     */
    private static String digest(String owner) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update("launcher hub owner\0".getBytes(StandardCharsets.UTF_8));
        byte[] value = digest.digest(owner.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte item : value) hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return hex.toString();
    }
}
