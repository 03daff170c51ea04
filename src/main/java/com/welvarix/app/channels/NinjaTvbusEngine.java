/*
 * Drives the process-wide TVBus core (com.zalmemex.engine.TVCore) for one connected P2P backend.
 * Each engine plays on its transport slot's loopback port. configure hands the login's values to
 * the engine and, when the login asks for SDK auth, first through SDKAuthAdapter, whose package
 * and file guards decide whether that account can play at all (a refusal throws and the backend's
 * connect fails). The core serves one engine at a time: open (or prepareForPlayback) gives the
 * core to this engine, setting its port and session, and the core's listener reports to the engine
 * holding it. The core's prepared event carries the loopback address ({"hls": url} or {"http":
 * url}), handed to the open's Callback; a stop event with a non-zero errno is its error.
 */
package com.welvarix.app.channels;

import android.content.Context;
import android.net.Uri;

import com.zalmemex.engine.SDKAuthAdapter;
import com.zalmemex.engine.TVCore;

import org.json.JSONException;
import org.json.JSONObject;

/** One backend's use of the TVBus core. */
final class NinjaTvbusEngine {
    /** Loopback play ports; primary and non-primary providers never share one. */
    enum TransportSlot {
        NINJA(8902),
        P2SUIT(8912);

        final int port;

        TransportSlot(int port) {
            this.port = port;
        }
    }

    interface Callback {
        void prepared(Uri uri, boolean hls);
        void error(int code);
    }

    /**
     * Guards active and every engine's fields; the core is only driven while holding it.
     */
    private static final Object CORE_LOCK = new Object();
    /** The engine the core is set up for and reports to, or null. */
    private static NinjaTvbusEngine active;
    private static final TVCore.TVListener LISTENER = new TVCore.TVListener() {
        @Override public void onInited(String result) {}

        @Override public void onPrepared(String result) {
            Callback callback;
            synchronized (CORE_LOCK) { callback = active == null ? null : active.pending; }
            if (callback == null) return;
            try {
                JSONObject prepared = new JSONObject(result);
                // HLS is preferred when the core offers both forms.
                boolean hls = prepared.has("hls");
                String url = hls ? prepared.getString("hls") : prepared.getString("http");
                callback.prepared(Uri.parse(url), hls);
            } catch (JSONException e) {
                callback.error(-1);
            }
        }

        @Override public void onStop(String result) {
            int errno;
            try { errno = new JSONObject(result).optInt("errno", 0); }
            catch (JSONException e) { errno = -1; }
            // errno 0 is the answer to our own stop.
            if (errno == 0) return;
            Callback callback;
            synchronized (CORE_LOCK) { callback = active == null ? null : active.pending; }
            if (callback != null) callback.error(errno);
        }

        @Override public void onQuit(String result) {}
    };

    private final Context context;
    private final TransportSlot slot;
    private String username = "", password = "", domainSuffix = "";
    private String userId = "", peerId = "", sessionKey = "", mkBroker = "";
    private boolean configured, closed;
    /** Callback of the latest open; cleared by stop and close. */
    private Callback pending;

    NinjaTvbusEngine(Context context, TransportSlot slot) {
        this.context = context.getApplicationContext();
        this.slot = slot;
    }

    void configure(NinjaClient.SdkAuth sdkAuth, String username, String password, String domainSuffix,
                   String userId, String peerId, String sessionKey) {
        configure(sdkAuth, username, password, domainSuffix, userId, peerId, sessionKey, "");
    }

    void configure(NinjaClient.SdkAuth sdkAuth, String username, String password, String domainSuffix,
                   String userId, String peerId, String sessionKey, String mkBroker) {
        if (sdkAuth != null) {
            // The adapter's guards stay in force: outside the package and library they check,
            // this throws and the account cannot be configured.
            TVCore core = TVCore.getInstance();
            SDKAuthAdapter.configure(context, core, sdkAuth.serviceUri, sdkAuth.httpIv,
                    sdkAuth.apiIv, sdkAuth.apiKey, sdkAuth.packageName);
            boolean[] accepted = SDKAuthAdapter.configureSession(core, userId, sessionKey, sdkAuth.fileId);
            for (boolean value : accepted) {
                if (!value) throw new IllegalStateException("SDK_SESSION_REFUSED");
            }
        }
        synchronized (CORE_LOCK) {
            if (closed) throw new IllegalStateException("P2P_ENGINE_CLOSED");
            this.username = username;
            this.password = password;
            this.domainSuffix = domainSuffix;
            this.userId = userId;
            this.peerId = peerId;
            this.sessionKey = sessionKey;
            this.mkBroker = mkBroker == null ? "" : mkBroker;
            configured = true;
        }
    }

    /** Sets the core up for this engine ahead of the first open, so that tune starts at once. */
    void prepareForPlayback() {
        synchronized (CORE_LOCK) {
            claim();
        }
    }

    void open(String address, Callback callback) {
        synchronized (CORE_LOCK) {
            claim();
            pending = callback;
            TVCore.getInstance().start(address);
        }
    }

    void stop() {
        synchronized (CORE_LOCK) {
            pending = null;
            if (active == this) TVCore.getInstance().stop();
        }
    }

    void close() {
        synchronized (CORE_LOCK) {
            closed = true;
            pending = null;
            if (active == this) {
                active = null;
                TVCore core = TVCore.getInstance();
                core.quit();
                core.setTVListener(null);
            }
        }
    }

    /** Called with CORE_LOCK held. */
    private void claim() {
        if (closed || !configured) throw new IllegalStateException("P2P_ENGINE_NOT_CONFIGURED");
        if (active == this) return;
        TVCore core = TVCore.getInstance();
        // The engine that held the core loses its tune; its backend sees no further events.
        if (active != null) {
            active.pending = null;
            core.stop();
        }
        core.setTVListener(LISTENER);
        core.setPlayPort(slot.port);
        core.setUsername(username);
        core.setPassword(password);
        core.setDomainSuffix(domainSuffix);
        core.setSession(userId, peerId, sessionKey);
        core.setMKBroker(mkBroker);
        core.init(context);
        active = this;
    }
}
