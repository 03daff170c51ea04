/*
 * Refreshes movie and series catalogue metadata for a signed-in session in the background, at most
 * one run at a time on a single daemon thread. Entry and exit requests clear the child flag and
 * start a run if none is going. suspendForChild sets that flag, bumps generation and closes the
 * open connection, so every running job's Cancellation reports inactive. Each run also rechecks
 * the token and session_generation read at request time, so a sign-out or new session stops its
 * work.
 */
package com.welvarix.cinemacentral;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.welvarix.cinemacentral.api.OfficialApiClient;
import com.welvarix.cinemacentral.auth.SessionCredentialFence;
import com.welvarix.cinemacentral.model.CatalogConnectionCloser;
import com.welvarix.cinemacentral.model.CatalogDailyRefreshPolicy;
import com.welvarix.cinemacentral.model.CatalogMetadataRefreshJob;
import com.welvarix.cinemacentral.model.CatalogProcessedSnapshotCache;
import com.welvarix.cinemacentral.model.TypedCatalogCacheSnapshot;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class CatalogMetadataRefreshCoordinator {
    private static final AtomicBoolean running = new AtomicBoolean();
    private static final AtomicBoolean childActive = new AtomicBoolean();
    private static final AtomicLong generation = new AtomicLong();
    /**
     * Connection the job is using right now, kept so suspendForChild can close it from another
     * thread.
     */
    private static final AtomicReference<HttpURLConnection> active = new AtomicReference<>();
    /**
     * One thread and a one-slot queue, with AbortPolicy making execute throw when both are taken,
     * which request turns into false. The thread is a daemon and, with core timeout allowed, ends
     * after 30 s idle.
     */
    private static final ThreadPoolExecutor worker = new ThreadPoolExecutor(
            1, 1, 30, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(1),
            runnable -> {
                Thread thread = new Thread(runnable, "TQCatalogMetadata");
                thread.setDaemon(true);
                return thread;
            }, new ThreadPoolExecutor.AbortPolicy());
    static { worker.allowCoreThreadTimeOut(true); }

    private CatalogMetadataRefreshCoordinator() {}

    /**
     * For non-mobile packages with a stored token that is not signed out, a new usage epoch is
     * begun on the processed snapshot cache; request repeats these checks itself.
     */
    public static boolean requestAfterAppEntry(Context context) {
        Context appContext = context == null ? null : context.getApplicationContext();
        if (appContext != null && !appContext.getPackageName().endsWith(".mobile")
                && !appContext.getPackageName().endsWith(".mobiletest")) {
            SessionCredentialFence.Credential credential =
                    SessionCredentialFence.centralPreferences(appContext);
            boolean signedOut = credential.getBoolean("signed_out", false);
            String token = credential.getString("token", "").trim();
            if (!signedOut && !token.isEmpty()) {
                CatalogProcessedSnapshotCache.process().beginUsageEpoch();
            }
        }
        childActive.set(false);
        return request(context);
    }

    /**
     * Clearing childActive first lets a request follow an earlier suspendForChild.
     */
    public static boolean requestBeforeAppExit(Context context) {
        childActive.set(false);
        return request(context);
    }

    public static void suspendForChild() {
        childActive.set(true);
        // Bumping generation invalidates a running job's lease even if childActive is cleared
        // again before the job checks, and getAndSet hands the connection to the closer only once.
        generation.incrementAndGet();
        CatalogConnectionCloser.closeAsync(active.getAndSet(null));
    }

    /**
     * Returns true when a job was queued, not when it finished. compareAndSet comes last, so
     * running is claimed only after every other check passed, and each exit path afterwards clears
     * it.
     */
    private static boolean request(Context context) {
        if (context == null) return false;
        Context appContext = context.getApplicationContext();
        if (appContext == null) return false;
        String appPackage = appContext.getPackageName();
        if (appPackage.endsWith(".mobile") || appPackage.endsWith(".mobiletest")) return false;
        SessionCredentialFence.Credential credential =
                SessionCredentialFence.centralPreferences(appContext);
        String expectedToken = credential.getString("token", "").trim();
        long sessionEpoch = credential.getLong("session_generation", 0L);
        if (credential.getBoolean("signed_out", false)
                || expectedToken.isEmpty() || childActive.get()
                || !running.compareAndSet(false, true)) return false;
        // The job stays live while no child is active and generation still equals this value; for
        // example, lease 3 stays live until suspendForChild moves generation to 4.
        long lease = generation.get();
        try {
            worker.execute(() -> {
                CatalogMetadataRefreshJob.Cancellation cancellation =
                        new CatalogMetadataRefreshJob.Cancellation() {
                            @Override
                            public boolean active() {
                                return !childActive.get() && lease == generation.get();
                            }

                            @Override
                            public void connection(HttpURLConnection connection) {
                                // A connection opened after a suspend is disconnected at once,
                                // because suspendForChild may already have taken and closed the
                                // previous value of active.
                                active.set(connection);
                                if (connection != null && !active()) connection.disconnect();
                            }
                        };
                try {
                    // This one result picks the storage directory and decides whether daily
                    // revision state, migration and pruning are used.
                    boolean dailyPolicy =
                            CatalogDailyRefreshPolicy.enabled(false, Build.MANUFACTURER,
                                    Build.MODEL);
                    File directory = CatalogDailyRefreshPolicy.directory(
                            appContext.getCacheDir(), appContext.getFilesDir(),
                            dailyPolicy);
                    // The return still runs the finally block, so running is cleared.
                    if (directory == null) {
                        Log.i("TQCinema",
                                "App metadata refresh deferred: catalogue storage unavailable");
                        return;
                    }
                    SharedPreferences preferences =
                            appContext.getSharedPreferences("cinema_catalog_cache",
                                    Context.MODE_PRIVATE);
                    // True only while the account is not signed out, session_generation equals the
                    // value read at request time, and the token matches, all read afresh on each
                    // call.
                    CatalogMetadataRefreshJob.Session session =
                            token -> !credential.getBoolean("signed_out", false)
                                    && sessionEpoch
                                    == credential.getLong("session_generation", 0L)
                                    && token.equals(
                                            credential.getString("token", "").trim());
                    // Reads what the refresh callback below stores under per-scope, per-type keys;
                    // with nothing stored it gives an empty string and 0.
                    CatalogMetadataRefreshJob.DailyState dailyState = dailyPolicy
                            ? new CatalogMetadataRefreshJob.DailyState() {
                            @Override
                            public String revision(String scope, String type) {
                                return preferences.getString(
                                        TypedCatalogCacheSnapshot.etagKey(scope, type), "");
                            }

                            @Override
                            public long verifiedAt(String scope, String type) {
                                return preferences.getLong(
                                        TypedCatalogCacheSnapshot.verifiedKey(scope, type), 0L);
                            }
                        } : null;
                    // One 45 s deadline covers both types, so a slow movie refresh leaves less
                    // time for series.
                    long deadline = SystemClock.elapsedRealtime() + 45_000L;
                    for (String type : new String[]{"movie", "series"}) {
                        // A failure in one type is logged and the loop moves on, but a cancelled
                        // job stops before the next type.
                        if (!cancellation.active()) return;
                        try {
                            if (dailyPolicy) {
                                String scope = TypedCatalogCacheSnapshot.scope(
                                        OfficialApiClient.BASE_URL, expectedToken);
                                String fileName = TypedCatalogCacheSnapshot.fileName(scope, type);
                                // migrate gets the same file name in the cache directory and in
                                // directory, plus the stored revision; it and pruneOtherOwners may
                                // continue only while the session is current and the job live.
                                CatalogDailyRefreshPolicy.migrate(
                                        new File(appContext.getCacheDir(), fileName),
                                        new File(directory, fileName), type,
                                        dailyState.revision(scope, type),
                                        () -> session.current(expectedToken)
                                                && cancellation.active());
                                CatalogDailyRefreshPolicy.pruneOtherOwners(directory, scope,
                                        () -> session.current(expectedToken)
                                                && cancellation.active());
                            }
                            CatalogMetadataRefreshJob.refresh(directory, OfficialApiClient.BASE_URL,
                                    expectedToken, type, session,
                                    (scope, committedType, etag, verified) -> {
                                        // apply writes the etag and verified time asynchronously;
                                        // the next run's DailyState reads them back.
                                        preferences.edit()
                                                .putString(
                                                        TypedCatalogCacheSnapshot.etagKey(
                                                                scope, committedType), etag)
                                                .putLong(
                                                        TypedCatalogCacheSnapshot.verifiedKey(
                                                                scope, committedType), verified)
                                                .apply();
                                        if (dailyPolicy)
                                            CatalogDailyRefreshPolicy.pruneOtherOwners(
                                                    directory, scope,
                                                    () -> session.current(expectedToken)
                                                            && cancellation.active());
                                    },
                                    url -> (HttpURLConnection) url.openConnection(),
                                    SystemClock::elapsedRealtime, cancellation, deadline,
                                    dailyState);
                        } catch (Exception e) {
                            // Failures after cancellation, such as from a connection
                            // suspendForChild closed, are not logged.
                            if (cancellation.active()) {
                                Log.i("TQCinema", "App metadata refresh deferred: "
                                        + e.getClass().getSimpleName());
                            }
                        }
                    }
                } finally {
                    // Clearing both here lets the next request start a new job however this one
                    // ended.
                    active.set(null);
                    running.set(false);
                }
            });
            return true;
        } catch (RuntimeException e) {
            running.set(false);
            return false;
        }
    }
}
