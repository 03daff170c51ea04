/*
 * Gives the app a token-store interface backed by the fence's current credential: reads come from
 * that credential, saves do nothing, and clearing asks the fence to deny the session.
 */
package com.welvarix.cinemacentral.auth;

import android.content.Context;

/**
 * Reads the in-memory session credential through the session fence; nothing is persisted.
 */
public final class SecureTokenStore {
    private final SessionCredentialFence.Credential credential;

    public SecureTokenStore(Context context) {
        // Captured once; after a later bind this store keeps reading the older, inactive
        // credential and so returns empty strings.
        credential = SessionCredentialFence.centralPreferences(context);
    }

    public String read() {
        return credential.getString("token", "");
    }

    public void save(String token) {
        // Intentionally a no-op; tokens are not persisted.
    }

    public String readEmail() {
        return credential.getString("email", "");
    }

    public void saveIdentity(String email, String name) {
        // Intentionally a no-op; identity values are not persisted.
    }

    public String readAccountIdentity() {
        String email = readEmail();
        return email.isEmpty() ? "__anonymous__" : "email:" + email;
    }

    public void clear() {
        clearToken();
    }

    public void clearToken() {
        credential.deny();
    }
}
