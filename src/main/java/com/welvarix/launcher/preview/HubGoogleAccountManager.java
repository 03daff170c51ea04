/*
 * Runs a device-code sign-in through a broker, keeps the resulting tokens per session owner, and
 * uses them for channel reads and writes. The counter flow, guarded by lock, is a generation
 * stamp: admit hands it out, later calls pass it back, and any start, cancel, disconnect, owner
 * change, expiry or finish bumps it so older calls end with InterruptedIOException. start puts one
 * device code into pending, and poll (desktop) or pollMobile swaps it for tokens at most once per
 * interval. inFlight stops two broker calls from overlapping. On mobile the pending code is also
 * persisted so a later process can resume polling, and read and action refresh tokens under
 * refreshLock and discard results if the connection changed meanwhile.
 */
package com.welvarix.launcher.preview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PersistableBundle;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HubGoogleAccountManager {
    /**
     * Path prefix for every broker request sent through OfficialClient: device start, device poll
     * and token refresh.
     */
    private static final String BROKER = "/api/yt/oauth/";
    /**
     * Process-wide pair used by contextVersionFor: the last connection id seen and a counter
     * bumped each time that id changes.
     */
    private static String publicScope = "";
    private static long publicContextVersion;

    /**
     * Returns "" when the base URL fails policy. Otherwise it prefers the complete URI that
     * carries the code, falling back to the base URL when that URI does not validate against the
     * code.
     */
    private static String mobileVerificationTarget(String base, String complete, String code) {
        String safe = HubGooglePolicy.verification(base);
        if (safe.isEmpty()) return "";
        String exact = HubGooglePolicy.completeVerification(complete, code);
        return exact.isEmpty() ? safe : exact;
    }

    /**
     * Guard is a caller-supplied liveness test that check turns into InterruptedIOException when
     * false. ReadObserver receives each data client before it reads, so the caller can cancel it.
     */
    interface Guard { boolean current(); }
    interface ReadObserver { void admitted(HubGoogleDataClient reads); }
    private final Context context;
    private final HubGoogleAccountStore store;
    private final Object lock = new Object(), refreshLock = new Object();
    /**
     * Data clients with a request in progress. The set is concurrent so cancelReads can walk it
     * while other threads add and remove entries.
     */
    private final Set<HubGoogleDataClient> reads = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * These four fields are read and written under lock. pending is the single live device code,
     * and mobilePendingStored records whether it has also been written to HubGooglePendingStore.
     */
    private Pending pending; private long flow; private boolean inFlight, mobilePendingStored;
    /**
     * Keeps the application context, so the manager never holds on to an Activity passed to a
     * single call.
     */
    HubGoogleAccountManager(Context context) { this.context = context.getApplicationContext(); this.store = new HubGoogleAccountStore(this.context); }
    /**
     * Copies the code only when it is 4 to 40 letters, digits or hyphens and no complete URI
     * validates; a valid complete URI already carries the code, so nothing needs typing. The
     * IS_SENSITIVE extra asks the platform to hide the clip's text in clipboard previews.
     */
    private static void copyVerificationCode(Activity activity, String complete, String code) {
        if (code == null || !code.matches("[A-Za-z0-9-]{4,40}")
                || !HubGooglePolicy.completeVerification(complete, code).isEmpty()) return;
        try {
            ClipboardManager manager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (manager == null) return;
            ClipData clip = ClipData.newPlainText("Código de conexão do Google", code);
            PersistableBundle extra = new PersistableBundle();
            extra.putBoolean("android.content.extra.IS_SENSITIVE", true);
            clip.getDescription().setExtras(extra);
            manager.setPrimaryClip(clip);
        } catch (RuntimeException ignored) {
            // The one-time code is already visible; clipboard failure must not hide it.
        }
    }
    /**
     * Start, cancel and disconnect invalidate any earlier flow before their work begins, while
     * other commands just read the current stamp. Example: flow is 3, admit("start") makes it 4,
     * and a poll admitted at 3 now fails its flow comparison.
     */
    long admit(String command) {
        synchronized (lock) {
            if ("start".equals(command) || "cancel".equals(command) || "disconnect".equals(command)) {
                flow++; pending = null; inFlight = false; clearMobilePending();
                if ("disconnect".equals(command)) store.clear();
            }
            return flow;
        }
    }

    /**
     * Desktop status drops the pending code when the session revision changed or it expired, and
     * bumps flow so pollers of that code stop.
     */
    JSONObject status() throws Exception {
        if (MobileDevicePolicy.isMobile(context)) return statusMobile();
        Session session = new Session(context);
        HubGoogleAccountStore.State state = store.read(session.revision());
        synchronized (lock) {
            if (pending != null && (pending.owner != session.revision() || pending.expires <= System.currentTimeMillis())) {
                pending = null;
                inFlight = false;
                flow++;
            }
            // Passing null when nothing is pending lets view derive connected or disconnected from
            // the stored state.
            return view(state, pending, pending == null ? null : "pending");
        }
    }

    /**
     * Works in two locked phases around one unlocked network call. The first phase claims inFlight
     * for the admitted flow, and the second installs the new Pending only if flow is unchanged and
     * the owner revision still matches.
     */
    JSONObject start(Guard guard, long admittedFlow) throws Exception {
        if (!HubGoogleAccountStore.supported()) return new JSONObject().put("supported", false).put("connected", false).put("state", "disconnected");
        Session session = new Session(context);
        if (!session.loggedIn()) throw new OfficialClient.ApiError(401);
        HubGoogleAccountStore.State existing = store.read(session.revision());
        // An existing connection is returned as is, without asking the broker for a new code.
        if (existing != null) return view(existing, null, "connected");
        // Owner revision and store epoch are captured before the network call. They travel in
        // Pending and are later handed to store.save.
        long owner = session.revision(), expectedEpoch = store.epoch();
        synchronized (lock) {
            check(guard, owner);
            if (admittedFlow != flow) throw new InterruptedIOException();
            // Another start is mid-request for this flow, so the caller is told to slow down.
            if (inFlight) throw new OfficialClient.ApiError(429, "slow_down");
            inFlight = true;
        }
        try {
            check(guard, owner);
            // Resolved before the broker call and kept in Pending, then saved with the tokens when
            // polling succeeds.
            String subject = HubOwnerIdentity.resolve(context, guard);
            OfficialClient broker = new OfficialClient(context);
            JSONObject response = broker.request("POST", BROKER + "device/start", new JSONObject());
            check(guard, owner);
            String handle = response.optString("device_code", ""), code = response.optString("user_code", "");
            String url = HubGooglePolicy.verification(response.optString("verification_url", ""));
            String complete = HubGooglePolicy.completeVerification(response.optString("verification_uri_complete", ""), code);
            int expires = response.optInt("expires_in", 0);
            // Clamps the interval to 5..60 seconds: 2 becomes 5, 90 becomes 60, and a missing
            // value gives 5.
            int interval = Math.max(5, Math.min(60, response.optInt("interval", 5)));
            // The user code is shown to the user, so control characters reject it along with empty
            // or oversized values, an invalid URL or a non-positive lifetime.
            if (handle.isEmpty() || handle.length() > 24000 || code.isEmpty() || code.length() > 192
                    || code.matches("(?s).*[\\x00-\\x1f\\x7f].*") || url.isEmpty() || expires <= 0)
                throw new IOException("Google authorization unavailable");
            synchronized (lock) {
                check(guard, owner);
                if (admittedFlow != flow) throw new InterruptedIOException();
                // Lifetime is capped at 1800 seconds: expires_in 3600 yields now plus 1,800,000
                // ms.
                pending = new Pending(handle, code, url, complete, subject, owner, expectedEpoch,
                        System.currentTimeMillis() + Math.min(1800, expires) * 1000L, interval);
                return view(store.read(owner), pending, "pending");
            }
        } finally {
            // inFlight is reset only if flow is unchanged; when flow moved on, whoever bumped it
            // already reset inFlight, and a newer flow may own it.
            synchronized (lock) { if (admittedFlow == flow) inFlight = false; }
        }
    }

    /**
     * Returns HTTP-like codes: 403 off mobile, 409 when no live, current pending code exists, 503
     * when persisting or opening the browser fails, and 200 once the browser is launched.
     * Persisting first lets polling resume if the process dies while the browser is in front.
     */
    int launchVerification(Activity activity, Guard guard, long admittedFlow) {
        if (!MobileDevicePolicy.isMobile(activity)) return 403;
        synchronized (lock) {
            Pending candidate = pending;
            if (candidate == null || flow != admittedFlow || candidate.expires <= System.currentTimeMillis()) return 409;
            // A stale guard or owner change becomes 409 here instead of an exception.
            try { check(guard, candidate.owner); } catch (InterruptedIOException ignored) { return 409; }
            String target = mobileVerificationTarget(candidate.url, candidate.complete, candidate.code);
            if (target.isEmpty()) return 409;
            if (!persistMobilePending(candidate)) return 503;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target)).addCategory(Intent.CATEGORY_BROWSABLE);
            try {
                // Copied before the browser opens, so the code is already on the clipboard when
                // the verification page appears.
                copyVerificationCode(activity, candidate.complete, candidate.code);
                activity.startActivity(intent);
                return 200;
            } catch (ActivityNotFoundException | SecurityException ignored) {
                return 503;
            }
        }
    }

    /**
     * nextAt is pushed forward under lock before the network call, so concurrent callers get the
     * pending view instead of calling the broker again.
     */
    JSONObject poll(Guard guard, long admittedFlow) throws Exception {
        if (MobileDevicePolicy.isMobile(context)) return pollMobile(guard, admittedFlow);
        Pending current;
        synchronized (lock) {
            if (admittedFlow != flow) throw new InterruptedIOException();
            current = pending;
            // With nothing pending this falls back to status; the lock is reentrant, so calling it
            // while holding lock is allowed.
            if (current == null) return status();
            if (current.expires <= System.currentTimeMillis()) {
                pending = null;
                flow++;
                return view(store.read(new Session(context).revision()), null, "expired");
            }
            // While another poll is mid-request or the interval has not elapsed, report pending
            // without contacting the broker.
            if (inFlight || System.currentTimeMillis() < current.nextAt)
                return view(store.read(current.owner), current, "pending");
            inFlight = true;
            current.nextAt = System.currentTimeMillis() + current.interval * 1000L;
        }
        try {
            check(guard, current.owner);
            JSONObject response;
            try {
                response = new OfficialClient(context).request("POST", BROKER + "device/poll",
                        new JSONObject().put("handle", current.handle));
            } catch (OfficialClient.ApiError e) {
                synchronized (lock) {
                    if (admittedFlow != flow || pending != current) throw new InterruptedIOException();
                    // 428 means still waiting and 429 means slow down, which adds 5 seconds up to
                    // 60: an interval of 10 becomes 15, and 58 becomes 60.
                    if (e.status == 428 || e.status == 429) {
                        if (e.status == 429) current.interval = Math.min(60, current.interval + 5);
                        current.nextAt = System.currentTimeMillis() + current.interval * 1000L;
                        return view(store.read(current.owner), current, "pending");
                    }
                    // 400 ends the flow as expired and 403 as denied; bumping flow stops any other
                    // caller still holding this code.
                    if (e.status == 400 || e.status == 403) {
                        pending = null;
                        inFlight = false;
                        flow++;
                        return view(store.read(current.owner), null, e.status == 403 ? "denied" : "expired");
                    }
                }
                // Any other status propagates, and the finally block still releases inFlight.
                throw e;
            }
            check(guard, current.owner);
            String access = response.optString("access_token", ""), refresh = response.optString("refresh_token", "");
            int expires = response.optInt("expires_in", 0);
            // Both tokens must pass the store's token check and the type must be bearer, compared
            // without case; otherwise nothing is stored.
            if (!HubGoogleAccountStore.token(access) || !HubGoogleAccountStore.token(refresh) || expires <= 0
                    || !"bearer".equalsIgnoreCase(response.optString("token_type", "")))
                throw new IOException("Google authorization unavailable");
            JSONObject profile = new JSONObject();
            // The profile lookup is registered in reads so cancelReads can abort it. Its failure
            // leaves profile as an empty object, but a failed guard or owner check still aborts
            // the flow.
            HubGoogleDataClient metadata = new HubGoogleDataClient();
            reads.add(metadata);
            try {
                profile = profile(metadata.read("/channels?part=snippet&mine=true&maxResults=1", access));
            } catch (Exception ignored) {
                check(guard, current.owner);
            } finally {
                reads.remove(metadata);
            }
            synchronized (lock) {
                check(guard, current.owner);
                if (admittedFlow != flow || pending != current) throw new InterruptedIOException();
                // Saved only after re-checking guard, owner and flow under lock. Token lifetime is
                // capped at 86400 seconds, and the connection id is passed as null, unlike
                // refresh, which keeps the existing one.
                if (!store.save(current.epoch, current.owner, access, refresh,
                        System.currentTimeMillis() + Math.min(86400, expires) * 1000L, null, current.subject, profile))
                    throw new IOException("Google session could not be stored");
                pending = null;
                inFlight = false;
                flow++;
                return view(store.read(current.owner), null, "connected");
            }
        } finally {
            synchronized (lock) { if (admittedFlow == flow) inFlight = false; }
        }
    }

    JSONObject cancel() throws Exception {
        // Ends any flow and clears the persisted mobile code, then reports the state derived from
        // the stored account.
        synchronized (lock) { flow++; pending = null; inFlight = false; clearMobilePending(); return view(store.read(new Session(context).revision()), null, null); }
    }

    /**
     * Unlike cancel, this leaves the persisted mobile code alone. It also cancels in-progress data
     * reads, outside lock.
     */
    void abandonFlow() { synchronized (lock) { flow++; pending = null; inFlight = false; } cancelReads(); }

    void cancelReads() {
        // Iteration over the concurrent set is weakly consistent, so a client added during the
        // loop may be missed.
        for (HubGoogleDataClient client : reads) client.cancel();
    }

    /**
     * Both confirm that no newer flow replaced the admitted one before reporting the result of
     * cancel or disconnect.
     */
    JSONObject canceled(long admittedFlow) throws Exception {
        synchronized (lock) { if (admittedFlow != flow) throw new InterruptedIOException(); return status(); }
    }
    JSONObject disconnected(long admittedFlow) throws Exception {
        synchronized (lock) { if (admittedFlow != flow) throw new InterruptedIOException(); return view(null, null, "disconnected"); }
    }
    /**
     * Unlike disconnect through admit, this runs without a caller-held flow stamp and always wipes
     * the stored account.
     */
    void ownerChanged() { synchronized (lock) { flow++; pending = null; inFlight = false; clearMobilePending(); store.clear(); } }
    long epoch() { return store.epoch(); }
    /**
     * The stored connection id for the current session revision, or "" when not connected.
     */
    String scope() { HubGoogleAccountStore.State state = store.read(new Session(context).revision()); return state == null ? "" : state.connectionId; }
    long contextVersion() { return contextVersionFor(scope()); }

    /**
     * Synchronized on the class, not on lock. Trace from "" at 0: scope "" stays 0, "a" gives 1,
     * "a" again stays 1, and "" gives 2.
     */
    private static synchronized long contextVersionFor(String scope) {
        if (!scope.equals(publicScope)) {
            publicScope = scope;
            publicContextVersion++;
        }
        return publicContextVersion;
    }

    /**
     * On mobile it first tries to resume a persisted pending code and returns that poll's result
     * if there was one. When connected without a valid channel id, it fetches the channel and
     * saves the profile only if the connection id is unchanged, the guard holds and a channel id
     * came back.
     */
    JSONObject readyStatus(Guard guard) throws Exception {
        if (MobileDevicePolicy.isMobile(context)) {
            JSONObject polled = recoverMobilePoll(guard);
            if (polled != null) return polled;
        }
        HubGoogleAccountStore.State before = store.read(new Session(context).revision());
        if (before != null && !HubGooglePolicy.channelId(before.profile.optString("channelId", ""))) try {
            JSONObject profile = profile(read("/channels?part=snippet&mine=true&maxResults=1", guard));
            // Shares refreshLock with refresh, and it re-reads the state before saving, so tokens
            // written by a concurrent refresh are kept instead of overwritten by the older
            // snapshot.
            synchronized (refreshLock) {
                HubGoogleAccountStore.State current = store.read(before.ownerRevision);
                if (current != null && current.connectionId.equals(before.connectionId) && guard.current()
                        && !profile.optString("channelId", "").isEmpty())
                    store.save(current.epoch, current.ownerRevision, current.access, current.refresh,
                            current.expiresAt, current.connectionId, current.subject, profile);
            }
        } catch (InterruptedIOException e) { throw e; }
        catch (Exception ignored) { /* Profile enrichment is best effort. */ }
        return status();
    }

    /**
     * Returns a PNG only for the current code's random key, the same owner revision and an
     * unexpired code, otherwise null. A key from an earlier code can never match a new one, and
     * the complete URI is encoded when present.
     */
    byte[] qr(String key) {
        synchronized (lock) {
            Pending current = pending;
            return current == null || !current.qrKey.equals(key) || current.owner != new Session(context).revision()
                    || current.expires <= System.currentTimeMillis() ? null
                    : HubQrRenderer.png(current.complete.isEmpty() ? current.url : current.complete);
        }
    }

    /**
     * Resolves owner identity and, when connected, runs readyStatus so a missing channel id can be
     * filled before the namespace is computed; an empty namespace becomes 409.
     */
    HubLibraryStore library(Guard guard) throws Exception {
        HubOwnerIdentity.resolve(context, guard); if (!scope().isEmpty()) readyStatus(guard);
        String key = libraryNamespace();
        if (key.isEmpty()) throw new OfficialClient.ApiError(409, "google_profile_unavailable");
        return new HubLibraryStore(context, key);
    }
    /**
     * Without an account the namespace is "<subject>|guest", or "" when no cached subject exists.
     * With one, the subject must be 64 lowercase hex characters and the channel id must pass
     * policy, giving "<subject>|<channelId>"; anything else yields "".
     */
    String libraryNamespace() {
        Session session = new Session(context); HubGoogleAccountStore.State account = store.read(session.revision());
        if (account == null) {
            String subject = HubOwnerIdentity.cached(session.revision());
            return subject.isEmpty() ? "" : subject + "|guest";
        }
        String channel = account.profile.optString("channelId", "");
        return account.subject.matches("[a-f0-9]{64}") && HubGooglePolicy.channelId(channel)
                ? account.subject + "|" + channel : "";
    }

    /**
     * Differs from poll: it restores a persisted code, treats more failures as transient, honours
     * retry-after, defers on network errors, and writes the new nextAt back to storage.
     */
    private JSONObject pollMobile(Guard guard, long admittedFlow) throws Exception {
        Pending current;
        synchronized (lock) {
            if (admittedFlow != flow) throw new InterruptedIOException();
            // Restores only when nothing is pending and no request is mid-flight, so a live
            // Pending is never replaced.
            if (pending == null && !inFlight) restoreMobilePending();
            current = pending;
            if (current == null) return status();
            check(guard, current.owner);
            long now = System.currentTimeMillis();
            if (current.expires <= now) return finishMobilePoll(current, "expired");
            if (inFlight || now < current.nextAt) return pendingMobilePoll(current, now);
            inFlight = true;
            current.nextAt = now + current.interval * 1000L;
            // The advanced nextAt is stored too, so a restarted process does not poll before the
            // interval.
            if (mobilePendingStored) persistMobilePending(current);
        }
        try {
            check(guard, current.owner);
            JSONObject response;
            try {
                response = new OfficialClient(context).request("POST", BROKER + "device/poll",
                        new JSONObject().put("handle", current.handle));
            } catch (OfficialClient.ApiError e) {
                // Slow-down is recognised by either the error code or status 429.
                boolean slow = "slow_down".equals(e.code) || e.status == 429;
                synchronized (lock) {
                    checkMobilePollOwner(current, admittedFlow);
                    // Timeouts and 500, 502, 503 and 504 are treated like authorization_pending:
                    // the code stays live and polling is delayed.
                    boolean pendingAuthorization = slow || "authorization_pending".equals(e.code)
                            || "temporarily_unavailable".equals(e.code) || e.status == 428
                            || e.status == 408 || e.status == 500 || e.status == 502
                            || e.status == 503 || e.status == 504;
                    if (pendingAuthorization) {
                        if (slow) current.interval = Math.min(60, current.interval + 5);
                        return deferMobilePoll(current, e.retryAfterSeconds);
                    }
                    // access_denied is tested before status 400, so a 400 carrying that code
                    // reports denied, not expired.
                    if ("access_denied".equals(e.code)) return finishMobilePoll(current, "denied");
                    if ("expired_token".equals(e.code) || e.status == 400) return finishMobilePoll(current, "expired");
                    if (e.status == 403) return finishMobilePoll(current, "denied");
                }
                throw e;
            } catch (IOException e) {
                synchronized (lock) {
                    checkMobilePollOwner(current, admittedFlow);
                    return deferMobilePoll(current, 0);
                }
            }
            synchronized (lock) {
                checkMobilePollOwner(current, admittedFlow);
                long now = System.currentTimeMillis();
                // Expiry is rechecked after the broker replied, since the code may have lapsed
                // during the request.
                if (current.expires <= now) return finishMobilePoll(current, "expired");
                String access = response.optString("access_token", "");
                String refresh = response.optString("refresh_token", "");
                int expires = response.optInt("expires_in", 0);
                if (!HubGoogleAccountStore.token(access) || !HubGoogleAccountStore.token(refresh) || expires <= 0
                        || !"bearer".equalsIgnoreCase(response.optString("token_type", "")))
                    throw new IOException("Google authorization unavailable");
                // Mobile saves an empty profile; readyStatus fills in the channel later.
                if (!store.save(current.epoch, current.owner, access, refresh,
                        now + Math.min(86400, expires) * 1000L, null, current.subject, new JSONObject()))
                    throw new IOException("Google session could not be stored");
                return finishMobilePoll(current, "connected");
            }
        } finally {
            synchronized (lock) { if (admittedFlow == flow) inFlight = false; }
        }
    }

    /**
     * Same as the three-argument read with an observer that ignores the client.
     */
    JSONObject read(String path, Guard guard) throws Exception {
        return read(path, guard, reads -> {});
    }

    /**
     * Refreshes first when the token has under 60 s left; expiresAt now+45 s triggers a refresh. A
     * 401 refreshes once and retries, and any second failure propagates. The result is dropped if
     * the owner changed or the connection id differs afterwards.
     */
    JSONObject read(String path, Guard guard, ReadObserver observer) throws Exception {
        long owner = new Session(context).revision();
        check(guard, owner);
        HubGoogleAccountStore.State state = store.read(owner);
        if (state == null) throw new OfficialClient.ApiError(409, "google_connection_required");
        if (state.expiresAt - System.currentTimeMillis() < 60_000) state = refresh(state, guard);
        HubGoogleDataClient client = new HubGoogleDataClient();
        reads.add(client);
        observer.admitted(client);
        JSONObject result;
        try {
            result = client.read(path, state.access);
        } catch (HubGoogleDataClient.Failure failure) {
            // Non-401 failures are rethrown as ApiError with the data service's status.
            if (failure.status != 401) throw new OfficialClient.ApiError(failure.status, "google_data_unavailable");
            state = refresh(state, guard);
            result = client.read(path, state.access);
        } finally {
            reads.remove(client);
        }
        check(guard, owner);
        HubGoogleAccountStore.State after = store.read(owner);
        if (after == null || !after.connectionId.equals(state.connectionId)) throw new InterruptedIOException();
        return result;
    }

    /**
     * plan runs on the operation before any session or token work. Unlike read, a 401 gets no
     * refresh-and-retry; every failure maps to google_action_unavailable.
     */
    JSONObject action(JSONObject operation, Guard guard) throws Exception {
        HubGoogleActions.Spec action = HubGoogleActions.plan(operation);
        long owner = new Session(context).revision();
        check(guard, owner);
        HubGoogleAccountStore.State state = store.read(owner);
        if (state == null) throw new OfficialClient.ApiError(409, "google_connection_required");
        if (state.expiresAt - System.currentTimeMillis() < 60_000) state = refresh(state, guard);
        HubGoogleDataClient client = new HubGoogleDataClient();
        reads.add(client);
        try {
            JSONObject result = client.write(action, state.access);
            check(guard, owner);
            HubGoogleAccountStore.State after = store.read(owner);
            if (after == null || !after.connectionId.equals(state.connectionId)) throw new InterruptedIOException();
            return result;
        } catch (HubGoogleDataClient.Failure failure) {
            throw new OfficialClient.ApiError(failure.status, "google_action_unavailable");
        } finally {
            reads.remove(client);
        }
    }

    /**
     * refreshLock serialises refreshes, so readers with expiring tokens queue up. Once the first
     * saves new tokens, the epoch check lets later waiters reuse them instead of calling the
     * broker again.
     */
    private HubGoogleAccountStore.State refresh(HubGoogleAccountStore.State used, Guard guard) throws Exception {
        synchronized (refreshLock) {
            check(guard, used.ownerRevision);
            HubGoogleAccountStore.State current = store.read(used.ownerRevision);
            if (current == null || !current.connectionId.equals(used.connectionId))
                throw new OfficialClient.ApiError(409, "google_connection_required");
            // A changed epoch with over 60 s left means another thread already refreshed, so those
            // tokens are returned unchanged.
            if (current.epoch != used.epoch && current.expiresAt - System.currentTimeMillis() > 60_000) return current;
            OfficialClient broker = new OfficialClient(context);
            JSONObject response;
            try {
                response = broker.request("POST", BROKER + "refresh",
                        new JSONObject().put("refresh_token", current.refresh));
            } catch (OfficialClient.ApiError e) {
                // invalid_grant clears the store only if the epoch still matches, and reports that
                // a new connection is needed.
                if (e.status == 400 && "invalid_grant".equals(e.code)) {
                    store.clearIfCurrent(current.epoch);
                    throw new OfficialClient.ApiError(409, "google_connection_required");
                }
                throw e;
            }
            check(guard, current.ownerRevision);
            String access = response.optString("access_token", "");
            // The broker may omit a new refresh token, in which case the existing one is kept.
            String refresh = response.optString("refresh_token", current.refresh);
            int expires = response.optInt("expires_in", 0);
            if (!HubGoogleAccountStore.token(access) || !HubGoogleAccountStore.token(refresh) || expires <= 0
                    || !"bearer".equalsIgnoreCase(response.optString("token_type", "")))
                throw new IOException("Google account refresh unavailable");
            // If the store refuses the save, the caller sees an interruption, as if the connection
            // changed mid-call.
            if (!store.save(current.epoch, current.ownerRevision, access, refresh,
                    System.currentTimeMillis() + Math.min(86400, expires) * 1000L, current.connectionId,
                    current.subject, current.profile)) throw new InterruptedIOException();
            current = store.read(current.ownerRevision);
            if (current == null) throw new InterruptedIOException();
            return current;
        }
    }

    /**
     * Fails on thread interruption, a false guard or a changed session revision; a null guard
     * skips only the guard test.
     */
    private void check(Guard guard, long owner) throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted() || guard != null && !guard.current()
                || new Session(context).revision() != owner) throw new InterruptedIOException();
    }

    /**
     * A pending code forces state to pending and adds its code, URL, expiry, interval and QR link.
     * contextVersion comes from the connection id, so any view can bump the process-wide version.
     */
    private static JSONObject view(HubGoogleAccountStore.State state, Pending current, String publicState) throws Exception {
        JSONObject json = new JSONObject().put("supported", HubGoogleAccountStore.supported())
                .put("connected", state != null);
        json.put("state", publicState == null ? (state == null ? "disconnected" : "connected") : publicState);
        json.put("contextVersion", contextVersionFor(state == null ? "" : state.connectionId));
        if (state != null) json.put("profile", state.profile);
        if (current != null) json.put("state", "pending").put("userCode", current.code)
                .put("verificationUrl", current.url).put("expiresAt", current.expires)
                .put("interval", current.interval)
                .put("qrUrl", "https://app.preview.example/native/hub-google-qr?key=" + current.qrKey);
        if (current != null && !current.complete.isEmpty()) json.put("verificationUriComplete", current.complete);
        return json;
    }

    /**
     * Takes the first channel only when its id passes policy, else returns an empty object.
     * Control characters in the title become spaces, the title is cut to 160 characters, and a
     * thumbnail is added only if policy accepts its URL.
     */
    private static JSONObject profile(JSONObject body) throws Exception {
        JSONArray items = body.optJSONArray("items");
        JSONObject item = items == null ? null : items.optJSONObject(0), bounded = new JSONObject();
        JSONObject snippet = item == null ? null : item.optJSONObject("snippet");
        if (item == null || snippet == null || !HubGooglePolicy.channelId(item.optString("id", ""))) return bounded;
        String title = snippet.optString("title", "").replaceAll("[\\x00-\\x1f\\x7f]", " ");
        bounded.put("name", title.substring(0, Math.min(160, title.length())))
                .put("channelId", item.getString("id"));
        JSONObject thumbnails = snippet.optJSONObject("thumbnails"),
                small = thumbnails == null ? null : thumbnails.optJSONObject("default");
        String image = HubGooglePolicy.profileImage(small == null ? "" : small.optString("url", ""));
        if (!image.isEmpty()) bounded.put("thumbnailUrl", image);
        return bounded;
    }
    /**
     * One device code. qrKey is random per instance; interval and nextAt are the only mutable
     * fields, changed under lock, and the first poll is allowed one interval after creation.
     */
    private static final class Pending {
        final String qrKey = UUID.randomUUID().toString(), handle, code, url, complete, subject;
        final long owner, epoch, expires; int interval; long nextAt;
        Pending(String handle, String code, String url, String complete, String subject, long owner, long epoch, long expires, int interval) {
            this.handle = handle; this.code = code; this.url = url; this.complete = complete; this.subject = subject; this.owner = owner; this.epoch = epoch;
            this.expires = expires; this.interval = interval; nextAt = System.currentTimeMillis() + interval * 1000L;
        }
    }

    /**
     * Uses a null guard, so only thread interruption, owner revision, flow and pending identity
     * decide whether this poll may still act.
     */
    private void checkMobilePollOwner(Pending current, long admittedFlow) throws InterruptedIOException {
        check(null, current.owner);
        if (admittedFlow != flow || pending != current) throw new InterruptedIOException();
    }

    /**
     * Ends the flow and clears the persisted code. Only connected includes the account state;
     * expired and denied report no state.
     */
    private JSONObject finishMobilePoll(Pending current, String state) throws Exception {
        pending = null; inFlight = false; flow++; clearMobilePending();
        return view("connected".equals(state) ? store.readIfOwner(current.owner) : null, null, state);
    }

    /**
     * Waits the larger of interval and retry-after, capped at expiry: interval 5 with retry-after
     * 20 sets nextAt to now+20 s.
     */
    private JSONObject deferMobilePoll(Pending current, int retryAfterSeconds) throws Exception {
        long now = System.currentTimeMillis();
        if (current.expires <= now) return finishMobilePoll(current, "expired");
        long next = now + Math.max(current.interval, retryAfterSeconds) * 1000L;
        current.nextAt = Math.min(current.expires, next);
        if (mobilePendingStored) persistMobilePending(current);
        return pendingMobilePoll(current, now);
    }

    /**
     * Mobile status uses one session snapshot. A pending code from another owner is dropped, an
     * expired one finishes the flow, and when disconnected and idle a persisted code is restored.
     */
    private JSONObject statusMobile() throws Exception {
        synchronized (lock) {
            Session.Snapshot session = new Session(context).snapshot();
            HubGoogleAccountStore.State state = store.readIfOwner(session.revision);
            if (pending != null && pending.owner != session.revision) {
                pending = null; inFlight = false; flow++; mobilePendingStored = false;
            }
            if (pending != null && pending.expires <= System.currentTimeMillis()) return finishMobilePoll(pending, "expired");
            if (state == null && pending == null && !inFlight) restoreMobilePending();
            return pending == null ? view(state, null, null) : pendingMobilePoll(pending, System.currentTimeMillis());
        }
    }

    /**
     * Returns null when a code is already live, a request is in flight or nothing can be restored;
     * otherwise it adopts the current flow and polls once.
     */
    private JSONObject recoverMobilePoll(Guard guard) throws Exception {
        long admittedFlow;
        synchronized (lock) {
            if (pending != null || inFlight || !restoreMobilePending()) return null;
            admittedFlow = flow;
        }
        return pollMobile(guard, admittedFlow);
    }

    /**
     * Persists only when the snapshot's revision matches the code's owner and the session token is
     * non-empty. nextPollAt is capped at expiry, and false is returned when JSON building or the
     * store save fails.
     */
    private boolean persistMobilePending(Pending current) {
        Session.Snapshot session = new Session(context).snapshot();
        if (session.revision != current.owner || session.token.isEmpty()) return false;
        try {
            JSONObject value = new JSONObject().put("handle", current.handle).put("userCode", current.code)
                    .put("verificationUrl", current.url).put("verificationUriComplete", current.complete)
                    .put("subject", current.subject).put("expiresAt", current.expires)
                    .put("interval", current.interval)
                    .put("nextPollAt", Math.min(current.nextAt, current.expires));
            if (!new HubGooglePendingStore(context).save(session.revision, session.token, value)) return false;
            mobilePendingStored = true;
            return true;
        } catch (JSONException ignored) {
            return false;
        }
    }

    /**
     * Resets mobilePendingStored first, and refuses when there is no session token or an account
     * is already connected. A second snapshot confirms the session did not change during the read,
     * and the record is then validated as start validates broker data, with expired or incomplete
     * records cleared.
     */
    private boolean restoreMobilePending() {
        Session.Snapshot session = new Session(context).snapshot();
        mobilePendingStored = false;
        if (session.token.isEmpty() || store.readIfOwner(session.revision) != null) return false;
        HubGooglePendingStore pendingStore = new HubGooglePendingStore(context);
        JSONObject value = pendingStore.read(session.revision, session.token);
        if (value == null) return false;
        Session.Snapshot after = new Session(context).snapshot();
        if (after.revision != session.revision || !after.token.equals(session.token)) return false;
        long expires = value.optLong("expiresAt", 0);
        String handle = value.optString("handle", ""), code = value.optString("userCode", "");
        String subject = value.optString("subject", "");
        String url = HubGooglePolicy.verification(value.optString("verificationUrl", ""));
        String complete = HubGooglePolicy.completeVerification(
                value.optString("verificationUriComplete", ""), code);
        int interval = Math.max(5, Math.min(60, value.optInt("interval", 5)));
        if (expires <= System.currentTimeMillis() || handle.isEmpty() || code.isEmpty() || url.isEmpty()) {
            clearMobilePending();
            return false;
        }
        pending = new Pending(handle, code, url, complete, subject, session.revision,
                store.epoch(), expires, interval);
        // nextPollAt is capped at expiry; when missing it becomes 0, so the next poll may go out
        // at once.
        pending.nextAt = Math.min(expires, value.optLong("nextPollAt", 0));
        mobilePendingStored = true;
        return true;
    }

    void clearMobilePending() {
        // Off mobile nothing is persisted, so there is nothing to clear.
        if (!MobileDevicePolicy.isMobile(context)) return;
        mobilePendingStored = false;
        new HubGooglePendingStore(context).clear();
    }

    /**
     * Suggests a retry wait clamped to 1..60 s: 300 ms left gives 1000, 90,000 gives 60,000, and a
     * past nextAt gives 1000.
     */
    private JSONObject pendingMobilePoll(Pending current, long now) throws Exception {
        long wait = Math.max(1000, Math.min(60_000, current.nextAt - now));
        return view(store.readIfOwner(current.owner), current, "pending").put("retryAfterMs", wait);
    }
}
