/*
 * Keeps one signed-in identity under watch. While in the foreground it asks Access for a Read
 * every INTERVAL_MS, runs verify on the Worker outside the lock, and posts the result back through
 * the main Scheduler to deliver. A separate deadline timer fires when the remaining access time
 * runs out. All mutable state is guarded by the monitor's lock, and every scheduled callback or
 * job rechecks that it is still current and that its identity matches Access.snapshot before
 * acting. A change of token or revision cancels all timers and the in-flight job, and a confirmed
 * denial clears the identity and notifies the Listener once.
 */
package com.welvarix.launcher.preview;

/**
 * Polls account access while in the foreground and signs the owner out on
 * denial or when the access deadline passes.
 */
final class AccountAccessMonitor implements AutoCloseable {
    interface Clock { long now(); }
    /**
     * remove is given the same Runnable instance that later received, so each scheduled callback
     * is kept in a field in order to cancel it.
     */
    interface Scheduler { void post(Runnable action); void later(Runnable action, long delayMs); void remove(Runnable action); }
    interface Task { void cancel(); }
    /**
     * execute may throw a RuntimeException, which poll treats as a rejected job; close is called
     * once, from close().
     */
    interface Worker { Task execute(Runnable action); void close(); }

    /**
     * A null token becomes the empty string, which present() treats as no identity.
     */
    static final class Identity {
        final String token;
        final long revision;
        Identity(String token, long revision) { this.token = token == null ? "" : token; this.revision = revision; }
    }

    /**
     * verify runs on the worker thread without the monitor lock held; cancel is called when the
     * job is abandoned or rejected.
     */
    interface Read {
        AccessExpiryPolicy.State verify() throws Exception;
        void cancel();
    }

    /**
     * remaining is read as Long.MAX_VALUE for no deadline and as 0 or less for already expired. A
     * false result from clear leaves the owner in place, and the monitor only resynchronizes.
     */
    interface Access {
        Identity snapshot();
        long remaining(Identity owner);
        boolean clear(Identity owner);
        Read read(Identity owner);
    }

    /**
     * Called with the lock held, after every timer and job has been cancelled and the owner has
     * been dropped.
     */
    interface Listener { void signedOut(AccessExpiryPolicy.State fixedDenialState); }

    private final Access access;
    private final Clock clock;
    private final Scheduler main;
    private final Worker worker;
    private final Listener listener;
    private boolean closed;
    private boolean foreground;
    private Identity owner;
    /**
     * Earliest time the next read may start; a heartbeat that wakes earlier only reschedules
     * itself.
     */
    private long nextPollAt;
    private Runnable heartbeat;
    private Runnable deadline;
    /**
     * Non-null while a verify is in flight; it blocks new polls and identifies which delivered
     * result is still wanted.
     */
    private Job pending;

    AccountAccessMonitor(Access access, Clock clock, Scheduler main, Worker worker, Listener listener) {
        if (access == null || clock == null || main == null || worker == null || listener == null) {
            throw new IllegalArgumentException("Monitor dependencies required");
        }
        this.access = access;
        this.clock = clock;
        this.main = main;
        this.worker = worker;
        this.listener = listener;
    }

    synchronized void resume() {
        if (closed) return;
        foreground = true;
        // The owner is synchronized first so that the deadline and the poll are armed for the
        // current identity.
        synchronizeOwner();
        armDeadline();
        schedulePoll();
    }

    synchronized void pause() {
        if (closed) return;
        foreground = false;
        cancelHeartbeat();
        // The deadline timer stays armed, so an access deadline can still sign out while paused;
        // only polling stops.
        cancelPending();
    }

    synchronized void changed() {
        if (closed) return;
        boolean ownerChanged = synchronizeOwner();
        // The deadline is always re-armed because remaining time may have changed. A new poll is
        // scheduled only when the owner changed, so a same-owner change does not bring the next
        // poll forward.
        armDeadline();
        if (ownerChanged) schedulePoll();
    }

    /**
     * Reports true only when the tracked identity was replaced or dropped. For example, owner (t,
     * 3) with snapshot (t, 4) differs in revision, so everything is cancelled and the new owner is
     * polled at once, because nextPollAt becomes now. Two absent identities return false.
     */
    private boolean synchronizeOwner() {
        Identity snapshot = access.snapshot();
        if (same(owner, snapshot)) return false;
        if (present(owner) || present(snapshot)) {
            cancelHeartbeat();
            cancelPending();
            cancelDeadline();
            owner = present(snapshot) ? snapshot : null;
            nextPollAt = clock.now();
            return true;
        }
        return false;
    }

    private void schedulePoll() {
        // At most one heartbeat exists, and none while a job is pending.
        if (closed || !foreground || !present(owner) || pending != null || heartbeat != null) return;
        heartbeat = new Runnable() { @Override public void run() {
            synchronized (AccountAccessMonitor.this) {
                if (heartbeat != this) return;
                heartbeat = null;
                poll();
            }
        }};
        // The delay is clamped at zero; with nextPollAt 5000 ms ahead, the heartbeat fires after
        // 5000 ms.
        main.later(heartbeat, Math.max(0L, nextPollAt - clock.now()));
    }

    private void poll() {
        if (closed || !foreground) return;
        synchronizeOwner();
        armDeadline();
        if (closed || !foreground || !present(owner) || pending != null) return;
        if (clock.now() < nextPollAt) { schedulePoll(); return; }
        Identity requested = owner;
        // The next slot is set before the read starts, so a failed or rejected read waits a full
        // interval: now 100000 makes the next poll 120000.
        nextPollAt = after(clock.now(), INTERVAL_MS);
        Read read;
        try {
            read = access.read(requested);
        } catch (RuntimeException unavailable) {
            schedulePoll();
            return;
        }
        if (read == null) { schedulePoll(); return; }
        // The job pins the identity the read was requested for; later checks compare against it,
        // not against the live owner.
        final Job job = new Job(requested, read);
        pending = job;
        try {
            job.task = worker.execute(new Runnable() { @Override public void run() {
                // This ownership check runs on the worker thread under the lock, but verify itself
                // runs after the lock is released.
                if (!mayVerify(job)) return;
                AccessExpiryPolicy.State state;
                try {
                    state = job.read.verify();
                } catch (Exception unreadable) {
                    state = AccessExpiryPolicy.State.UNAVAILABLE;
                }
                final AccessExpiryPolicy.State result = state;
                // The verdict returns to the main scheduler, where deliver rechecks that the job
                // is still wanted before acting.
                main.post(new Runnable() { @Override public void run() { deliver(job, result); } });
            }});
            // If this job is no longer pending once execute returns, its task is cancelled so it
            // cannot outlive the job.
            if (pending != job && job.task != null) job.task.cancel();
        } catch (RuntimeException rejected) {
            // Cleanup only happens if nothing has already replaced or cancelled this job.
            if (pending == job) {
                pending = null;
                job.read.cancel();
                schedulePoll();
            }
        }
    }

    private synchronized boolean mayVerify(Job job) {
        return !closed && foreground && pending == job && same(owner, job.owner)
                && same(job.owner, access.snapshot());
    }

    private synchronized void deliver(Job job, AccessExpiryPolicy.State state) {
        if (closed || !foreground || pending != job) return;
        pending = null;
        // If the identity moved while verifying, the verdict is discarded and the new owner is
        // resynchronized and polled instead.
        if (!same(owner, job.owner) || !same(job.owner, access.snapshot())) {
            synchronizeOwner();
            armDeadline();
            schedulePoll();
            return;
        }
        // Only these three states sign out; UNAVAILABLE, including a verify that threw, keeps the
        // session.
        if (state == AccessExpiryPolicy.State.EXPIRED || state == AccessExpiryPolicy.State.BLOCKED
                || state == AccessExpiryPolicy.State.REVOKED) {
            deny(job.owner, state);
            return;
        }
        // Anything other than a denial waits for the next regular poll.
        nextPollAt = after(clock.now(), INTERVAL_MS);
        armDeadline();
        schedulePoll();
    }

    private void armDeadline() {
        cancelDeadline();
        if (closed || !present(owner)) return;
        final Identity expected = owner;
        // If the snapshot moved, the call repeats for whichever owner synchronizeOwner installed,
        // or returns early once there is none.
        if (!same(expected, access.snapshot())) {
            synchronizeOwner();
            armDeadline();
            return;
        }
        long remaining = access.remaining(expected);
        // No deadline means no timer at all.
        if (remaining == Long.MAX_VALUE) return;
        // Access that has already run out signs out immediately instead of scheduling a zero-delay
        // timer.
        if (remaining <= 0L) { deny(expected, AccessExpiryPolicy.State.EXPIRED); return; }
        deadline = new Runnable() { @Override public void run() {
            synchronized (AccountAccessMonitor.this) {
                if (closed || deadline != this || !same(owner, expected)) return;
                deadline = null;
                if (!same(expected, access.snapshot())) {
                    synchronizeOwner();
                    armDeadline();
                    schedulePoll();
                    return;
                }
                long latest = access.remaining(expected);
                if (latest == Long.MAX_VALUE) return;
                // The timer fired early or the deadline was extended, so it re-arms with the fresh
                // value: a timer armed for 5000 ms that now finds 60000 ms left waits another
                // 60000 ms.
                if (latest > 0L) {
                    armDeadline();
                    return;
                }
                deny(expected, AccessExpiryPolicy.State.EXPIRED);
            }
        }};
        main.later(deadline, remaining);
    }

    private void deny(Identity expected, AccessExpiryPolicy.State state) {
        if (closed || !same(owner, expected)) return;
        if (!same(expected, access.snapshot())) {
            synchronizeOwner();
            armDeadline();
            schedulePoll();
            return;
        }
        // Sign-out only proceeds once Access confirms the identity was cleared.
        if (!access.clear(expected)) {
            // If clearing failed, polling restarts only when the owner has actually changed.
            if (synchronizeOwner()) {
                armDeadline();
                schedulePoll();
            }
            return;
        }
        // Everything is cancelled before notifying, so no callback runs for the cleared identity.
        cancelHeartbeat();
        cancelPending();
        cancelDeadline();
        owner = null;
        listener.signedOut(state);
    }

    private void cancelHeartbeat() {
        if (heartbeat != null) { main.remove(heartbeat); heartbeat = null; }
    }

    private void cancelDeadline() {
        if (deadline != null) { main.remove(deadline); deadline = null; }
    }

    private void cancelPending() {
        Job job = pending;
        // pending is cleared before cancelling, so mayVerify and deliver see the job as abandoned.
        pending = null;
        if (job != null) {
            job.read.cancel();
            if (job.task != null) job.task.cancel();
        }
    }

    private static boolean present(Identity identity) { return identity != null && !identity.token.isEmpty(); }
    private static boolean same(Identity left, Identity right) {
        // An absent identity is never the same as anything, including another absent one.
        return present(left) && present(right) && left.revision == right.revision && left.token.equals(right.token);
    }

    @Override public synchronized void close() {
        if (closed) return;
        closed = true;
        foreground = false;
        cancelHeartbeat();
        cancelPending();
        cancelDeadline();
        owner = null;
        // The worker is closed only after its pending job has been cancelled.
        worker.close();
    }

    private static final class Job {
        final Identity owner;
        final Read read;
        /**
         * This is assigned only after execute returns, so it can still be null while verify
         * starts.
         */
        Task task;
        Job(Identity owner, Read read) { this.owner = owner; this.read = read; }
    }

    private static long after(long instant, long interval) {
        // Saturating addition: an instant within the interval of Long.MAX_VALUE yields
        // Long.MAX_VALUE instead of wrapping negative.
        return instant > Long.MAX_VALUE - interval ? Long.MAX_VALUE : instant + interval;
    }

    static final long INTERVAL_MS = 20000L;
}
