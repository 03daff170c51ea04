/*
 * Stand-in for the TVBus native core (com.zalmemex.engine.TVCore, a native library not served
 * here): one process-wide core that takes the provider session, then serves a started tvbus://
 * stream on its loopback play port and reports that address to its listener, from its own thread
 * as the native core does. prepared carries {"hls": "http://<loopback>:<port>/..."}; stop and
 * failures carry {"errno": n}, the address error for a stream id that is not letters and digits. Nothing is actually streamed: the player renders nothing.
 */
package com.zalmemex.engine;

import android.content.Context;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class TVCore {
    /** Errors the core reports through onStop. */
    private static final int ERR_NOT_INITED = -101;
    private static final int ERR_AUTH = -102;
    private static final int ERR_ADDRESS = -103;

    public interface TVListener {
        void onInited(String result);
        void onPrepared(String result);
        void onStop(String result);
        void onQuit(String result);
    }

    private static final TVCore INSTANCE = new TVCore();
    /** The native core reports from its own thread, one event after another. */
    private final ExecutorService events = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "tvcore");
        thread.setDaemon(true);
        return thread;
    });
    private TVListener listener;
    private boolean inited;
    private int playPort;
    private String username = "", password = "", domainSuffix = "", mkBroker = "";
    private String userId = "", peerId = "", sessionKey = "";
    /** Bumped by every start and stop, so a stream that was stopped reports nothing late. */
    private long stream;

    private TVCore() {}

    public static TVCore getInstance() {
        return INSTANCE;
    }

    public synchronized void setTVListener(TVListener listener) {
        this.listener = listener;
    }

    public synchronized void setPlayPort(int port) {
        playPort = port;
    }

    public synchronized void setUsername(String value) { username = value == null ? "" : value; }
    public synchronized void setPassword(String value) { password = value == null ? "" : value; }
    public synchronized void setDomainSuffix(String value) { domainSuffix = value == null ? "" : value; }
    public synchronized void setMKBroker(String value) { mkBroker = value == null ? "" : value; }

    public synchronized void setSession(String userId, String peerId, String sessionKey) {
        this.userId = userId == null ? "" : userId;
        this.peerId = peerId == null ? "" : peerId;
        this.sessionKey = sessionKey == null ? "" : sessionKey;
    }

    public synchronized int init(Context context) {
        if (!inited) {
            inited = true;
            report(TVListener::onInited, "{\"tvcore\":0}", stream);
        }
        return 0;
    }

    public synchronized void start(String address) {
        long current = ++stream;
        if (!inited) { report(TVListener::onStop, errno(ERR_NOT_INITED), current); return; }
        if (username.isEmpty() || password.isEmpty() || userId.isEmpty() || sessionKey.isEmpty()) {
            report(TVListener::onStop, errno(ERR_AUTH), current);
            return;
        }
        if (address == null || !address.startsWith("tvbus://") || address.length() <= 8
                || !address.substring(8).chars().allMatch(Character::isLetterOrDigit) || playPort <= 0) {
            report(TVListener::onStop, errno(ERR_ADDRESS), current);
            return;
        }
        String prepared = new JSONObject(java.util.Map.of("hls",
                "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + playPort + "/" + streamName(address) + ".m3u8")).toString();
        report(TVListener::onPrepared, prepared, current);
    }

    public synchronized void stop() {
        report(TVListener::onStop, errno(0), ++stream);
    }

    public synchronized void quit() {
        stream++;
        inited = false;
        username = password = domainSuffix = mkBroker = userId = peerId = sessionKey = "";
        report(TVListener::onQuit, "{\"tvcore\":0}", stream);
    }

    private interface Event { void deliver(TVListener listener, String result); }

    private void report(Event event, String result, long forStream) {
        TVListener target = listener;
        if (target == null) return;
        events.execute(() -> {
            synchronized (TVCore.this) {
                // A stream replaced by a later start or stop reports nothing more.
                if (forStream != stream || listener != target) return;
            }
            event.deliver(target, result);
        });
    }

    private static String errno(int code) {
        return "{\"errno\":" + code + "}";
    }

    private static String streamName(String address) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(address.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < 8; i++) out.append(String.format("%02x", hash[i] & 0xff));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
