/*
 * Keeps the one connected Google account (tokens, expiry, connection id, owner subject and
 * profile) for the session owner it was connected under, in a no-backup file. The file also holds
 * an epoch that every save and clear bumps, so the epoch works as a compare-and-set stamp: a
 * caller captures it, does slow work, and its save succeeds only if nothing was saved or cleared
 * meanwhile. The epoch survives clear, so a stamp taken before a disconnect can never match
 * again. All instances serialize on one static lock, as they share the file.
 */
package com.welvarix.launcher.preview;

import android.content.Context;
import android.os.Build;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

final class HubGoogleAccountStore {
    /**
     * Static, so every instance in the process serializes on the single file.
     */
    private static final Object LOCK = new Object();
    private static final String NAME = "tq.hub.google.account.v1";
    private static final int VERSION = 1;
    /**
     * The record holds two tokens and a bounded profile; anything larger is corrupt.
     */
    private static final int MAX_RECORD = 64 * 1024;

    /**
     * One stored connection as read. epoch is the store's epoch at the time of reading, which is
     * what save and clearIfCurrent expect back.
     */
    static final class State {
        final long epoch, ownerRevision;
        final String access, refresh;
        final long expiresAt;
        final String connectionId, subject;
        final JSONObject profile;

        private State(long epoch, long ownerRevision, String access, String refresh, long expiresAt,
                      String connectionId, String subject, JSONObject profile) {
            this.epoch = epoch; this.ownerRevision = ownerRevision; this.access = access; this.refresh = refresh;
            this.expiresAt = expiresAt; this.connectionId = connectionId; this.subject = subject; this.profile = profile;
        }
    }

    private final Context context;
    private final AtomicFile file;

    HubGoogleAccountStore(Context context) {
        this.context = context.getApplicationContext();
        // Unsupported platforms get no file: read returns null and save returns false.
        file = supported() ? new AtomicFile(new File(this.context.getNoBackupFilesDir(), NAME)) : null;
    }

    /**
     * The account lives only in the no-backup directory, on the same platforms the pending store
     * uses (API 23 and later).
     */
    static boolean supported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * A bearer token as the broker issues them: 16 to 4096 characters of the URL-safe and base64
     * alphabets plus dot and tilde, so it can never carry a space, a control character or a
     * header separator.
     */
    static boolean token(String value) {
        return value != null && value.matches("[A-Za-z0-9._~+/=-]{16,4096}");
    }

    long epoch() {
        synchronized (LOCK) {
            return load().optLong("epoch", 0);
        }
    }

    /**
     * The connection stored for this owner revision, or null when there is none, it belongs to
     * another owner, or it is unreadable. Reading never changes the file.
     */
    State read(long owner) {
        synchronized (LOCK) {
            JSONObject root = load();
            State state = state(root.optLong("epoch", 0), root.optJSONObject("account"));
            return state == null || owner == 0 || state.ownerRevision != owner ? null : state;
        }
    }

    /**
     * Like read, but only while that owner still holds the session, so a caller holding an older
     * owner's revision gets nothing.
     */
    State readIfOwner(long owner) {
        if (new Session(context).revision() != owner) return null;
        State state = read(owner);
        return state != null && new Session(context).revision() == owner ? state : null;
    }

    /**
     * Succeeds only when the store's epoch still equals the given one, and bumps it. A null
     * connectionId starts a new connection with a random id; refresh passes the existing one so
     * readers can tell a refreshed token from a new connection.
     */
    boolean save(long epoch, long owner, String access, String refresh, long expiresAt, String connectionId,
                 String subject, JSONObject profile) {
        if (file == null || owner == 0 || !token(access) || !token(refresh) || expiresAt <= 0
                || subject == null || !subject.matches("[a-f0-9]{64}") || profile == null
                || connectionId != null && !connectionId.matches("[A-Za-z0-9-]{1,64}")) return false;
        synchronized (LOCK) {
            JSONObject root = load();
            if (root.optLong("epoch", 0) != epoch) return false;
            try {
                JSONObject account = new JSONObject().put("ownerRevision", owner).put("access", access)
                        .put("refresh", refresh).put("expiresAt", expiresAt)
                        .put("connectionId", connectionId == null ? UUID.randomUUID().toString() : connectionId)
                        .put("subject", subject).put("profile", new JSONObject(profile.toString()));
                return write(epoch + 1, account);
            } catch (Exception failure) {
                return false;
            }
        }
    }

    /**
     * Drops the connection whoever owns it; the epoch still moves on, so pending saves fail.
     */
    void clear() {
        synchronized (LOCK) {
            write(load().optLong("epoch", 0) + 1, null);
        }
    }

    /**
     * Clears only when no save or clear happened since the caller's read.
     */
    void clearIfCurrent(long epoch) {
        synchronized (LOCK) {
            if (load().optLong("epoch", 0) == epoch) write(epoch + 1, null);
        }
    }

    /**
     * A missing file reads as epoch 0 with no account. A corrupt one is deleted and reads the same
     * way.
     */
    private JSONObject load() {
        if (file == null) return new JSONObject();
        try (InputStream input = file.openRead(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (output.size() + count > MAX_RECORD) throw new IllegalStateException("Account record too large");
                output.write(buffer, 0, count);
            }
            JSONObject root = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            if (root.optInt("version", 0) != VERSION || root.optLong("epoch", -1) < 0)
                throw new IllegalStateException("Unknown account record");
            return root;
        } catch (FileNotFoundException absent) {
            return new JSONObject();
        } catch (Exception corrupt) {
            file.delete();
            return new JSONObject();
        }
    }

    /**
     * Writes the whole file at once; failWrite keeps the previous file when anything fails.
     */
    private boolean write(long epoch, JSONObject account) {
        if (file == null) return false;
        FileOutputStream output = null;
        try {
            JSONObject root = new JSONObject().put("version", VERSION).put("epoch", epoch);
            if (account != null) root.put("account", account);
            output = file.startWrite();
            output.write(root.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
            return true;
        } catch (Exception failure) {
            if (output != null) file.failWrite(output);
            return false;
        }
    }

    /**
     * Rebuilds a State from a stored account, or null when any field fails the checks save
     * applies.
     */
    private static State state(long epoch, JSONObject account) {
        if (account == null) return null;
        long owner = account.optLong("ownerRevision", 0), expiresAt = account.optLong("expiresAt", 0);
        String access = account.optString("access", ""), refresh = account.optString("refresh", "");
        String connectionId = account.optString("connectionId", ""), subject = account.optString("subject", "");
        JSONObject profile = account.optJSONObject("profile");
        if (owner == 0 || expiresAt <= 0 || !token(access) || !token(refresh) || profile == null
                || !connectionId.matches("[A-Za-z0-9-]{1,64}") || !subject.matches("[a-f0-9]{64}")) return null;
        return new State(epoch, owner, access, refresh, expiresAt, connectionId, subject, profile);
    }
}
