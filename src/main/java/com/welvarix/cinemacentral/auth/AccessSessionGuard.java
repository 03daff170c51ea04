/*
 * Periodically checks whether the signed-in session is still valid while an activity is shown, and
 * tells a listener when access ends. start queues verifyNow on the main looper. verifyNow
 * snapshots the local credential under the shared fence lock and settles purely local cases at
 * once; otherwise it sends a bearer-token request on a single background thread. The answer is
 * posted back to the main thread and passed to deliver. deliver discards the answer if the
 * lifecycle or credential changed meanwhile, reschedules on success or unclear outcomes, and
 * clears the token and notifies the listener on expiry or revocation.
 */
package com.welvarix.cinemacentral.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.welvarix.cinemacentral.api.OfficialApiClient;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class AccessSessionGuard {
    /**
     * Delay between routine checks, also used when the credential cannot be read.
     */
    public static final long RECHECK_INTERVAL_MS = 20_000L;
    /**
     * Short retry delay for when a check is already in flight or the executor refuses work.
     */
    private static final long BUSY_RETRY_MS = 500L;

    public interface TokenProvider {
        String readToken();
    }

    public interface TokenClearer {
        void clearToken();
    }

    public interface Listener {
        void onAccessDenied(boolean explicitExpiration);
    }

    private final Activity activity;
    private final TokenProvider tokenProvider;
    private final TokenClearer tokenClearer;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Set when verifyNow claims a check and cleared when that check ends, locally or after the
     * request, so two checks never overlap.
     */
    private final AtomicBoolean checking = new AtomicBoolean(false);
    /**
     * Captured once at construction; if the fence is later rebound, this instance stops being
     * active and its reads return fallbacks, so the session then looks signed out.
     */
    private final SessionCredentialFence.Credential central;
    /**
     * Kept as one instance so removeCallbacks can cancel exactly the pending post.
     */
    private final Runnable verifyTask = this::verifyNow;

    private boolean active;
    private boolean destroyed;
    // Bumped on every start/stop so results from an earlier lifecycle are discarded.
    private long lifecycleGeneration;

    public AccessSessionGuard(Activity activity, TokenProvider tokenProvider,
                              TokenClearer tokenClearer, Listener listener) {
        this.activity = activity;
        this.tokenProvider = tokenProvider;
        this.tokenClearer = tokenClearer;
        this.listener = listener;
        this.central = SessionCredentialFence.centralPreferences(activity);
    }

    public void start() {
        synchronized (SessionCredentialFence.LOCK) {
            if (destroyed) return;
            // Only a change from inactive bumps the generation, so calling start twice does not
            // throw away an in-flight result.
            if (!active) lifecycleGeneration += 1;
            active = true;
            // Runs the first check on the next main-loop turn.
            schedule(0L);
        }
    }

    public void stop() {
        synchronized (SessionCredentialFence.LOCK) {
            active = false;
            // Makes deliver ignore any result still on its way back from the network thread.
            lifecycleGeneration += 1;
            main.removeCallbacks(verifyTask);
        }
    }

    public void destroy() {
        synchronized (SessionCredentialFence.LOCK) {
            // stop takes LOCK again on the same thread, which Java monitors allow.
            stop();
            destroyed = true;
            // Interrupts a running request; later execute calls are rejected and handled in
            // verifyNow.
            network.shutdownNow();
        }
    }

    private void schedule(long delayMs) {
        // Drops any earlier pending check so at most one is queued.
        main.removeCallbacks(verifyTask);
        if (canDeliver()) main.postDelayed(verifyTask, delayMs);
    }

    private SessionCredentialFence.Snapshot credential() {
        // A missing provider reads as an empty token, which verifyNow treats as revoked.
        String token = tokenProvider == null ? "" : tokenProvider.readToken();
        // managed is always true here, and the central token comes from the captured credential,
        // so it reads empty once that credential is no longer current.
        return new SessionCredentialFence.Snapshot(
                token, central.getLong(SessionCredentialFence.GENERATION, 0L),
                true,
                central.getBoolean(SessionCredentialFence.SIGNED_OUT, false),
                central.getString("token", ""));
    }

    private void verifyNow() {
        final SessionCredentialFence.Snapshot snapshot;
        final long lifecycle;
        synchronized (SessionCredentialFence.LOCK) {
            if (!canDeliver()) return;
            // If another check holds the flag, retry in 500 ms instead of running a second one.
            if (!checking.compareAndSet(false, true)) {
                schedule(BUSY_RETRY_MS);
                return;
            }
            // Remembered so deliver can tell whether stop or start happened while the request ran.
            lifecycle = lifecycleGeneration;
            try {
                snapshot = credential();
            } catch (RuntimeException fenceFailure) {
                checking.set(false);
                schedule(RECHECK_INTERVAL_MS);
                return;
            }
            // The activity's token differs from the central one while the central session is still
            // live; denial is reported without clearing the token and not as an expiration, and
            // checks stop until start is called again.
            if (snapshot.managed && !snapshot.signedOut
                    && !snapshot.token.equals(snapshot.centralToken)) {
                checking.set(false);
                active = false;
                main.removeCallbacks(verifyTask);
                if (listener != null) listener.onAccessDenied(false);
                return;
            }
            // No token, or a signed-out central session, needs no server call and goes straight
            // through deliver as REVOKED.
            if (snapshot.token.isEmpty() || snapshot.signedOut) {
                checking.set(false);
                deliver(AccessSessionDecision.REVOKED, snapshot, lifecycle);
                return;
            }
        }

        try {
            network.execute(() -> {
                AccessSessionDecision decision = verifyOnServer(snapshot.token);
                // Released before the post so a later check can claim the flag even if deliver
                // runs late.
                checking.set(false);
                main.post(() -> deliver(decision, snapshot, lifecycle));
            });
        } catch (RejectedExecutionException unavailable) {
            checking.set(false);
            synchronized (SessionCredentialFence.LOCK) {
                if (canDeliver()) schedule(BUSY_RETRY_MS);
            }
        }
    }

    private void deliver(AccessSessionDecision decision, SessionCredentialFence.Snapshot snapshot,
                         long lifecycle) {
        synchronized (SessionCredentialFence.LOCK) {
            // Drops results for an activity that stopped, was destroyed or restarted after the
            // check began.
            if (!canDeliver() || lifecycle != lifecycleGeneration) return;
            SessionCredentialFence.Snapshot fresh;
            try {
                fresh = credential();
            } catch (RuntimeException fenceFailure) {
                schedule(RECHECK_INTERVAL_MS);
                return;
            }
            // If the token, central token, generation or sign-out state moved during the request,
            // the answer may concern another session, so a new check runs at once.
            if (!snapshot.matches(fresh)) {
                schedule(0L);
                return;
            }
            // Any other decision, including a transient failure, keeps the session and waits the
            // normal interval.
            if (decision != AccessSessionDecision.EXPIRED
                    && decision != AccessSessionDecision.REVOKED) {
                schedule(RECHECK_INTERVAL_MS);
                return;
            }
            active = false;
            main.removeCallbacks(verifyTask);
            // Clearing can run the fence's denial callback, which may change the session before
            // the listener is told.
            if (tokenClearer != null) tokenClearer.clearToken();
            SessionCredentialFence.Snapshot after = credential();
            // The listener is skipped if clearing led to destroy or stop, or if it left a
            // different non-empty token or central token in place of the ones checked.
            if (destroyed || lifecycle != lifecycleGeneration
                    || after.generation != snapshot.generation
                    || (!after.token.isEmpty() && !after.token.equals(snapshot.token))
                    || (!after.centralToken.isEmpty()
                    && !after.centralToken.equals(snapshot.centralToken))) return;
            if (listener != null) {
                listener.onAccessDenied(decision == AccessSessionDecision.EXPIRED);
            }
        }
    }

    private boolean canDeliver() {
        // Also refuses once the activity is finishing or destroyed, so no callback reaches a dead
        // screen.
        return active && !destroyed && !activity.isFinishing() && !activity.isDestroyed();
    }

    private AccessSessionDecision verifyOnServer(String token) {
        HttpURLConnection conn = null;
        try {
            // The timestamp makes each request URL distinct, which, together with the no-cache
            // headers, keeps a cached reply from being reused.
            URL url = new URL(OfficialApiClient.BASE_URL + "/api/auth/me?verify="
                    + System.currentTimeMillis());
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // A redirect is not followed; its 3xx code goes to fromHttp like any other non-2xx
            // status.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("Pragma", "no-cache");
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("User-Agent", "WelvaRixCentral Android");

            int code = conn.getResponseCode();
            // Non-2xx responses are classified from the status code alone, and the body is not
            // read.
            if (code < 200 || code >= 300) {
                return AccessSessionDecision.fromHttp(code, false, null, null, null);
            }

            JSONObject json = new JSONObject(readBody(conn.getInputStream()));
            Boolean authed = explicitBoolean(json, "authed");
            Boolean expired = explicitBoolean(json, "expired");
            Boolean revoked = explicitBoolean(json, "revoked");
            return AccessSessionDecision.fromHttp(code, true, authed, expired, revoked);
        } catch (Exception transientFailure) {
            return AccessSessionDecision.TRANSIENT_FAILURE;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Returns null for a missing, null or non-boolean field; a string counts only if it trims to
     * true or false in any case, so " TRUE " gives true while 1 or "yes" give null.
     */
    private static Boolean explicitBoolean(JSONObject json, String key) {
        if (!json.has(key) || json.isNull(key)) return null;
        Object value = json.opt(key);
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof String) {
            String text = (String) value;
            if ("true".equalsIgnoreCase(text.trim())) return true;
            if ("false".equalsIgnoreCase(text.trim())) return false;
        }
        return null;
    }

    private static String readBody(InputStream stream) throws Exception {
        try (InputStream source = new BufferedInputStream(stream);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = source.read(buffer)) >= 0) output.write(buffer, 0, read);
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }
}
