/*
 * One source of live channels for the channel screen: the session server's synced channel list
 * (SyncedChannelCatalog) or a P2P provider (NinjaP2pBackend). connect signs in and returns a JSON
 * summary; categories and channels return JSON arrays as text, in the row shape KidsChannelPolicy
 * and DirectRows read (stream_id, name, num, category_id, category_ids, sources, adult). Rows
 * carry source ids only; liveCandidates gives the stream addresses of a channel's sources for
 * backends that play them directly, and is empty for backends that play through their own engine.
 */
package com.welvarix.app.channels;

import java.util.List;

/** A live channel source the channel screen can sign in to, list and play. */
interface ChannelBackend {
    String id();

    /** True when connect needs a server address typed by the user. */
    boolean requiresServerAddress();

    /** Signs in and returns the catalogue summary as JSON text. */
    String connect(String server, String username, String password) throws Exception;

    /** JSON array of {category_id, category_name}. */
    String categories();

    /** JSON array of the channel rows listed under categoryId ("" or "all" for every row). */
    String channels(String categoryId);

    /** JSON array of the channel's programme entries. */
    String epg(String channelId);

    boolean isAdultChannel(String channelId);

    /**
     * Stream addresses of the channel's sources, sourceId's first when it names one of them, each
     * moved to serverOverride's origin when that is not empty.
     */
    List<String> liveCandidates(String channelId, String sourceId, String serverOverride);

    boolean isConnected();

    void disconnect();
}
