/*
 * Keeps the OTT+ profile the session server gives the signed-in account (the "ottProfile" object
 * of its verify reply: an alternate OTT+ login origin "server" and the engine "transport" it runs
 * on, "ninja" or "p2suit"), bound to the Channels session Snapshot that reply verified. update is
 * called by ChannelsSession on save and on every authed verify, under its lock, and replaces the
 * profile (a reply without one clears it). An OTT backend whose connect names that server logs in
 * there through P2SuitP2pLoginAdapter and plays on the profile's transport; any other server uses
 * the provider's own origin and slot.
 */
package com.welvarix.app.channels;

import android.content.Context;
import android.net.Uri;

import com.welvarix.app.channels.standalone.ChannelsSession;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONObject;

/** The session server's OTT+ profile for the current account. */
public final class OttProfile {
    private static final Object LOCK = new Object();
    /** Snapshot the profile belongs to; a replaced or signed-out session no longer matches it. */
    private static WeakReference<ChannelsSession.Snapshot> owner = new WeakReference<>(null);
    /** Normalised https origin, "" when the account has no alternate server. */
    private static String server = "";
    private static NinjaTvbusEngine.TransportSlot transport = NinjaTvbusEngine.TransportSlot.P2SUIT;

    private OttProfile() {}

    public static void update(ChannelsSession.Snapshot snapshot, JSONObject verifyReply) {
        JSONObject profile = verifyReply == null ? null : verifyReply.optJSONObject("ottProfile");
        synchronized (LOCK) {
            owner = new WeakReference<>(snapshot);
            server = profile == null ? "" : origin(profile.optString("server", ""));
            transport = profile != null && "ninja".equals(profile.optString("transport", ""))
                    ? NinjaTvbusEngine.TransportSlot.NINJA
                    : NinjaTvbusEngine.TransportSlot.P2SUIT;
        }
    }

    static NinjaTvbusEngine.TransportSlot transport(P2pProviderDescriptor provider, String server) {
        if (provider.isOtt() && alternate(server)) {
            synchronized (LOCK) { return transport; }
        }
        return provider.transportSlot();
    }

    /** The profile's alternate OTT+ origin, which the channel screen's OTT+ connect names; "" if none. */
    static String server() {
        synchronized (LOCK) { return owner.get() != null ? server : ""; }
    }

    /** True when server is the alternate OTT+ origin of the account's current profile. */
    static boolean alternate(String server) {
        String requested = origin(server);
        synchronized (LOCK) {
            return !requested.isEmpty() && requested.equals(OttProfile.server) && owner.get() != null;
        }
    }

    static NinjaClient.Session login(String server, Context context, String user, String password,
                                     NinjaEventSink sink,
                                     P2SuitP2pLoginAdapter.CatalogPreparation preparation) throws Exception {
        ChannelsSession.Snapshot snapshot;
        String origin;
        synchronized (LOCK) {
            snapshot = owner.get();
            origin = OttProfile.server;
        }
        // The profile is only used while the session it came with is still the current one.
        if (snapshot == null || origin.isEmpty() || !origin.equals(origin(server))
                || !ChannelsSession.isCurrent(context, snapshot)) {
            throw new IllegalStateException("OTT_PROFILE_UNAVAILABLE");
        }
        return P2SuitP2pLoginAdapter.login(origin, context, user, password, sink, preparation);
    }

    /**
     * "https://host[:port]" in lower case for an https address with a host and nothing else but
     * an empty or "/" path; "" for anything else.
     */
    private static String origin(String value) {
        if (value == null || value.trim().isEmpty()) return "";
        Uri uri = Uri.parse(value.trim());
        String path = uri.getPath();
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getHost().isEmpty()
                || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null
                || (path != null && !path.isEmpty() && !"/".equals(path))) {
            return "";
        }
        return "https://" + uri.getHost().toLowerCase(Locale.ROOT)
                + (uri.getPort() > 0 ? ":" + uri.getPort() : "");
    }
}
