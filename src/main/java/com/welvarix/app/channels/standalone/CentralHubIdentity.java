/*
 * Builds a Lease that bundles the current native Channels session, its content token, and a
 * numeric revision derived from that token. Later calls use the lease to check that the same
 * session and token still hold, or to clear that session for a given reason. A lease is only
 * issued when the context's package name is "com.fausto.tv".
 */
package com.welvarix.app.channels.standalone;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Derives a stable Main Hub revision key from the shared native
 * Channels token.
 */
public final class CentralHubIdentity {
    private CentralHubIdentity() {}

    public enum End {
        EXPIRED,
        BLOCKED,
        REVOKED
    }

    public static final class Lease {
        private final ChannelsSession.Snapshot nativeSession;
        public final String token;
        public final long revision;

        private Lease(ChannelsSession.Snapshot value, String bearer, long key) {
            nativeSession = value;
            token = bearer;
            revision = key;
        }
    }

    public static Lease current(Context context) {
        if (context == null || !"com.fausto.tv".equals(context.getPackageName())) {
            return null;
        }
        ChannelsSession.Snapshot value = ChannelsSession.current(context);
        if (value == null || !ChannelsSession.isCurrent(context, value)) {
            return null;
        }
        String token = ChannelsSession.tokenForContent(context, value);
        // The session is checked again after the token is read, so a session that changes during
        // the read yields no lease.
        if (token == null || token.isEmpty() || !ChannelsSession.isCurrent(context, value)) {
            return null;
        }
        return new Lease(value, token, revision(token));
    }

    public static boolean matches(Context context, Lease lease) {
        // The session is confirmed current both before and after the token lookup, so the lease
        // matches only if the session stayed the same throughout and its token is unchanged.
        return lease != null && ChannelsSession.isCurrent(context, lease.nativeSession)
                && lease.token.equals(ChannelsSession.tokenForContent(context, lease.nativeSession))
                && ChannelsSession.isCurrent(context, lease.nativeSession);
    }

    /**
     * Does nothing and returns false when the lease no longer matches, so a stale lease cannot
     * clear a newer session.
     */
    public static boolean end(Context context, Lease lease, End reason) {
        if (!matches(context, lease)) return false;
        // Translates the three End values one-to-one onto the matching ChannelsSession.Denial
        // constants.
        ChannelsSession.Denial denial =
                reason == End.EXPIRED ? ChannelsSession.Denial.EXPIRED
                        : reason == End.BLOCKED ? ChannelsSession.Denial.BLOCKED
                        : ChannelsSession.Denial.REVOKED;
        return ChannelsSession.clear(context, lease.nativeSession, denial);
    }

    private static long revision(String token) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update("Tela Quente Main Hub identity\0"
                    .getBytes(StandardCharsets.UTF_8));
            byte[] value = digest.digest(token.getBytes(
                    StandardCharsets.UTF_8));
            long result = 0;
            // Folds the first 7 digest bytes into a big-endian value of up to 56 bits.
            for (int index = 0; index < 7; index++) {
                result = result << 8 | (value[index] & 0xff);
            }
            // Keeps only the low 52 bits, so after the +1 the result lies between 1 and 2^52
            // inclusive, and the same token always yields the same revision.
            result &= 0xfffffffffffffL;
            return result + 1; // keeps the revision above zero
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }
}
