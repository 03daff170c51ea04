/*
 * Ties an entry into the channel screen (a children's launch, a sports launch) to the Channels
 * session it was made under: current() stays true only while that same session snapshot is still
 * the current, verified one, so a sign-out or a new sign-in ends every access made before it.
 */
package com.welvarix.app.channels;

import android.content.Context;

import com.welvarix.app.channels.standalone.ChannelsSession;

/** Access to the channel screen for one Channels session. */
final class ChannelsEntryAccess {
    private final Context context;
    /** Compared by identity with the session a handoff was registered under. */
    final ChannelsSession.Snapshot snapshot;

    ChannelsEntryAccess(Context context, ChannelsSession.Snapshot snapshot) {
        // Keeps only the application context, so an access does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.snapshot = snapshot;
    }

    boolean current() {
        return ChannelsSession.isCurrent(context, snapshot);
    }
}
