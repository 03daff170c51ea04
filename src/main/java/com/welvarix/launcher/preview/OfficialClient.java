/*
 * Client of the launcher API on the session server. request sends one JSON call with the current
 * session token as bearer and returns the JSON reply, or throws ApiError with the HTTP status, the
 * reply's error code and any Retry-After seconds. verifyOwner asks the server for the account
 * behind a Session snapshot, turns the reply into an access decision with AccessExpiryPolicy and
 * records an allowed owner in Session; a denial is thrown as the ApiError that
 * AccessExpiryPolicy.terminal maps back to the same state. One instance runs one call at a time,
 * and cancelRead cancels it from another thread; like HubGoogleDataClient, a canceled instance
 * refuses every later call.
 */
package com.welvarix.launcher.preview;

import android.content.Context;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

final class OfficialClient {
    /**
     * The session server's origin; every path is appended to it.
     */
    private static final String BASE_URL = "https://api.fausto.example";
    /**
     * Answers with the account profile (authed, email, expired, blocked, accessExpiresAt) of the
     * bearer token.
     */
    private static final String OWNER = "/api/launcher/owner";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Replies over 1 MiB are refused; the API only sends small JSON objects.
     */
    private static final int MAX_REPLY = 1024 * 1024;
    /**
     * Shared by every instance, so connections are pooled. Redirects are not followed: a 3xx
     * surfaces as an ApiError.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build();

    private final Context context;
    /**
     * The call in progress, or null; cancelRead cancels it. canceled is never reset.
     */
    private volatile Call active;
    private volatile boolean canceled;

    OfficialClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Sends one call with the current session's token. With no session it fails with 401 before
     * any network use, and a reply that arrives after the session changed is dropped as an
     * interruption, so it never reaches the next owner.
     */
    JSONObject request(String method, String path, JSONObject body) throws IOException {
        Session session = new Session(context);
        Session.Snapshot owner = session.snapshot();
        if (owner.token.isEmpty()) throw new ApiError(401);
        JSONObject reply = send(method, path, body, owner.token);
        if (!session.current(owner)) throw new InterruptedIOException();
        return reply;
    }

    /**
     * The deadline counts from the request's start on the elapsed-time clock, as
     * Session.rememberOwner expects. A reply older than one already recorded for the same
     * revision is dropped. requireLogin on an allowed account asks for a new sign-in, so it is
     * thrown as 401, which AccessExpiryPolicy.terminal reads as REVOKED. An undecidable profile is
     * a plain IOException, which keeps the session.
     */
    void verifyOwner(Session.Snapshot expected) throws IOException {
        Session session = new Session(context);
        if (expected == null || expected.token.isEmpty() || !session.current(expected))
            throw new InterruptedIOException();
        long startedAt = SystemClock.elapsedRealtime();
        JSONObject profile = send("GET", OWNER, null, expected.token);
        if (!session.responseCurrent(expected, startedAt)) throw new InterruptedIOException();
        AccessExpiryPolicy.Result decision = AccessExpiryPolicy.evaluate(profile, System.currentTimeMillis());
        switch (decision.state) {
            case ALLOWED:
                if (decision.requireLogin) throw new ApiError(401, "require_login");
                // The owner is the account's e-mail in lower case; HubOwnerIdentity derives the
                // library subject from it.
                String owner = profile.optString("email", "").trim().toLowerCase(Locale.ROOT);
                if (!session.rememberOwner(expected, owner, decision, startedAt))
                    throw new InterruptedIOException();
                return;
            case EXPIRED:
                throw new ApiError(403, "expired");
            case BLOCKED:
                throw new ApiError(403, "app_blocked");
            case REVOKED:
                throw new ApiError(401);
            default:
                throw new IOException("Account verification unavailable");
        }
    }

    /**
     * Sets the flag first, so a call that has not started yet sees it, then cancels the running
     * call, which makes its blocked read fail on the worker thread.
     */
    void cancelRead() {
        canceled = true;
        Call call = active;
        if (call != null) call.cancel();
    }

    private JSONObject send(String method, String path, JSONObject body, String token) throws IOException {
        // Only a path on the API origin is accepted: "//host" would name another server.
        if (path == null || !path.startsWith("/") || path.startsWith("//") || path.contains("\\")
                || path.matches("(?s).*[\\x00-\\x20\\x7f].*"))
            throw new IllegalArgumentException("Launcher API path rejected");
        if (canceled || Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
        Request.Builder builder = new Request.Builder().url(BASE_URL + path)
                .header("Authorization", "Bearer " + token)
                .header("Accept", "application/json");
        if ("GET".equals(method)) builder.get();
        else if ("POST".equals(method) || "DELETE".equals(method))
            builder.method(method, RequestBody.create((body == null ? new JSONObject() : body).toString(), JSON));
        else throw new IllegalArgumentException("Launcher API method rejected");
        Call call = HTTP.newCall(builder.build());
        active = call;
        try {
            // Re-checked after publishing the call: a cancel that ran before active was set would
            // not have reached it.
            if (canceled) throw new InterruptedIOException();
            try (Response response = call.execute()) {
                JSONObject reply = parse(response.body());
                if (response.isSuccessful()) return reply;
                Object error = reply.opt("error");
                String code = error instanceof String ? (String) error : reply.optString("code", "");
                throw new ApiError(response.code(), code, retryAfter(response.header("Retry-After")));
            }
        } catch (ApiError error) {
            throw error;
        } catch (IOException failure) {
            // A cancel shows up as an IOException from OkHttp; it is reported as an interruption.
            if (canceled) throw new InterruptedIOException();
            throw failure;
        } finally {
            active = null;
        }
    }

    /**
     * An empty body reads as an empty object; anything else must be a JSON object.
     */
    private JSONObject parse(ResponseBody body) throws IOException {
        if (body == null) return new JSONObject();
        try (InputStream input = body.byteStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (canceled) throw new InterruptedIOException();
                if (output.size() + count > MAX_REPLY) throw new IOException("Launcher API reply exceeded limit");
                output.write(buffer, 0, count);
            }
            String text = new String(output.toByteArray(), StandardCharsets.UTF_8).trim();
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (JSONException invalid) {
            throw new IOException("Invalid launcher API reply");
        }
    }

    /**
     * Only delta seconds are read, clamped to 0..3600; a date or garbage gives 0.
     */
    private static int retryAfter(String value) {
        if (value == null || !value.trim().matches("[0-9]{1,9}")) return 0;
        return Math.min(3600, Integer.parseInt(value.trim()));
    }

    /**
     * A non-2xx reply from the API. code is the reply's error string ("" when none), and
     * retryAfterSeconds is 0 when the server sent no Retry-After.
     */
    static final class ApiError extends IOException {
        final int status;
        final String code;
        final int retryAfterSeconds;

        ApiError(int status) {
            this(status, "");
        }

        ApiError(int status, String code) {
            this(status, code, 0);
        }

        private ApiError(int status, String code, int retryAfterSeconds) {
            super("Launcher API " + status + (code == null || code.isEmpty() ? "" : " " + code));
            this.status = status;
            this.code = code == null ? "" : code;
            this.retryAfterSeconds = retryAfterSeconds;
        }
    }
}
