/*
 * Holds the single current session credential in memory and lets holders check whether the
 * credential they kept is still the current one. bind installs a new credential with the next
 * generation number, and release replaces it with an empty one only if it is still current; both,
 * and every denial, run under LOCK. Holders read token, email and sign-out state through
 * Credential, which answers with fallbacks once it is superseded or its validator reports
 * inactive.
 */
package com.welvarix.cinemacentral.auth;

import android.content.Context;

public final class SessionCredentialFence {
    /**
     * Shared monitor that AccessSessionGuard also holds for its own state, so fence changes and
     * guard decisions never interleave.
     */
    public static final Object LOCK = new Object();
    public static final String SIGNED_OUT = "signed_out";
    public static final String GENERATION = "session_generation";

    public interface OnDenied {
        void denied();
    }

    public interface SessionValidator {
        boolean active();
    }

    public static final class Snapshot {
        public final String token;
        public final String centralToken;
        public final long generation;
        public final boolean managed;
        public final boolean signedOut;

        /**
         * Uses the token itself as the central token, so the two compare equal.
         */
        public Snapshot(String token, long generation, boolean managed, boolean signedOut) {
            this(token, generation, managed, signedOut, token);
        }

        public Snapshot(String token, long generation, boolean managed, boolean signedOut,
                 String centralToken) {
            this.token = token == null ? "" : token.trim();
            this.centralToken = centralToken == null ? "" : centralToken.trim();
            this.generation = generation;
            this.managed = managed;
            this.signedOut = signedOut;
        }

        public boolean matches(Snapshot other) {
            return other != null && token.equals(other.token)
                    && centralToken.equals(other.centralToken)
                    && generation == other.generation && managed == other.managed
                    && signedOut == other.signedOut;
        }
    }

    public static final class Credential {
        private final String token;
        private final String email;
        private final long generation;
        private final SessionValidator validator;
        private final OnDenied denial;

        Credential(String token, String email, long generation,
                   SessionValidator validator, OnDenied denial) {
            this.token = token;
            this.email = email;
            this.generation = generation;
            this.validator = validator;
            this.denial = denial;
        }

        public boolean active() {
            // Active only while this is still the installed credential and its validator agrees;
            // the initial and released credentials have no validator, so they are never active.
            return this == SessionCredentialFence.current
                    && validator != null && validator.active();
        }

        public String getString(String key, String fallback) {
            if (!active()) return fallback;
            if ("token".equals(key)) return token;
            if ("email".equals(key)) return email;
            return fallback;
        }

        public long getLong(String key, long fallback) {
            // The generation is returned even after the credential is superseded.
            return GENERATION.equals(key) ? generation : fallback;
        }

        public boolean getBoolean(String key, boolean fallback) {
            if (SIGNED_OUT.equals(key)) return !active();
            return fallback;
        }

        public void deny() {
            synchronized (LOCK) {
                // Runs the denial callback only for a live credential, so a stale or repeated deny
                // does nothing.
                if (active() && denial != null) denial.denied();
            }
        }
    }

    private static volatile Credential current = new Credential("", "", 0L, null, null);
    private SessionCredentialFence() { }

    public static Credential bind(String token, String email, SessionValidator validator,
                           OnDenied denial) {
        synchronized (LOCK) {
            // Generations only rise: a first bind after the initial 0 gives 1, and releasing
            // generation 1 installs an empty credential numbered 2.
            current = new Credential(token, email, current.generation + 1L,
                    validator, denial);
            return current;
        }
    }

    public static void release(Credential credential) {
        synchronized (LOCK) {
            // A stale credential's release is ignored, so it cannot wipe a newer session.
            if (current == credential) {
                current = new Credential("", "", credential.generation + 1L, null, null);
            }
        }
    }

    public static Credential centralPreferences(Context context) {
        // The context is unused; callers get whatever credential is current now and keep that
        // instance.
        return current;
    }
}
