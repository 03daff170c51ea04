/*
 * Keeps, for the life of the process, the catalogue listings the catalogue screen has already
 * fetched and processed, one per owner scope and kind, so returning to the catalogue does not fetch
 * the same listing again. Every entry belongs to the usage epoch it was stored in; beginUsageEpoch,
 * called on each app entry with a signed-in session, starts a new epoch and drops the older
 * entries, so each app entry fetches each listing afresh once.
 */
package com.welvarix.cinemacentral.model;

import java.util.HashMap;
import java.util.Map;

public final class CatalogProcessedSnapshotCache {
    private static final CatalogProcessedSnapshotCache PROCESS = new CatalogProcessedSnapshotCache();
    private final Map<String, String> listings = new HashMap<>();
    private long epoch;

    private CatalogProcessedSnapshotCache() {}

    /** The one cache of this process. */
    public static CatalogProcessedSnapshotCache process() {
        return PROCESS;
    }

    public synchronized void beginUsageEpoch() {
        epoch++;
        listings.clear();
    }

    public synchronized long epoch() {
        return epoch;
    }

    /** Null when this epoch has no listing for the scope and kind. */
    public synchronized String listing(String scope, String kind) {
        return listings.get(scope + "\n" + kind);
    }

    /**
     * Stores only when the listing was fetched in the current epoch, so a fetch that began before
     * beginUsageEpoch cannot leave an old listing behind.
     */
    public synchronized void store(long fetchedIn, String scope, String kind, String listing) {
        if (fetchedIn == epoch && listing != null) listings.put(scope + "\n" + kind, listing);
    }
}
