/*
 * Refreshes the stored metadata of one catalogue type ("movie" or "series") for one session. It
 * asks the API's /api/catalog/metadata with the session token and, when a stored file exists, its
 * revision as If-None-Match. A 304 only records that the stored revision was verified now; a 200 is
 * validated, written to a temporary file and renamed over the stored one, then recorded. Before
 * every step that costs time or touches storage the job checks the deadline, that the session still
 * owns the token and that the job was not cancelled; the open connection is handed to the
 * Cancellation so it can be closed from another thread. With daily state the type is skipped while
 * its revision was verified less than a day ago.
 */
package com.welvarix.cinemacentral.model;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.LongSupplier;

import org.json.JSONObject;

public final class CatalogMetadataRefreshJob {
    /** A verified revision is trusted for a day. */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    /** Largest metadata body accepted. */
    private static final int MAX_BODY = 8 * 1024 * 1024;
    /** No single request waits longer than this, whatever remains of the deadline. */
    private static final int MAX_TIMEOUT_MS = 15_000;

    private CatalogMetadataRefreshJob() {}

    public interface Cancellation {
        boolean active();
        void connection(HttpURLConnection connection);
    }

    public interface Session {
        boolean current(String token);
    }

    public interface DailyState {
        String revision(String scope, String type);
        long verifiedAt(String scope, String type);
    }

    /** Told once a type's revision is stored or confirmed, with the clock time of that check. */
    public interface Commit {
        void committed(String scope, String type, String etag, long verified);
    }

    public interface Opener {
        HttpURLConnection open(URL url) throws IOException;
    }

    /**
     * Returns true when a new revision was written, false when the stored one was confirmed, the
     * type was skipped or the job stopped quietly because its session or lease ended.
     */
    public static boolean refresh(File dir, String baseUrl, String token, String type,
                                  Session session, Commit commit, Opener opener,
                                  LongSupplier clock, Cancellation cancellation, long deadline,
                                  DailyState daily) throws Exception {
        if (!live(session, token, cancellation)) return false;
        final String scope = TypedCatalogCacheSnapshot.scope(baseUrl, token);
        final File target = new File(dir, TypedCatalogCacheSnapshot.fileName(scope, type));
        final JSONObject stored = CatalogDailyRefreshPolicy.read(target);
        final String revision = daily != null ? daily.revision(scope, type)
                : stored == null ? "" : stored.optString("etag", "");
        final boolean haveRevision = stored != null && revision != null && !revision.isEmpty()
                && revision.equals(stored.optString("etag", ""));
        if (daily != null && haveRevision) {
            final long age = clock.getAsLong() - daily.verifiedAt(scope, type);
            if (daily.verifiedAt(scope, type) > 0 && age >= 0 && age < DAY_MS) return false;
        }

        HttpURLConnection connection = null;
        try {
            final int timeout = timeout(clock, deadline);
            connection = opener.open(new URL(baseUrl + "/api/catalog/metadata?type="
                    + URLEncoder.encode(type, "UTF-8")));
            cancellation.connection(connection);
            if (!live(session, token, cancellation)) return false;
            connection.setRequestMethod("GET");
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            if (haveRevision) connection.setRequestProperty("If-None-Match", revision);

            final int code = connection.getResponseCode();
            if (!live(session, token, cancellation)) return false;
            timeout(clock, deadline);
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED && haveRevision) {
                commit.committed(scope, type, revision, clock.getAsLong());
                return false;
            }
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code);
            final String etag = connection.getHeaderField("ETag");
            final byte[] body = read(connection.getInputStream());
            // The body must be a metadata document of the asked type before it replaces anything.
            final JSONObject metadata = new JSONObject(new String(body, StandardCharsets.UTF_8));
            if (!type.equals(metadata.optString("type", type))
                    || metadata.optJSONArray("items") == null) {
                throw new IOException("Metadados inválidos");
            }
            final JSONObject envelope = new JSONObject().put("type", type)
                    .put("etag", etag == null ? "" : etag.trim()).put("metadata", metadata);
            if (!live(session, token, cancellation)) return false;
            timeout(clock, deadline);
            write(target, envelope.toString().getBytes(StandardCharsets.UTF_8));
            commit.committed(scope, type, envelope.getString("etag"), clock.getAsLong());
            return true;
        } finally {
            cancellation.connection(null);
            if (connection != null) connection.disconnect();
        }
    }

    private static boolean live(Session session, String token, Cancellation cancellation) {
        return !Thread.currentThread().isInterrupted() && cancellation.active()
                && session.current(token);
    }

    /** What is left of the deadline, capped; an exhausted deadline ends the job. */
    private static int timeout(LongSupplier clock, long deadline) throws InterruptedIOException {
        final long remaining = deadline - clock.getAsLong();
        if (remaining <= 0) throw new SocketTimeoutException("Prazo de atualização esgotado");
        return (int) Math.min(remaining, MAX_TIMEOUT_MS);
    }

    private static byte[] read(InputStream stream) throws IOException {
        try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            final byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                if (output.size() + read > MAX_BODY) throw new IOException("Metadados grandes demais");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    /** Written beside the target and renamed over it, so a reader never sees half a file. */
    private static void write(File target, byte[] bytes) throws IOException {
        final File temporary = new File(target.getParentFile(), target.getName() + ".tmp");
        try (OutputStream output = new FileOutputStream(temporary)) {
            output.write(bytes);
            output.flush();
        }
        if (!temporary.renameTo(target)) {
            temporary.delete();
            throw new IOException("Não foi possível gravar os metadados");
        }
    }
}
