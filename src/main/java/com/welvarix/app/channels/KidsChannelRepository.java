/*
 * Holds the children's channels the channel screen registered, each under a random launch id, until
 * KidsTvLaunch takes one. A handoff is given out once: take removes it whether or not it is
 * returned, and returns it only while the taker's access is current and belongs to the same
 * Channels session the entry was registered under. Entries whose owner is no longer current are
 * dropped whenever the repository is used. All state is static and guarded by the map's lock.
 */
package com.welvarix.app.channels;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Launch ids for the children category's channels. */
final class KidsChannelRepository {
    private static final Map<String, Entry> entries = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();

    private KidsChannelRepository() {}

    /** The screen that registered an entry; false once it is closing. */
    interface Guard {
        boolean current();
    }

    static final class Handoff {
        final Guard owner;
        final ChannelBackend backend;
        final String stream;

        private Handoff(Guard owner, ChannelBackend backend, String stream) {
            this.owner = owner;
            this.backend = backend;
            this.stream = stream;
        }
    }

    private static final class Entry {
        final Handoff handoff;
        final ChannelsEntryAccess access;

        Entry(Handoff handoff, ChannelsEntryAccess access) {
            this.handoff = handoff;
            this.access = access;
        }
    }

    /** Registers one admitted children's row and returns its launch id. */
    static String register(Guard owner, ChannelBackend backend, String stream, ChannelsEntryAccess access) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        // 32 hex characters; the id carries nothing of the channel it stands for.
        StringBuilder id = new StringBuilder("kids-");
        for (byte value : bytes) {
            id.append(Character.forDigit((value & 0xff) >> 4, 16)).append(Character.forDigit(value & 0x0f, 16));
        }
        synchronized (entries) {
            sweep();
            entries.put(id.toString(), new Entry(new Handoff(owner, backend, stream), access));
        }
        return id.toString();
    }

    static Handoff take(String launchId, ChannelsEntryAccess access) throws Exception {
        if (launchId == null || access == null) return null;
        Entry entry;
        synchronized (entries) {
            sweep();
            entry = entries.remove(launchId);
        }
        // The taker's session must be the registering screen's session, and both still current.
        if (entry == null || entry.access.snapshot != access.snapshot || !access.current()
                || !entry.handoff.owner.current()) return null;
        return entry.handoff;
    }

    /** Called with the lock held: drops entries of closed screens and ended sessions. */
    private static void sweep() {
        for (Iterator<Entry> it = entries.values().iterator(); it.hasNext(); ) {
            Entry entry = it.next();
            if (!entry.handoff.owner.current() || !entry.access.current()) it.remove();
        }
    }
}
