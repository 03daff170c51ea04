/*
 * Keeps one process-wide email session behind a single lock: it restores the session from an
 * AES-GCM-encrypted token in private preferences, saves it after sign-in, and drops it on sign-out
 * or when the server denies it. Callers keep the Snapshot they were given. Every read, request and
 * clear compares that Snapshot by identity with the current session, so a holder of a replaced
 * session cannot act on the new one. A restored session starts unverified and is hidden from
 * current() until verify() gets an authed reply for the same email. Guard runs verify() on a
 * repeating cycle and reports denials.
 */
package com.welvarix.app.channels.standalone;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.welvarix.app.channels.OttProfile;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

/** Process-local owner of the email session. */
public final class ChannelsSession {
    /**
     * Guards session, lastDenial and Snapshot.verified; every read or write of them below happens
     * inside synchronized (LOCK).
     */
    private static final Object LOCK = new Object();
    private static final String PREFS = "tq_canais_access";
    /**
     * ENCRYPTED holds the Base64 of IV plus ciphertext, and ACCOUNT is the account that ciphertext
     * is bound to. EMAIL survives clear(), so rememberedEmail can still return it after sign-out.
     */
    private static final String EMAIL = "email", ENCRYPTED = "sessionV1", ACCOUNT = "account";
    /**
     * Null when signed out or not yet restored; a new sign-in replaces the object rather than
     * changing it, which is what makes the identity checks below work.
     */
    private static Snapshot session;
    /**
     * Set by clear(), handed out once by consumeDenial(), and reset by save().
     */
    private static Denial lastDenial;
    private ChannelsSession() {}

    public enum Denial {
        REPLACED("Sua sessão foi encerrada para liberar acesso em outro aparelho."),
        EXPIRED("Seu acesso venceu. Renove para voltar a assistir."),
        BLOCKED("Seu acesso ao aplicativo está bloqueado."),
        REVOKED("Seu acesso foi encerrado. Entre novamente."),
        ACCESS_LIMIT("Há três sessões ativas neste e-mail. Entre novamente para confirmar a troca."),
        SIGNED_OUT("Entre com o e-mail desejado.");
        private final String message;
        Denial(String message) { this.message = message; }
        public String message() { return message; }
    }

    /**
     * email and token are fixed for the snapshot's life. verified only moves from false to true,
     * under LOCK, in verify(). accessExpiry is volatile because verify() writes it on Guard's
     * executor thread.
     */
    public static final class Snapshot {
        private final String email, token;
        private boolean verified;
        private volatile String accessExpiry;
        volatile LaunchesCatalog.Seed launchesSeed;
        private Snapshot(String email, String token, boolean verified) {
            this.email = email; this.token = token; this.verified = verified;
        }
        public String email() { return email; }
        String accessExpiry() { return accessExpiry; }
    }

    /**
     * Takes three shapes: authorized with no denial; a denial, which ends the session; or a
     * temporaryFailure message with no denial, which keeps the session and retries later. The
     * single-string form also sets offerSignIn and is used only for a 503 reply.
     */
    static final class Check {
        final boolean authorized; final Denial denial; final String temporaryFailure; boolean offerSignIn;
        Check(boolean authorized, Denial denial) { this(authorized, denial, null); }
        Check(boolean authorized, Denial denial, String failure) {
            this.authorized = authorized; this.denial = denial; temporaryFailure = failure;
        }
        Check(String offlineFailure) {
            this(false, null, offlineFailure); offerSignIn = true;
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static String rememberedEmail(Context context) {
        String email = preferences(context).getString(EMAIL, "");
        return SessionApi.validEmail(email) ? email : "";
    }

    /**
     * A restored but unverified snapshot yields null here, so it stays invisible until verify()
     * confirms it.
     */
    public static Snapshot current(Context context) {
        synchronized (LOCK) { return session != null && session.verified ? session : null; }
    }

    public static boolean isCurrent(Context context, Snapshot expected) {
        synchronized (LOCK) { return expected != null && session == expected && expected.verified; }
    }

    /**
     * Returns an empty string rather than null when the holder's snapshot is stale or unverified.
     */
    static String tokenForContent(Context context, Snapshot expected) {
        synchronized (LOCK) {
            return expected != null && session == expected && expected.verified ? expected.token : "";
        }
    }

    /**
     * Returns the in-memory session even while it is unverified. Below API 23 there is no Keystore
     * AES key to decrypt with, so nothing is restored.
     */
    static Snapshot restore(Context context) {
        synchronized (LOCK) {
            if (session != null) return session;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return null;
            String account = preferences(context).getString(ACCOUNT, "");
            String ciphertext = preferences(context).getString(ENCRYPTED, "");
            // With no stored account or ciphertext, fall back to the one-time migration of the
            // standard package's login.
            if (!SessionApi.validEmail(account) || ciphertext.isEmpty()) {
                return restoreStandardIdentity(context);
            }
            try {
                String token = Vault.decrypt(ciphertext, account);
                if (!SessionApi.validToken(token)) throw new GeneralSecurityException("Invalid session");
                return session = new Snapshot(account, token, false);
            } catch (GeneralSecurityException | RuntimeException ignored) {
                preferences(context).edit().remove(ENCRYPTED).apply();
                return null;
            }
        }
    }

    private static Snapshot restoreStandardIdentity(Context context) {
        // Only the standard app package migrates its stored login.
        if (!"com.welvarix.app".equals(context.getPackageName())) return null;
        SharedPreferences ours = preferences(context);
        // The migration runs at most once.
        if (ours.getBoolean("standardSessionMigrationV1", false)) return null;
        // The migration flag rides in the same editor as the migrated values. commit() is
        // synchronous, so the flag is on disk before any result is returned.
        SharedPreferences legacy = context.getSharedPreferences("tela_quente_auth", Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor migration = ours.edit().putBoolean("standardSessionMigrationV1", true);
        try {
            // A legacy explicit sign-out is honoured: the flag is committed and nothing is
            // restored, now or later.
            if (legacy.getBoolean("signed_out", false)) return !migration.commit() ? null : null;
            String email = SessionApi.normalizeEmail(legacy.getString(EMAIL, ""));
            String token = legacy.getString("token", "");
            if (!SessionApi.validEmail(email) || !SessionApi.validToken(token)) return !migration.commit() ? null : null;
            String encrypted = Vault.encrypt(token, email);
            // The flag, email, account and ciphertext land in one commit; if that commit fails, no
            // session is created.
            if (!migration.putString(EMAIL, email).putString(ACCOUNT, email)
                    .putString(ENCRYPTED, encrypted).commit()) return null;
            return session = new Snapshot(email, token, false);
        } catch (GeneralSecurityException | RuntimeException ignored) {
            // An encryption failure still sets the flag through a fresh editor, so the failed
            // migration is not attempted again.
            return !ours.edit().putBoolean("standardSessionMigrationV1", true).commit() ? null : null;
        }
    }

    /**
     * Inputs are validated before taking the lock and throw IllegalArgumentException. The new
     * snapshot is verified at once because the caller already holds the verify reply.
     */
    static Snapshot save(Context context, String account, String email, String token, JSONObject verify) {
        if (!SessionApi.validEmail(account) || !SessionApi.validEmail(email)
                || !SessionApi.validToken(token)) throw new IllegalArgumentException("Invalid session");
        synchronized (LOCK) {
            // The old ciphertext is removed first, so if encryption fails, no token from an
            // earlier account remains on disk.
            android.content.SharedPreferences.Editor edit = preferences(context).edit()
                    .putString(EMAIL, email).putString(ACCOUNT, account).remove(ENCRYPTED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try { edit.putString(ENCRYPTED, Vault.encrypt(token, account)); }
                catch (GeneralSecurityException | RuntimeException ignored) {
                    // Persisting is optional; the session still works in memory.
                }
            }
            edit.apply();
            // Clears any pending denial so an old message does not surface after a fresh sign-in.
            lastDenial = null;
            Snapshot created = new Snapshot(account, token, true);
            session = created;
            OttProfile.update(created, verify);
            // readExpiry gives null when the field is absent and "" when it is JSON null.
            created.accessExpiry = readExpiry(verify);
            return session;
        }
    }

    public static boolean signOut(Context context, Snapshot expected) {
        return clear(context, expected, Denial.SIGNED_OUT);
    }

    static Denial consumeDenial() {
        synchronized (LOCK) { Denial result = lastDenial; lastDenial = null; return result; }
    }

    /**
     * Matches by identity. If another snapshot has already replaced expected, it returns false and
     * leaves the session and lastDenial untouched.
     */
    static boolean clear(Context context, Snapshot expected, Denial reason) {
        synchronized (LOCK) {
            if (expected == null || session != expected) return false;
            session = null; lastDenial = reason;
            preferences(context).edit()
                    .remove(ACCOUNT).remove(ENCRYPTED).apply();
            return true;
        }
    }

    /**
     * The token is checked again after the network call, so a response fetched for a session that
     * was cleared mid-request is thrown away as an IOException.
     */
    static JSONObject get(Context context, Snapshot expected, String endpoint, int number)
            throws IOException, JSONException {
        if (!isCurrent(context, expected)) throw new IOException("Sessão encerrada");
        JSONObject response = SessionApi.catalog(endpoint, expected.token, number);
        if (!isCurrent(context, expected)) throw new IOException("Sessão encerrada");
        return response;
    }

    /**
     * Runs the network call on the caller's thread. 503 means offline and offers sign-in. A 200
     * with authed and a matching email authorizes. A 200 with authed false, or a 403 with a known
     * code, maps through denial(). 401 and authed for another email mean REVOKED. Every other
     * reply is a temporary failure that keeps the session.
     */
    static Check verify(Snapshot expected) {
        try {
            SessionApi.Reply response = SessionApi.verify(expected.token);
            if (response.status == 503) {
                return new Check("Não foi possível validar a sessão salva. Entre novamente com seu e-mail.");
            }
            if (response.status == 200) {
                if (Boolean.TRUE.equals(response.body.opt("authed"))
                        && expected.email.equals(SessionApi.normalizeEmail(response.body.optString("email", "")))) {
                    synchronized (LOCK) {
                        // Only a snapshot that is still current is marked verified, so a reply for
                        // a replaced session changes nothing.
                        if (session == expected) {
                            expected.verified = true;
                            OttProfile.update(expected, response.body);
                            // Keep the known expiry when the reply omits the field.
                            if (response.body.has("accessExpiresAt")) {
                                expected.accessExpiry = readExpiry(response.body);
                            }
                        }
                    }
                    // Authorizes even if the session was replaced meanwhile; Guard's next
                    // isCurrent check reports that case.
                    return new Check(true, null);
                }
                if (Boolean.FALSE.equals(response.body.opt("authed"))) {
                    return new Check(false, denial(response));
                }
                if (Boolean.TRUE.equals(response.body.opt("authed"))) {
                    // Authenticated, but not as the account this session belongs to.
                    return new Check(false, Denial.REVOKED);
                }
            }
            if (response.status == 401) return new Check(false, Denial.REVOKED);
            // A 403 with any other code is not treated as a denial and falls through to the
            // temporary failure below.
            if (response.status == 403 && ("session_replaced".equals(response.code())
                    || "app_blocked".equals(response.code()) || "expired".equals(response.code())
                    || "concurrent_limit".equals(response.code()))) {
                return new Check(false, denial(response));
            }
        } catch (IOException | JSONException error) {
            return new Check(false, null,
                    SessionApi.unavailableMessage(error));
        }
        return new Check(false, null, SessionApi.unavailableMessage(null));
    }

    private static String readExpiry(JSONObject body) {
        if (!body.has("accessExpiresAt")) return null;
        return body.isNull("accessExpiresAt") ? "" : body.optString("accessExpiresAt", "");
    }

    /**
     * Codes are checked before body flags, so order matters. For example, code "concurrent_limit"
     * with blocked true gives ACCESS_LIMIT, and a reply with no known code or flag gives REVOKED.
     */
    static Denial denial(SessionApi.Reply reply) {
        if ("session_replaced".equals(reply.code())) return Denial.REPLACED;
        if ("concurrent_limit".equals(reply.code())) return Denial.ACCESS_LIMIT;
        if ("app_blocked".equals(reply.code()) || reply.body.optBoolean("blocked")) return Denial.BLOCKED;
        if ("expired".equals(reply.code()) || reply.body.optBoolean("expired")) return Denial.EXPIRED;
        return Denial.REVOKED;
    }
    /**
     * Polls verify() for one snapshot. checkNow and deliver run on the main looper, and the
     * single-thread executor runs at most one verify at a time.
     */
    public static final class Guard implements AutoCloseable {
        public interface Listener { void onDenied(Denial denial); }
        private static final long INTERVAL_MS = 20_000L;
        private final Context context; private final Snapshot expected; private final Listener listener;
        private final Handler main = new Handler(Looper.getMainLooper());
        private final ExecutorService network = Executors.newSingleThreadExecutor();
        private final Runnable scheduled = this::checkNow;
        private boolean active, closed, inFlight;
        /**
         * Incremented by every stop(). Trace: stop then start while a request is in flight moves
         * generation from 0 to 1, and start's check returns early because inFlight is still true.
         * The reply for attempt 0 clears inFlight, sees the mismatch and posts a fresh check
         * instead of applying the old result.
         */
        private int generation;

        public Guard(Context context, Snapshot expected, Listener listener) {
            this.context = context.getApplicationContext(); this.expected = expected; this.listener = listener;
        }
        /**
         * Posts the first check immediately; does nothing after close().
         */
        public void start() { if (!closed && !active) { active = true; main.post(scheduled); } }
        public void stop() { active = false; generation++; main.removeCallbacks(scheduled); }
        private void checkNow() {
            if (closed || !active || inFlight) return;
            // A session cleared elsewhere is reported without a network call.
            if (!isCurrent(context, expected)) { stop(); listener.onDenied(Denial.REVOKED); return; }
            inFlight = true;
            int attempt = generation;
            network.execute(() -> {
                Check result = verify(expected);
                main.post(() -> deliver(attempt, result));
            });
        }
        private void deliver(int attempt, Check result) {
            inFlight = false;
            if (closed || !active) return;
            if (attempt != generation) { main.post(scheduled); return; }
            // clear() drops the session and records the denial only if this snapshot is still
            // current; the guard then stops for good. Authorized results and temporary failures
            // both reschedule after INTERVAL_MS.
            if (result.denial != null) {
                boolean owned = clear(context, expected, result.denial); stop();
                if (owned || !isCurrent(context, expected)) listener.onDenied(result.denial);
            }
            else main.postDelayed(scheduled, INTERVAL_MS);
        }
        /**
         * shutdownNow interrupts a running verify. Any reply posted afterwards is ignored because
         * closed is set.
         */
        @Override public void close() { stop(); closed = true; network.shutdownNow(); }
    }

    /** Encrypted-at-rest storage for the session token. */
    private static final class Vault {
        private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
        private static final String KEY = "tq.canais.session.v1";
        private static final int IV_BYTES = 12;
        /**
         * Decrypt passes create=false, so a missing key fails instead of generating a new key that
         * could never open the stored ciphertext. A non-secret entry under the alias also fails
         * rather than being overwritten.
         */
        private static SecretKey key(boolean create) throws GeneralSecurityException {
            KeyStore store = KeyStore.getInstance(ANDROID_KEYSTORE);
            try { store.load(null); }
            catch (java.io.IOException error) {
                throw new GeneralSecurityException("Android keystore unavailable", error);
            }
            Key existing = store.getKey(KEY, null);
            if (existing instanceof SecretKey) return (SecretKey) existing;
            if (!create || existing != null) throw new GeneralSecurityException("Session key unavailable");
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE);
            generator.init(new KeyGenParameterSpec.Builder(KEY,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            return generator.generateKey();
        }
        /**
         * The Keystore chooses the IV. The payload is that 12-byte IV followed by the ciphertext
         * with its 16-byte tag, so a 40-byte token gives 68 bytes, or 92 Base64 characters. The
         * account is bound in as AAD, so the ciphertext only opens for that same account.
         */
        static String encrypt(String plain, String account) throws GeneralSecurityException {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(true));
            cipher.updateAAD(account.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            byte[] iv = cipher.getIV();
            // Guarantees the fixed 12-byte split that decrypt relies on.
            if (iv.length != IV_BYTES) throw new GeneralSecurityException("Unexpected session IV size");
            byte[] ciphertext = cipher.doFinal(plain.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            byte[] payload = new byte[IV_BYTES + ciphertext.length];
            System.arraycopy(iv, 0, payload, 0, IV_BYTES);
            System.arraycopy(ciphertext, 0, payload, IV_BYTES, ciphertext.length);
            return android.util.Base64.encodeToString(payload, android.util.Base64.NO_WRAP);
        }
        static String decrypt(String encoded, String account) throws GeneralSecurityException {
            // Oversized input is rejected before Base64 decoding; invalid Base64 throws
            // IllegalArgumentException, which restore catches.
            if (encoded.length() > 5_600) throw new GeneralSecurityException("Unexpected session size");
            byte[] payload = android.util.Base64.decode(encoded, android.util.Base64.NO_WRAP);
            // IV plus the 16-byte GCM tag must leave room for at least one byte.
            if (payload.length <= IV_BYTES + 16) {
                throw new GeneralSecurityException("Invalid session ciphertext");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(false),
                    new GCMParameterSpec(128, payload, 0, IV_BYTES));
            cipher.updateAAD(account.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            // Throws a GeneralSecurityException if the payload was altered or the account AAD
            // differs.
            byte[] plain = cipher.doFinal(payload, IV_BYTES, payload.length - IV_BYTES);
            return new String(plain, java.nio.charset.StandardCharsets.UTF_8);
        }
    }
}
