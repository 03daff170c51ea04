/*
 * Session wraps the sign-in lease from CentralHubIdentity and keeps one process-wide record of the
 * last verified owner and access deadline, shared by every Session and guarded by LOCK. Callers
 * take a Snapshot first and pass it to every later call. Each method checks current() first, so a
 * snapshot whose lease was replaced or ended gets 0, null or false. rememberOwner writes the
 * record for a revision, the readers compare it with the snapshot's revision, and revokeIfCurrent
 * ends the lease and clears the record.
 */
package com.welvarix.launcher.preview;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import com.welvarix.app.channels.standalone.CentralHubIdentity;

final class Session {

    /**
     * Immutable pair of token and revision plus the lease they came from; the public two-argument
     * constructor leaves lease null, as the signed-out snapshot does.
     */
    static final class Snapshot {
        final String token;
        final long revision;
        final CentralHubIdentity.Lease lease;

        Snapshot(String token, long revision) {
            this(token, revision, null);
        }

        private Snapshot(String token, long revision, CentralHubIdentity.Lease lease) {
            this.token = token;
            this.revision = revision;
            this.lease = lease;
        }
    }

    /**
     * authorizedOwner returns the owner only within this many milliseconds after the last
     * successful rememberOwner.
     */
    private static final long OWNER_RECEIPT_TTL_MS = 30_000L;
    private static final Object LOCK = new Object();

    /**
     * Static state, so all Session instances share it; -1 means no revision recorded yet, and a
     * start time of -1 lets any non-negative request time pass responseCurrent.
     */
    private static long ownerRevision = -1;
    private static long ownerRequestedAt = -1;
    /**
     * Deadline on the elapsedRealtime clock; 0 after a revoke and Long.MAX_VALUE when the clamp in
     * rememberOwner applied.
     */
    private static long ownerDeadline;
    private static long ownerVerifiedAt;
    private static String verifiedOwner;

    private final Context context;

    Session(Context context) {
        // Only the application context is kept, so the Session does not hold on to the activity.
        this.context = context.getApplicationContext();
        // Only activities from this package attach LauncherMediaAccess to their Application.
        if (context instanceof Activity
                && context.getClass().getName().startsWith("com.welvarix.launcher.preview.")) {
            LauncherMediaAccess.attach(((Activity) context).getApplication());
        }
    }

    Snapshot snapshot() {
        CentralHubIdentity.Lease lease = CentralHubIdentity.current(context);
        if (lease == null) {
            // No lease: empty token, revision 0 and no lease.
            return new Snapshot("", 0);
        }
        return new Snapshot(lease.token, lease.revision, lease);
    }

    String token() {
        return snapshot().token;
    }

    long revision() {
        return snapshot().revision;
    }

    /**
     * An empty token means signed out; otherwise zero remaining access ends the lease as EXPIRED,
     * which revokeIfCurrent skips if the snapshot has gone stale.
     */
    boolean loggedIn() {
        Snapshot current = snapshot();
        if (current.token.isEmpty()) return false;
        if (accessRemaining(current) > 0) return true;
        revokeIfCurrent(current, AccessExpiryPolicy.State.EXPIRED);
        return false;
    }

    boolean current(Snapshot expected) {
        return expected != null && CentralHubIdentity.matches(context, expected.lease);
    }

    /**
     * Pure check with no shared state; ("a",3,"a",3) gives true, while ("a",3,"a",4) or an empty
     * expected token gives false.
     */
    static boolean shouldClear(String expectedToken, long expectedRevision, String savedToken, long observedRevision) {
        return expectedToken != null
                && !expectedToken.isEmpty()
                && expectedRevision == observedRevision
                && expectedToken.equals(savedToken);
    }

    /**
     * Writes nothing; true only if the snapshot is still current and its token equals the given
     * one.
     */
    boolean saveIfUnchanged(Snapshot expected, String token) {
        return current(expected) && expected.token.equals(token);
    }

    boolean revokeIfCurrent(Snapshot expected, AccessExpiryPolicy.State state) {
        if (!current(expected)) return false;
        CentralHubIdentity.End reason;
        switch (state) {
            case EXPIRED:
                reason = CentralHubIdentity.End.EXPIRED;
                break;
            case BLOCKED:
                reason = CentralHubIdentity.End.BLOCKED;
                break;
            // Any state other than EXPIRED or BLOCKED ends the lease as REVOKED.
            default:
                reason = CentralHubIdentity.End.REVOKED;
                break;
        }
        boolean cleared = CentralHubIdentity.end(context, expected.lease, reason);
        if (cleared) {
            synchronized (LOCK) {
                // Only a record for the ended revision is cleared; with the deadline at 0,
                // hasVerifiedAccess turns false and accessRemaining returns 0 for it.
                if (ownerRevision == expected.revision) {
                    verifiedOwner = null;
                    ownerDeadline = 0;
                }
            }
            LauncherMediaAccess.changed();
        }
        return cleared;
    }

    /**
     * With no record for this revision it returns Long.MAX_VALUE, so access is unbounded until a
     * decision arrives; e.g. deadline 50000 at time 20000 leaves 30000.
     */
    long accessRemaining(Snapshot expected) {
        if (!current(expected)) return 0L;
        synchronized (LOCK) {
            if (expected.revision != ownerRevision || ownerDeadline == Long.MAX_VALUE) {
                return Long.MAX_VALUE;
            }
            return Math.max(0L, ownerDeadline - SystemClock.elapsedRealtime());
        }
    }

    /**
     * All four must hold: same revision, deadline ahead, and proof age in [0, TTL); verified at
     * 100000, time 129999 returns the owner and 130000 returns null.
     */
    String authorizedOwner(Snapshot expected) {
        if (!current(expected)) return null;
        synchronized (LOCK) {
            long now = SystemClock.elapsedRealtime();
            long proofAge = now - ownerVerifiedAt;
            return expected.revision == ownerRevision
                    && ownerDeadline > now
                    && proofAge >= 0L
                    && proofAge < OWNER_RECEIPT_TTL_MS
                    ? verifiedOwner
                    : null;
        }
    }

    boolean hasVerifiedAccess(Snapshot expected) {
        if (!current(expected)) return false;
        synchronized (LOCK) {
            // A deadline above 0 separates a recorded decision from one cleared by
            // revokeIfCurrent.
            return expected.revision == ownerRevision && ownerDeadline > 0L;
        }
    }

    boolean responseCurrent(Snapshot expected, long requestStartedAt) {
        if (!current(expected)) return false;
        synchronized (LOCK) {
            // A different recorded revision never marks a response stale; for the same revision
            // only requests started before the recorded one do.
            return expected.revision != ownerRevision || requestStartedAt >= ownerRequestedAt;
        }
    }

    /**
     * The deadline counts from the request's start, not the reply's arrival; start 10000 with
     * 60000 remaining gives deadline 70000. current() is checked again under LOCK because the
     * lease can change between the two checks.
     */
    boolean rememberOwner(Snapshot expected, String owner, AccessExpiryPolicy.Result decision, long requestStartedAt) {
        if (!current(expected) || decision.state != AccessExpiryPolicy.State.ALLOWED) return false;
        synchronized (LOCK) {
            // Ignore answers to requests older than the one already recorded for this revision.
            if (!current(expected) || ownerRevision == expected.revision && requestStartedAt < ownerRequestedAt) {
                return false;
            }
            // Clamp to Long.MAX_VALUE instead of overflowing.
            ownerDeadline = decision.remainingMs <= Long.MAX_VALUE - requestStartedAt
                    ? requestStartedAt + decision.remainingMs
                    : Long.MAX_VALUE;
            ownerRevision = expected.revision;
            ownerRequestedAt = requestStartedAt;
            // Reply arrival time, which the TTL in authorizedOwner is measured from.
            ownerVerifiedAt = SystemClock.elapsedRealtime();
            verifiedOwner = owner;
        }
        // Notification happens after LOCK is released.
        LauncherMediaAccess.changed();
        return true;
    }
}
