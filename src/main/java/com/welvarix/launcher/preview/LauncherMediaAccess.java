/*
 * Keeps the launcher's media activities (the two MainActivity types) tied to the account session
 * that was current when each one opened. Activity lifecycle callbacks record a session snapshot
 * per media activity, track which media activities are started and which is in front, and drive an
 * AccountAccessMonitor: resume while a valid media activity is in front, pause once none is
 * started. Whenever the monitor reports a state or changed() is called, closeInvalidMedia compares
 * every recorded snapshot with the live session, finishes the stale activities and, after a
 * sign-out, sends the focused one to LoginActivity. Apart from changed(), all state is touched on
 * the main thread.
 */
package com.welvarix.launcher.preview;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.welvarix.app.channels.standalone.LoginActivity;
import com.welvarix.cinemacentral.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class LauncherMediaAccess implements Application.ActivityLifecycleCallbacks {
    private static final Object ATTACH_LOCK = new Object();
    /**
     * Set at most once, under ATTACH_LOCK, so a process registers a single set of lifecycle
     * callbacks.
     */
    private static LauncherMediaAccess attached;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Session session;
    private AccountAccessMonitor monitor;
    /**
     * Keyed by instance identity, so each media activity keeps the snapshot it was admitted with;
     * a null value (snapshot failed) never matches and is closed on the next check.
     */
    private final Map<Activity, Session.Snapshot> leases = new IdentityHashMap<>();
    /**
     * Started media activities only; an empty set is what lets the monitor pause.
     */
    private final Set<Activity> started = Collections.newSetFromMap(new IdentityHashMap<>());
    private Activity foreground;
    private boolean redirecting;
    /**
     * Posted 250 ms after the last media activity stops or is destroyed and cancelled when one
     * starts or resumes, so switching between media screens does not pause the monitor; the
     * emptiness check is repeated at run time.
     */
    private final Runnable background = () -> {
        if (started.isEmpty()) monitor.pause();
    };
    private final Runnable ownerChanged = () -> {
        monitor.changed();
        closeInvalidMedia(true);
    };

    private LauncherMediaAccess(Application application) {
        session = new Session(application);
        // The monitor reaches the session only through this Access object, so every call rechecks
        // that the identity it started with still owns the session.
        monitor = new AccountAccessMonitor(new AccountAccessMonitor.Access() {
            private Session.Snapshot owner(AccountAccessMonitor.Identity expected) {
                Session.Snapshot snapshot = snapshotSafely();
                // A null result means ownership moved. An empty token never matches, and a
                // snapshot with the same token but a different revision (for example 3 against 4)
                // is treated as a new owner.
                return expected != null && snapshot != null
                        && !expected.token.isEmpty()
                        && expected.revision == snapshot.revision
                        && expected.token.equals(snapshot.token)
                        && session.current(snapshot)
                        ? snapshot : null;
            }

            @Override public AccountAccessMonitor.Identity snapshot() {
                Session.Snapshot snapshot = snapshotSafely();
                // An unreadable session is reported as an empty token with revision 0, which
                // owner() always rejects.
                return new AccountAccessMonitor.Identity(
                        snapshot == null ? "" : snapshot.token,
                        snapshot == null ? 0L : snapshot.revision);
            }

            @Override public long remaining(AccountAccessMonitor.Identity expected) {
                Session.Snapshot snapshot = owner(expected);
                return snapshot == null ? 0L
                        : session.accessRemaining(snapshot);
            }

            @Override public boolean clear(AccountAccessMonitor.Identity expected) {
                Session.Snapshot snapshot = owner(expected);
                // Marks the state EXPIRED when no access time is left, otherwise REVOKED; it
                // revokes only if the snapshot is still current and returns false when ownership
                // already moved.
                return snapshot != null && session.revokeIfCurrent(
                        snapshot,
                        session.accessRemaining(snapshot) == 0
                                ? AccessExpiryPolicy.State.EXPIRED
                                : AccessExpiryPolicy.State.REVOKED);
            }

            @Override
            public AccountAccessMonitor.Read read(
                    AccountAccessMonitor.Identity expected) {
                // One client per read, so cancel() interrupts only this read.
                OfficialClient client = new OfficialClient(application);
                return new AccountAccessMonitor.Read() {
                    @Override
                    public AccessExpiryPolicy.State verify()
                            throws Exception {
                        Session.Snapshot snapshot =
                                owner(expected);
                        if (snapshot == null) {
                            return AccessExpiryPolicy.State
                                    .UNAVAILABLE;
                        }
                        try {
                            client.verifyOwner(snapshot);
                            return AccessExpiryPolicy.State
                                    .ALLOWED;
                        } catch (OfficialClient.ApiError error) {
                            // API errors map to a policy state; any other exception is thrown to
                            // the monitor.
                            return AccessExpiryPolicy.terminal(
                                    error.status, error.code, null);
                        }
                    }
                    @Override public void cancel() {
                        client.cancelRead();
                    }
                };
            }
        }, SystemClock::elapsedRealtime, new AccountAccessMonitor.Scheduler() {
            @Override public void post(Runnable work) { main.post(work); }
            @Override public void later(Runnable work, long delay) {
                main.postDelayed(work, delay);
            }
            @Override public void remove(Runnable work) { main.removeCallbacks(work); }
        }, new AccountAccessMonitor.Worker() {
            private final ExecutorService worker =
                    Executors.newSingleThreadExecutor();
            @Override
            public AccountAccessMonitor.Task execute(
                    Runnable work) {
                Future<?> future = worker.submit(work);
                // Cancelling passes true, which interrupts the worker thread if the read is
                // running.
                return () -> future.cancel(true);
            }
            @Override public void close() {
                worker.shutdownNow();
            }
        }, state -> closeInvalidMedia(true));
    }

    public static void attach(Application application) {
        // Does nothing for a null application or for any package other than the expected one.
        if (application == null
                || !"com.fausto.tv".equals(application.getPackageName())) {
            return;
        }
        synchronized (ATTACH_LOCK) {
            if (attached != null) return;
            LauncherMediaAccess access = new LauncherMediaAccess(application);
            application.registerActivityLifecycleCallbacks(access);
            attached = access;
        }
    }

    /**
     * Callable from any thread: removing the pending ownerChanged before posting it merges a burst
     * of calls into a single main-thread recheck.
     */
    public static void changed() {
        LauncherMediaAccess current;
        synchronized (ATTACH_LOCK) { current = attached; }
        if (current == null) return;
        current.main.removeCallbacks(current.ownerChanged);
        current.main.post(current.ownerChanged);
    }

    private static boolean media(Activity activity) {
        return activity instanceof MainActivity
                || activity instanceof com.welvarix.seriescentral.MainActivity;
    }

    /**
     * Session failures become null, and every caller treats null as no valid owner.
     */
    private Session.Snapshot snapshotSafely() {
        try { return session.snapshot(); }
        catch (RuntimeException e) { return null; }
    }

    private boolean sameLease(Session.Snapshot left, Session.Snapshot right) {
        try {
            // Both snapshots must carry the same non-empty token and revision, and the session
            // must still accept each one; any runtime failure counts as a mismatch.
            return left != null && right != null && !left.token.isEmpty()
                    && left.revision == right.revision
                    && left.token.equals(right.token)
                    && session.current(left) && session.current(right);
        } catch (RuntimeException e) { return false; }
    }

    private void closeInvalidMedia(boolean redirectForeground) {
        Session.Snapshot current = snapshotSafely();
        // Stale entries are collected first and removed afterwards, so the map is not changed
        // while it is being iterated.
        ArrayList<Activity> invalid = new ArrayList<>();
        for (Map.Entry<Activity, Session.Snapshot> entry : leases.entrySet()) {
            if (!sameLease(entry.getValue(), current)) invalid.add(entry.getKey());
        }
        Activity foregroundInvalid = foreground;
        // The login redirect happens only when the session reads as signed out (empty token), the
        // stale activity is the focused, live foreground one, and no redirect is already pending;
        // redirecting stays true until a valid media activity resumes.
        if (redirectForeground && !redirecting && current != null
                && current.token.isEmpty()
                && foregroundInvalid != null && invalid.contains(foregroundInvalid)
                && !foregroundInvalid.isFinishing()
                && !foregroundInvalid.isDestroyed()
                && foregroundInvalid.hasWindowFocus()) {
            redirecting = true;
            try {
                foregroundInvalid.startActivity(new Intent(
                        foregroundInvalid, LoginActivity.class));
            } catch (RuntimeException ignored) {}
        }
        for (Activity activity : invalid) {
            leases.remove(activity);
            started.remove(activity);
            if (foreground == activity) foreground = null;
            // A failed finish is tried once more; if that also fails, the exception propagates.
            try { activity.finish(); }
            catch (RuntimeException firstFailure) {
                activity.finish();
            }
        }
        if (started.isEmpty()) monitor.pause();
    }

    @Override public void onActivityCreated(Activity activity, Bundle bundle) {
        // Records the snapshot at creation, so a later account change makes this activity stale.
        if (media(activity)) leases.put(activity, snapshotSafely());
    }

    @Override public void onActivityStarted(Activity activity) {
        if (!media(activity)) return;
        started.add(activity);
        main.removeCallbacks(background);
    }

    @Override public void onActivityResumed(Activity activity) {
        // Any non-media activity in front pauses the monitor at once.
        if (!media(activity)) { foreground = null; monitor.pause(); return; }
        foreground = activity;
        main.removeCallbacks(background);
        // Covers media activities created before attach ran.
        if (!leases.containsKey(activity)) leases.put(activity, snapshotSafely());
        closeInvalidMedia(true);
        // Stop here if the activity just resumed was found stale and finished, so the monitor is
        // not resumed for it.
        if (!leases.containsKey(activity)) return;
        redirecting = false;
        monitor.resume();
    }

    @Override public void onActivityPaused(Activity activity) {
        // Runs for every activity, so focus checks only see the media activity that is actually
        // resumed.
        if (foreground == activity) foreground = null;
    }

    @Override public void onActivityStopped(Activity activity) {
        if (!media(activity)) return;
        started.remove(activity);
        if (started.isEmpty()) main.postDelayed(background, 250);
    }

    @Override public void onActivityDestroyed(Activity activity) {
        // Cleans up every activity, including a media one that was never stopped or was already
        // removed by a recheck.
        leases.remove(activity);
        started.remove(activity);
        if (foreground == activity) foreground = null;
        if (media(activity) && started.isEmpty()) {
            main.postDelayed(background, 250);
        }
    }

    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
}
