/*
 * Talks to the session server over HTTPS for the email session: e-mail sign-in, token verify and
 * the bearer-token catalog reads (the TV themes). It also holds the shared rules for what counts as
 * a valid e-mail or token and the Portuguese messages shown when the server cannot be reached.
 * Every call runs on the caller's thread; none is made on the main thread. Replies are read with a
 * byte limit, so an oversized body fails instead of filling memory.
 */
package com.welvarix.app.channels.standalone;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class SessionApi {
    /**
     * The session server's origin; routes below are appended to it.
     */
    private static final String ORIGIN = "https://api.fausto.example";
    /**
     * Sign-in and verify replies are small; 64 KiB is far above any real one.
     */
    private static final int REPLY_LIMIT = 65536;
    /**
     * Local part of up to 64 characters, then a domain of dot-joined labels ending in a letter-only
     * top-level label, for example "ana.souza+tv@fausto.example".
     */
    private static final Pattern EMAIL = Pattern.compile(
            "[a-z0-9._%+-]{1,64}@[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?(?:\\.[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?)*\\.[a-z]{2,24}");
    /**
     * Session tokens are opaque URL-safe text: 32 to 4096 characters of Base64url, JWT dots or
     * standard Base64 padding.
     */
    private static final Pattern TOKEN = Pattern.compile("[A-Za-z0-9._~+/=-]{32,4096}");

    private SessionApi() {}

    /**
     * One server reply: the HTTP status and its JSON body (an empty object when a non-200 reply
     * carries no JSON body).
     */
    static final class Reply {
        final int status;
        final JSONObject body;

        Reply(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }

        /**
         * The server's machine-readable "code" field, "" when absent.
         */
        String code() {
            return body.optString("code", "");
        }
    }

    /**
     * Expects the normalised form (trimmed, lower case) that normalizeEmail gives, so a stored
     * e-mail with upper-case letters or spaces is not accepted.
     */
    static boolean validEmail(String email) {
        return email != null && email.length() <= 254 && EMAIL.matcher(email).matches();
    }

    static boolean validToken(String token) {
        return token != null && TOKEN.matcher(token).matches();
    }

    /**
     * Null gives "", so the result can always be passed to validEmail.
     */
    static String normalizeEmail(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * The themes catalogue of the TV or the mobile layout.
     */
    static String themesRoute(boolean tv) {
        return "/api/themes?platform=" + (tv ? "tv" : "mobile");
    }

    /**
     * Reads a catalog endpoint with the session token. Only a 200 with a JSON object within
     * limitBytes is returned; any other status is an IOException.
     */
    static JSONObject catalog(String endpoint, String token, int limitBytes) throws IOException, JSONException {
        if (!validToken(token)) throw new IOException("Sessão inválida");
        HttpsURLConnection connection = open(endpoint, "GET");
        try {
            connection.setRequestProperty("Authorization", "Bearer " + token);
            int status = connection.getResponseCode();
            if (status != HttpsURLConnection.HTTP_OK) throw new IOException("HTTP " + status);
            return new JSONObject(read(connection.getInputStream(), limitBytes));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Asks the server who the token belongs to. The reply body carries authed, email,
     * accessExpiresAt and, for a refused token, a code or the blocked/expired flags.
     */
    static Reply verify(String token) throws IOException, JSONException {
        if (!validToken(token)) return new Reply(401, new JSONObject());
        HttpsURLConnection connection = open("/api/auth/me", "GET");
        try {
            connection.setRequestProperty("Authorization", "Bearer " + token);
            return reply(connection);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Signs in by e-mail. A 200 carries the new session "token" and the account's "email"; a
     * refused e-mail carries a code such as "account_not_found", "expired" or "app_blocked".
     */
    static Reply signIn(String email) throws IOException, JSONException {
        HttpsURLConnection connection = open("/api/auth/email", "POST");
        try {
            byte[] body = new JSONObject().put("email", email).toString().getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            return reply(connection);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The text shown for a temporary failure: a transport error (error set) or a reply the app
     * does not understand (error null).
     */
    static String unavailableMessage(Exception error) {
        if (error instanceof JSONException) return "O servidor respondeu de forma inesperada. Tente novamente em instantes.";
        if (error != null) return "Sem conexão com o servidor. Verifique a internet e tente novamente.";
        return "Não foi possível confirmar seu acesso agora. Tente novamente em instantes.";
    }

    private static HttpsURLConnection open(String route, String method) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(ORIGIN + route).openConnection();
        connection.setRequestMethod(method);
        // A redirect would leave the session server, so it is not followed.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(12000);
        connection.setRequestProperty("Accept", "application/json");
        return connection;
    }

    /**
     * A 200 must carry a JSON object, or JSONException is thrown; any other status keeps its body
     * when it is a JSON object and gets an empty one otherwise, so its status still decides.
     */
    private static Reply reply(HttpsURLConnection connection) throws IOException, JSONException {
        int status = connection.getResponseCode();
        InputStream stream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        String text = stream == null ? "" : read(stream, REPLY_LIMIT);
        if (status == HttpsURLConnection.HTTP_OK) return new Reply(status, new JSONObject(text));
        JSONObject body;
        try { body = new JSONObject(text); }
        catch (JSONException ignored) { body = new JSONObject(); }
        return new Reply(status, body);
    }

    private static String read(InputStream stream, int limit) throws IOException {
        try (InputStream input = stream) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            for (int count; (count = input.read(buffer)) != -1;) {
                // One byte past the limit is enough to refuse the reply.
                if (output.size() + count > limit) throw new IOException("Resposta grande demais");
                output.write(buffer, 0, count);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
