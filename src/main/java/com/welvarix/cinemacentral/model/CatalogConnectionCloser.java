/*
 * Closes a catalogue connection from another thread without blocking the caller: disconnect can
 * wait on the socket, so it runs on a short-lived daemon thread. A null connection is ignored.
 */
package com.welvarix.cinemacentral.model;

import java.net.HttpURLConnection;

public final class CatalogConnectionCloser {
    private CatalogConnectionCloser() {}

    public static void closeAsync(HttpURLConnection connection) {
        if (connection == null) return;
        final Thread closer = new Thread(() -> {
            try { connection.disconnect(); }
            catch (RuntimeException ignored) {
                // The connection may already be closed by its own thread.
            }
        }, "TQCatalogClose");
        closer.setDaemon(true);
        closer.start();
    }
}
