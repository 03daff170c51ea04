/*
 * Returns the m3u8 live stream candidates for a children's launch id after checking the guard and
 * the current channels session. It takes the repository handoff using access built from that
 * session, and any failed check gives an empty list.
 */
package com.welvarix.app.channels;

import android.content.Context;

import com.welvarix.app.channels.standalone.ChannelsSession;

import java.util.Collections;
import java.util.List;

/** Takes the repository handoff for a launch id and returns its live stream candidates. */
public final class KidsTvLaunch {
    private KidsTvLaunch() {}

    public static List<String> take(Context context,String launchId,
            KidsChannelRepository.Guard guard) throws Exception {
        if (!guard.current()) return Collections.emptyList();
        ChannelsSession.Snapshot snapshot = ChannelsSession.current(context);
        // The session snapshot must exist and still be current before it backs the entry access.
        if (snapshot == null || !ChannelsSession.isCurrent(context,snapshot)) return Collections.emptyList();
        KidsChannelRepository.Handoff handoff =
                KidsChannelRepository.take(launchId,new ChannelsEntryAccess(context,snapshot));
        if (handoff == null || !guard.current() || !handoff.owner.current()) return Collections.emptyList();
        List<String> candidates = handoff.backend.liveCandidates(handoff.stream,"m3u8","");
        // Guard and owner are checked again after the lookup, and adult streams or a null result
        // give an empty list.
        return guard.current() && handoff.owner.current() &&
                !handoff.backend.isAdultChannel(handoff.stream) && candidates != null
                ? candidates : Collections.emptyList();
    }
}
