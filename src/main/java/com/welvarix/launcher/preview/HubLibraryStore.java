/*
 * Keeps one HubLibraryState per owner, persisted as the encoded string under the preference key
 * "state". Each mutation snapshots the encoded state, applies the change and commits
 * synchronously. If the commit fails, the state is rebuilt from the snapshot and an
 * IllegalStateException is thrown. Reads delegate to the state under the store's own lock.
 */
package com.welvarix.launcher.preview;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Persists a HubLibraryState in SharedPreferences named after a hash of the owner. */
final class HubLibraryStore {
    private final SharedPreferences preferences;
    private HubLibraryState state;

    HubLibraryStore(Context context, String ownerKey) {
        // The owner key must be 1 to 1024 characters; otherwise construction fails before any
        // storage is opened.
        if (ownerKey == null || ownerKey.isEmpty() || ownerKey.length() > 1024) {
            throw new IllegalArgumentException("Native library owner required");
        }
        // The preference file name uses the 64-character SHA-256 hex of the key, so each owner
        // gets a separate file and the raw key does not appear in the name.
        preferences = context.getApplicationContext().getSharedPreferences(
                "tq_hub_library_" + ownerHash(ownerKey), Context.MODE_PRIVATE);
        // A missing entry gives "", which fails to parse and leaves an empty state.
        state = new HubLibraryState(preferences.getString("state", ""));
    }

    private static String ownerHash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte item : digest)
                hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException("Library owner unavailable");
        }
    }

    /** Uses the given preferences directly. */
    HubLibraryStore(SharedPreferences storage) {
        preferences = storage;
        state = new HubLibraryState(preferences.getString("state", ""));
    }

    // Restores the previous state if the write fails.
    private void save(String previous) {
        // commit() writes synchronously and reports failure, which lets the store detect a failed
        // write and roll back.
        if (!preferences.edit().putString("state", state.encode()).commit()) {
            // The in-memory state is rolled back to match the last saved data, and the exception
            // still reaches the caller.
            state = new HubLibraryState(previous); throw new IllegalStateException("Library could not be saved");
        }
    }

    synchronized JSONObject page(String section, int offset, int limit) {
        return state.page(section, offset, limit);
    }

    synchronized boolean toggleFavorite(JSONObject video) {
        // If validation throws, save is never reached and the state is unchanged, because the
        // state validates before mutating.
        String before = state.encode(); boolean result = state.toggleFavorite(video); save(before); return result;
    }

    synchronized void recordProgress(JSONObject video, long positionMs, long durationMs) {
        String before = state.encode(); state.recordProgress(video, positionMs, durationMs); save(before);
    }

    synchronized void setPriority(String channelId, boolean enabled) {
        String before = state.encode(); state.setPriority(channelId, enabled); save(before);
    }

    synchronized JSONArray signals() { return state.signals(); }
    synchronized JSONArray history() { return state.history(); }
    synchronized boolean isFavorite(String videoId) { return state.isFavorite(videoId); }
    synchronized boolean isPriority(String channelId) { return state.isPriority(channelId); }
}
