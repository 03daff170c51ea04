/*
 * Catalogue of launches that a Channels session can carry. The session keeps a Seed slot for it
 * (ChannelsSession.Snapshot.launchesSeed), which nothing fills or reads yet, so only the empty
 * Seed type exists.
 */
package com.welvarix.app.channels.standalone;

final class LaunchesCatalog {
    private LaunchesCatalog() {}

    /** Type of the session's launches slot; it holds nothing yet. */
    static final class Seed {
    }
}
