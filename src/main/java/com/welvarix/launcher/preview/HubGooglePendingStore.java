/*
 * Keeps one encrypted pending record (handle, user code, verification URLs, subject, timing), tied
 * to the current session, in a no-backup file. The record is sealed with AES-GCM under an Android
 * Keystore key. The associated data binds it to the package name, session generation and a SHA-256
 * digest of the session token, so it opens only for that same session. Save and read hold one
 * static lock and re-check session ownership around the slow steps. Restore also requires the same
 * boot count and a live elapsed-time window of at most 30 minutes.
 */
package com.welvarix.launcher.preview;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class HubGooglePendingStore {
    /**
     * Static, so all instances in the process serialize on the single file and key alias.
     */
    private static final Object LOCK = new Object();
    private static final String NAME = "tq.hub.google.pending.v1";
    private static final int VERSION = 1;
    /**
     * 30 minutes, 1,800,000 ms: the longest lifetime a record may claim.
     */
    private static final long MAX_AGE_MS = 30L * 60L * 1000L;
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH = 16;
    private static final int MAX_CIPHERTEXT = 32 * 1024;

    private final Context context;
    private final AtomicFile file;

    HubGooglePendingStore(Context context) {
        this.context = context.getApplicationContext();
        // Only mobile devices on API 23 or later get a file. Elsewhere file stays null, save
        // returns false and read returns null.
        File directory = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && MobileDevicePolicy.isMobile(context)
                ? this.context.getNoBackupFilesDir() : null;
        file = directory == null ? null : new AtomicFile(new File(directory, NAME));
    }

    /**
     * Returns true only if the bytes read back from disk equal what was written and the session
     * still matches afterwards. Ownership is checked before sealing, before writing and after
     * writing, so a session change during the Keystore work stops the write or reports failure.
     */
    boolean save(long sessionGeneration, String sessionToken, JSONObject pending) {
        if (file == null)
            return false;
        synchronized (LOCK) {
            if (!ownsSession(sessionGeneration, sessionToken))
                return false;
            FileOutputStream output = null;
            try {
                byte[] encrypted = seal(forSave(pending, System.currentTimeMillis(),
                        SystemClock.elapsedRealtime(), bootCount()), Api23.key(true),
                        binding(context.getPackageName(), sessionGeneration, sessionToken));
                if (!ownsSession(sessionGeneration, sessionToken))
                    return false;
                output = file.startWrite();
                output.write(encrypted);
                file.finishWrite(output);
                // Nulled so the catch block does not call failWrite on a stream that finishWrite
                // already committed.
                output = null;
                return Arrays.equals(encrypted, readFrame())
                        && ownsSession(sessionGeneration, sessionToken);
            } catch (Exception failure) {
                if (output != null)
                    file.failWrite(output);
                return false;
            }
        }
    }

    /**
     * Returns null if the file is absent, the session no longer matches, or the record is invalid.
     * A record that is present but fails to decrypt, validate or pass the time checks is deleted,
     * but only while this session still owns the store.
     */
    JSONObject read(long sessionGeneration, String sessionToken) {
        if (file == null)
            return null;
        synchronized (LOCK) {
            if (!ownsSession(sessionGeneration, sessionToken))
                return null;
            try {
                // Reads with create=false, so a missing key throws and leads to deleting the
                // record instead of making a new key.
                JSONObject plaintext = forRestore(open(readFrame(), Api23.key(false),
                                        binding(context.getPackageName(), sessionGeneration, sessionToken)),
                        System.currentTimeMillis(), SystemClock.elapsedRealtime(), bootCount());
                if (!ownsSession(sessionGeneration, sessionToken))
                    return null;
                return plaintext;
            } catch (FileNotFoundException absent) {
                return null;
            } catch (Exception ignored) {
                if (ownsSession(sessionGeneration, sessionToken))
                    file.delete();
                return null;
            }
        }
    }

    void clear() {
        synchronized (LOCK) {
            delete();
        }
    }

    private void delete() {
        if (file != null)
            file.delete();
    }

    /**
     * Takes a fresh Session snapshot on every call and passes the expected and current token and
     * revision to Session.shouldClear.
     */
    private boolean ownsSession(
            long expectedGeneration,
            String expectedToken
    ) {
        Session.Snapshot current = new Session(context).snapshot();
        return Session.shouldClear(expectedToken, expectedGeneration,
                current.token, current.revision);
    }

    /**
     * Falls back to -1. Since forRestore requires equality, a record saved with -1 opens only
     * while the lookup keeps returning -1.
     */
    private int bootCount() {
        try {
            return Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.BOOT_COUNT, -1);
        } catch (RuntimeException ignored) {
            return -1;
        }
    }

    // Frame layout: payload length, version byte, IV, ciphertext with GCM tag.
    private byte[] readFrame() throws IOException {
        try (DataInputStream input = new DataInputStream(file.openRead())) {
            int payload = input.readInt();
            // Payload ranges from 29 bytes (version 1 + IV 12 + tag 16) to 32,781 bytes (1 + 12 +
            // 32,768). This rejects corrupt lengths before allocating.
            if (payload < IV_LENGTH + TAG_LENGTH + 1
                    || payload > IV_LENGTH + 1 + MAX_CIPHERTEXT)
                throw new IOException("Invalid pending record");
            byte[] frame = new byte[Integer.BYTES + payload];
            ByteBuffer.wrap(frame).putInt(payload);
            input.readFully(frame, Integer.BYTES, payload);
            // Any trailing byte after the declared payload makes the record invalid.
            if (input.read() != -1) throw new IOException("Invalid pending record");
            return frame;
        }
    }

    /**
     * Validates the record, then adds elapsed-time anchors. For example, with now=1,000,
     * expiresAt=601,000 and elapsed=50,000, remaining is 600,000 and expiresElapsed is 650,000.
     * The overflow check keeps elapsed + remaining within range.
     */
    static JSONObject forSave(JSONObject source, long now, long elapsed, int bootCount)
            throws Exception {
        JSONObject base = fields(source, now);
        long remaining = base.getLong("expiresAt") - now;
        if (elapsed < 0 || elapsed > Long.MAX_VALUE - remaining) throw new IOException("Invalid clock");
        return base.put("savedElapsed", elapsed)
                .put("expiresElapsed", elapsed + remaining)
                .put("bootCount", bootCount);
    }

    /**
     * Uses only the elapsed-time anchors, so changing the wall clock cannot extend a record. It
     * requires the same boot, elapsed within [savedElapsed, expiresElapsed), and a window of no
     * more than 30 minutes. fields then checks expiresAt against the current wall clock as well.
     */
    static JSONObject forRestore(JSONObject source, long now, long elapsed, int bootCount)
            throws Exception {
        long savedElapsed = source.getLong("savedElapsed");
        long expiresElapsed = source.getLong("expiresElapsed");
        if (source.getInt("bootCount") != bootCount || savedElapsed < 0 || elapsed < savedElapsed
                || expiresElapsed <= elapsed || expiresElapsed - savedElapsed > MAX_AGE_MS)
            throw new IOException("Expired pending record");
        return fields(source, now);
    }

    /**
     * Rebuilds the record from the required keys: handle of 1–24,000 printable non-space ASCII
     * characters, a non-blank printable user code up to 192 characters, a 64-character lowercase
     * hex subject, an interval of 5–60, and an expiry in the future but no more than 30 minutes
     * ahead.
     */
    private static JSONObject fields(JSONObject source, long now) throws Exception {
        String handle = source.getString("handle");
        String userCode = source.getString("userCode");
        String verificationUrl = HubGooglePolicy.verification(source.getString("verificationUrl"));
        String completeUrl = source.optString("verificationUriComplete", "");
        String subject = source.getString("subject");
        long expiresAt = source.getLong("expiresAt");
        int interval = source.getInt("interval");
        long nextPollAt = source.getLong("nextPollAt");
        if (now < 0 || expiresAt <= now || expiresAt - now > MAX_AGE_MS || interval < 5
                || interval > 60 || nextPollAt < 0 || !handle.matches("[\\x21-\\x7e]{1,24000}")
                || !userCode.matches("[\\x20-\\x7e]{1,192}") || userCode.trim().isEmpty()
                || verificationUrl.isEmpty() || !subject.matches("[a-f0-9]{64}"))
            throw new IOException("Invalid pending record");
        // A complete URL over 2048 characters becomes "". A shorter one is passed to
        // HubGooglePolicy.completeVerification together with the user code.
        if (completeUrl.length() <= 2048)
            completeUrl = HubGooglePolicy.completeVerification(completeUrl, userCode);
        else completeUrl = "";
        // nextPollAt is clamped to expiresAt. For example, 2,000,000 with expiry 1,600,000 becomes
        // 1,600,000.
        return new JSONObject().put("handle", handle).put("userCode", userCode)
                .put("verificationUrl", verificationUrl).put("verificationUriComplete", completeUrl)
                .put("subject", subject).put("expiresAt", expiresAt).put("interval", interval)
                .put("nextPollAt", Math.min(nextPollAt, expiresAt));
    }

    /**
     * Associated data layout: NAME, NUL, package name, NUL, the 8-byte generation, then the
     * 32-byte SHA-256 of the token. The raw token is not stored, and its byte copy is zeroed
     * afterwards.
     */
    static byte[] binding(String packageName, long sessionGeneration, String sessionToken)
            throws Exception {
        byte[] prefix = (NAME + '\0' + packageName + '\0').getBytes(StandardCharsets.UTF_8);
        byte[] tokenBytes = sessionToken.getBytes(StandardCharsets.UTF_8);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] tokenDigest = digest.digest(tokenBytes);
            return ByteBuffer.allocate(prefix.length + Long.BYTES + tokenDigest.length)
                    .put(prefix).putLong(sessionGeneration).put(tokenDigest).array();
        } finally {
            Arrays.fill(tokenBytes, (byte) 0);
        }
    }

    /**
     * Lets the cipher choose the IV, as the key requires randomized encryption. Output is [int
     * length][version][12-byte IV][ciphertext+tag], where length counts everything after itself.
     * The plaintext bytes are zeroed even if encryption throws.
     */
    static byte[] seal(JSONObject plaintext, SecretKey key, byte[] aad) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        cipher.updateAAD(aad);
        byte[] iv = cipher.getIV();
        byte[] source = plaintext.toString().getBytes(StandardCharsets.UTF_8);
        try {
            byte[] ciphertext = cipher.doFinal(source);
            if (iv.length != IV_LENGTH || ciphertext.length > MAX_CIPHERTEXT)
                throw new IOException("Invalid pending record");
            return ByteBuffer.allocate(Integer.BYTES + 1 + iv.length + ciphertext.length)
                    .putInt(1 + iv.length + ciphertext.length).put((byte) VERSION)
                    .put(iv).put(ciphertext).array();
        } finally {
            Arrays.fill(source, (byte) 0);
        }
    }

    /**
     * Undoes seal. The declared length must match the bytes that follow exactly, and the version
     * must be 1. GCM verifies the 128-bit tag and the associated data, so a record from another
     * session, package or generation fails in doFinal.
     */
    static JSONObject open(byte[] frame, SecretKey key, byte[] aad) throws Exception {
        ByteBuffer input = ByteBuffer.wrap(frame);
        int payload = input.getInt();
        if (payload != input.remaining() || payload < 1 + IV_LENGTH + TAG_LENGTH
                || payload > 1 + IV_LENGTH + MAX_CIPHERTEXT || input.get() != VERSION)
            throw new IOException("Invalid pending record");
        byte[] iv = new byte[IV_LENGTH];
        input.get(iv);
        byte[] ciphertext = new byte[input.remaining()];
        input.get(ciphertext);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH * 8, iv));
        cipher.updateAAD(aad);
        byte[] plaintext = cipher.doFinal(ciphertext);
        try {
            return new JSONObject(new String(plaintext, StandardCharsets.UTF_8));
        } finally {
            Arrays.fill(plaintext, (byte) 0);
        }
    }

    private static final class Api23 {
        /**
         * Returns the existing key under alias NAME. A new AES-GCM key is generated only when
         * create is true.
         */
        static SecretKey key(boolean create) throws Exception {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            if (store.containsAlias(NAME))
                return (SecretKey) store.getKey(NAME, null);
            if (!create) throw new IOException("Pending key unavailable");
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(NAME,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .build());
            return generator.generateKey();
        }
    }
}
