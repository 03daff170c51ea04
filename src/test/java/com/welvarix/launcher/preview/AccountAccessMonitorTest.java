/*
 * Drives the access monitor with fake access, clock, scheduler and worker objects that all read
 * and write this test's fields, so each test controls time by hand. Scheduler timers are stored as
 * action and due-time pairs and run only inside advance. Worker jobs are queued and run only by
 * runJobs. The fake read's verify returns the current verdict, throws when it is null, and can
 * swap the identity mid-call. Tests set the deadline and verdict, call resume, pause or changed,
 * then step time and jobs to check sign-outs, clears and cancel counts.
 */
package com.welvarix.launcher.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvarix.launcher.preview.AccessExpiryPolicy.State;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The monitor's deadline timer, poll interval and stale-job rules, on a manual clock. */
public class AccountAccessMonitorTest {
    /**
     * Manual clock in ms. The monitor reads it through the supplier passed below, and only advance
     * moves it.
     */
    private long now = 100_000;
    /**
     * Each entry is {Runnable action, Long due time}. post uses a zero delay, so even posted
     * actions wait for advance.
     */
    private final List<Object[]> timers = new ArrayList<>();
    /**
     * Jobs queued by the fake worker. They run only when runJobs is called, which lets a test
     * change state between queueing and running.
     */
    private final List<Runnable> jobs = new ArrayList<>();
    private final List<State> signedOut = new ArrayList<>();
    /**
     * The account snapshot returns. clear replaces it with an empty identity.
     */
    private AccountAccessMonitor.Identity identity = new AccountAccessMonitor.Identity("token-a", 3);
    /**
     * Long.MAX_VALUE means no deadline: remaining passes it through unchanged instead of
     * subtracting now.
     */
    private long deadline = Long.MAX_VALUE;
    /**
     * Null makes verify throw an IOException instead of returning a state.
     */
    private State verdict = State.ALLOWED;
    /**
     * When set, verify switches the identity to this before returning, so the account changes
     * while a check is in flight.
     */
    private AccountAccessMonitor.Identity moveDuringVerify;
    private int verifies, readsCanceled, tasksCanceled, clears;

    private final AccountAccessMonitor monitor = new AccountAccessMonitor(new AccountAccessMonitor.Access() {
        @Override public AccountAccessMonitor.Identity snapshot() { return identity; }
        @Override public long remaining(AccountAccessMonitor.Identity owner) {
            // Example: now 100000 and deadline 105000 leave 5000 ms.
            return deadline == Long.MAX_VALUE ? deadline : deadline - now;
        }
        @Override public boolean clear(AccountAccessMonitor.Identity owner) {
            clears++; identity = new AccountAccessMonitor.Identity("", 0); return true;
        }
        @Override public AccountAccessMonitor.Read read(AccountAccessMonitor.Identity owner) {
            return new AccountAccessMonitor.Read() {
                @Override public State verify() throws Exception {
                    verifies++;
                    if (moveDuringVerify != null) identity = moveDuringVerify;
                    if (verdict == null) throw new java.io.IOException("offline");
                    return verdict;
                }
                @Override public void cancel() { readsCanceled++; }
            };
        }
    }, () -> now, new AccountAccessMonitor.Scheduler() {
        @Override public void post(Runnable action) { later(action, 0); }
        // Stores an absolute due time: a 5000 ms delay at now 100000 is due at 105000.
        @Override public void later(Runnable action, long delayMs) { timers.add(new Object[]{action, now + delayMs}); }
        // Matches by reference, so only the exact Runnable that was scheduled is removed.
        @Override public void remove(Runnable action) { timers.removeIf(timer -> timer[0] == action); }
    }, new AccountAccessMonitor.Worker() {
        // The returned Task only counts cancels and leaves the job in the queue, so a canceled job
        // can still be run by hand.
        @Override public AccountAccessMonitor.Task execute(Runnable action) { jobs.add(action); return () -> tasksCanceled++; }
        @Override public void close() {}
    }, signedOut::add);

    /** Runs due timers in time order up to now + ms. */
    private void advance(long ms) {
        long end = now + ms;
        while (true) {
            Object[] next = null;
            // Each pass picks the earliest timer due by end. Timers that a running action
            // schedules inside the window therefore run too.
            for (Object[] timer : timers) if ((long) timer[1] <= end && (next == null || (long) timer[1] < (long) next[1])) next = timer;
            if (next == null) break;
            timers.remove(next);
            // The clock is set to the timer's own due time before it runs, so remaining and any
            // re-arm see that moment.
            now = (long) next[1];
            ((Runnable) next[0]).run();
        }
        // The clock always ends at now + ms, even when no timer was due.
        now = end;
    }

    private void runJobs() {
        // Iterates a copy, so jobs queued while running wait for the next call. Each job is
        // removed before it runs.
        for (Runnable job : new ArrayList<>(jobs)) { jobs.remove(job); job.run(); }
    }

    @Test public void deadlineSignsOutEvenWhilePausedAndFollowsExtensions() {
        deadline = now + 5_000;
        monitor.resume();
        monitor.pause();
        // Extended before the timer fires: it re-arms for the new time instead of signing out.
        deadline = now + 65_000;
        // At 105000 the old deadline has passed, but remaining now reports 60000 ms.
        advance(5_000);
        assertTrue(signedOut.isEmpty());
        advance(60_000);
        // At 165000 the extended deadline is reached: exactly one sign-out with EXPIRED and one
        // clear.
        assertEquals(List.of(State.EXPIRED), signedOut);
        assertEquals(1, clears);
    }

    @Test public void pollsEveryIntervalAndOnlyDenialsSignOut() {
        monitor.resume();
        // Runs the poll posted by resume, which queues one verify job.
        advance(0);
        verdict = null; // verify throws: kept, next poll a full interval later
        runJobs();
        advance(0);
        assertEquals(1, verifies);
        // One ms short of the interval, no new job is queued, so the count stays 1.
        advance(AccountAccessMonitor.INTERVAL_MS - 1);
        runJobs();
        assertEquals(1, verifies);
        // At exactly one interval the poll timer fires and queues the second check.
        advance(1);
        verdict = State.BLOCKED;
        runJobs();
        advance(0);
        assertEquals(2, verifies);
        assertEquals(List.of(State.BLOCKED), signedOut);
        // After the denial no poll or deadline timer is left armed.
        assertTrue(timers.isEmpty());
    }

    @Test public void staleJobsAreDroppedAndTheNewOwnerPolled() {
        monitor.resume();
        advance(0);
        // Takes the queued job out so runJobs skips it; it is run by hand below.
        Runnable stale = jobs.remove(0);
        // The account changes before the queued job runs: it is canceled and never verifies.
        identity = new AccountAccessMonitor.Identity("token-b", 4);
        monitor.changed();
        assertEquals(1, readsCanceled);
        assertEquals(1, tasksCanceled);
        verdict = State.EXPIRED;
        // Run after the change, the canceled job must not reach verify.
        stale.run();
        advance(0);
        assertEquals(0, verifies);
        // The new owner is polled at once; its verdict is dropped when the account moves during verify.
        moveDuringVerify = new AccountAccessMonitor.Identity("token-c", 5);
        runJobs();
        advance(0);
        assertEquals(1, verifies);
        // The dropped verdict neither signs out nor clears.
        assertTrue(signedOut.isEmpty());
        assertEquals(0, clears);
        // The account that replaced it is polled in turn.
        moveDuringVerify = null;
        runJobs();
        advance(0);
        assertEquals(2, verifies);
        assertEquals(List.of(State.EXPIRED), signedOut);
    }
}
