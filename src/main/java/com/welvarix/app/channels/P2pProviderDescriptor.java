/*
 * Describes one P2P provider for NinjaP2pBackend: its backend id and visible source label, whether
 * it is the primary provider (the single process-wide ownership slot) or an OTT one (catalogue
 * projected on a worker thread, adult rows left out), the id prefixes of its rows and sources, the
 * engine transport slot it plays on, and the HTTPS origin it logs in to. ninja() is the primary
 * P2P provider on the NINJA slot; ottPlus() is the OTT+ provider on the P2SUIT slot, whose
 * sources carry exactly the label "OTT+" that DirectRows looks for.
 */
package com.welvarix.app.channels;

import android.content.Context;

/** One P2P provider and how to log in to it. */
final class P2pProviderDescriptor {
    private static final P2pProviderDescriptor NINJA = new P2pProviderDescriptor(
            NinjaP2pBackend.ID, NinjaP2pBackend.SOURCE_LABEL, false, true,
            NinjaP2pBackend.ROOT_CATEGORY_ID, "ninja_", "ninjasrc_",
            NinjaTvbusEngine.TransportSlot.NINJA, "https://p2p-provider.example");
    private static final P2pProviderDescriptor OTT_PLUS = new P2pProviderDescriptor(
            "ott-plus", "OTT+", true, false,
            "cat-" + SyncedChannelCatalog.digest("ott-plus:root"), "ott_", "ottsrc_",
            NinjaTvbusEngine.TransportSlot.P2SUIT, "https://ottplus-provider.example");

    private final String id, sourceLabel, rootCategoryId, channelPrefix, sourcePrefix, origin;
    private final boolean ott, primary;
    private final NinjaTvbusEngine.TransportSlot transportSlot;

    private P2pProviderDescriptor(String id, String sourceLabel, boolean ott, boolean primary,
                                  String rootCategoryId, String channelPrefix, String sourcePrefix,
                                  NinjaTvbusEngine.TransportSlot transportSlot, String origin) {
        this.id = id;
        this.sourceLabel = sourceLabel;
        this.ott = ott;
        this.primary = primary;
        this.rootCategoryId = rootCategoryId;
        this.channelPrefix = channelPrefix;
        this.sourcePrefix = sourcePrefix;
        this.transportSlot = transportSlot;
        this.origin = origin;
    }

    static P2pProviderDescriptor ninja() { return NINJA; }
    static P2pProviderDescriptor ottPlus() { return OTT_PLUS; }

    String id() { return id; }
    String sourceLabel() { return sourceLabel; }
    boolean isOtt() { return ott; }
    boolean isPrimary() { return primary; }
    String rootCategoryId() { return rootCategoryId; }
    String channelPrefix() { return channelPrefix; }
    String sourcePrefix() { return sourcePrefix; }
    NinjaTvbusEngine.TransportSlot transportSlot() { return transportSlot; }

    /**
     * Logs in to this provider's own origin. P2SUIT providers go through P2SuitP2pLoginAdapter;
     * the others log in directly and project their catalogue afterwards.
     */
    NinjaClient.Session login(Context context, String username, String password, NinjaEventSink sink,
                              P2SuitP2pLoginAdapter.CatalogPreparation preparation) throws Exception {
        if (transportSlot == NinjaTvbusEngine.TransportSlot.P2SUIT) {
            return P2SuitP2pLoginAdapter.login(origin, context, username, password, sink, preparation);
        }
        return NinjaClient.login(origin, context, username, password, sink, preparation);
    }
}
