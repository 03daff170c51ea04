/*
 * The sports feed types the hub shares with Programacao and the channel screen. A Feed names
 * one feed address with its byte limit and refresh period and downloads it as JSON. An Edition is
 * one downloaded or restored body: its generation time, the time of its next refresh (which
 * Programacao.schedule may pull forward) and its text. A Station is the ticket the hub hands the
 * channel screen through DirectRows.bind; it gives its key only while the key is one of the
 * direct stations the games feed admits.
 */
package com.welvarix.launcher.preview;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class Sports {
    /**
     * The same station set as the games feed's channel keys, so only a direct game's station can
     * travel to the channel screen.
     */
    private static final Pattern KEY = Pattern.compile(
            "espn[1-6]|sportv[1-4]|premiere[1-9]|bandsports|xsports|tnt|space|band|globo|sbt|record|tvbrasil|redetv|cultura|nsports|sportynet");

    private Sports() {}

    public static final class Station {
        private final String key;

        Station(String key) {
            this.key = key;
        }

        /**
         * The key when it is a listed station, otherwise null; "espn2" passes, "ESPN2", "espn7"
         * and "youtube" give null.
         */
        public String checkedStation() {
            return key != null && KEY.matcher(key).matches() ? key : null;
        }
    }

    static final class Feed {
        final String url;
        /** Largest body accepted, in bytes, for the download and for the cache file. */
        final int limit;
        /** Period after which an edition of this feed is due again. */
        final int refreshMs;

        Feed(String url, int limit, int refreshMs) {
            this.url = url;
            this.limit = limit;
            this.refreshMs = refreshMs;
        }

        /**
         * One GET over https without redirects, proxies or caches; anything but a 200 carrying at
         * most limit bytes of a JSON object fails. The thread's interrupt flag ends the read
         * between chunks.
         */
        JSONObject download() throws Exception {
            URL address = new URL(url);
            if (!"https".equals(address.getProtocol())) throw new IOException("Feed address rejected");
            HttpURLConnection connection = (HttpURLConnection) address.openConnection(Proxy.NO_PROXY);
            try {
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(12000);
                connection.setRequestProperty("Accept", "application/json");
                if (connection.getResponseCode() != 200) throw new IOException("Feed unavailable");
                // A declared length over the limit fails before any byte is read; an unknown
                // length (-1) is checked while reading.
                if (connection.getContentLengthLong() > limit) throw new IOException("Feed exceeded limit");
                ByteArrayOutputStream value = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                        if (value.size() + read > limit) throw new IOException("Feed exceeded limit");
                        value.write(buffer, 0, read);
                    }
                }
                return new JSONObject(new String(value.toByteArray(), StandardCharsets.UTF_8));
            } finally {
                connection.disconnect();
            }
        }
    }

    static final class Edition {
        /**
         * The feed's own generatedAt when it is a positive integer, otherwise the time the edition
         * was made.
         */
        final long generated;
        /** Next time the feed is due; starts one refresh period after now. */
        long refresh;
        final String json;

        Edition(Feed feed, JSONObject body, long now) {
            Object stamp = body.opt("generatedAt");
            long value = stamp instanceof Integer || stamp instanceof Long ? ((Number) stamp).longValue() : 0L;
            generated = value > 0 ? value : now;
            refresh = now + feed.refreshMs;
            json = body.toString();
        }
    }
}
