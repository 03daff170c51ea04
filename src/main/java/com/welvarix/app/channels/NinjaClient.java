/*
 * Logs in to a P2P provider over HTTPS and returns the Session the TVBus engine is configured
 * with. Three requests against the provider's origin: POST /v1/login (form: username, password,
 * device) gives a bearer token, the effective username, the domain suffix and, for accounts the
 * provider runs through its native auth SDK, the sdkAuth values; GET /v1/catalog gives the raw
 * catalogue, handed to the catalogue preparation (when there is one) before the last step; POST
 * /v1/keys gives the peer keys and the mk broker. Any non-2xx reply becomes a LoginException with
 * the provider's status and error code.
 */
package com.welvarix.app.channels;

import android.content.Context;
import android.provider.Settings;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/** HTTPS login to a P2P provider. */
final class NinjaClient {
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build();

    private NinjaClient() {}

    /**
     * Runs the login on the calling thread. preparation may be null; when given, it is started
     * with the raw catalogue as soon as that arrives, so projection overlaps the keys request.
     */
    static Session login(String origin, Context context, String username, String password,
                         NinjaEventSink sink, P2SuitP2pLoginAdapter.CatalogPreparation preparation)
            throws IOException, JSONException {
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        JSONObject account = call(new Request.Builder().url(origin + "/v1/login")
                .post(new FormBody.Builder()
                        .add("username", username)
                        .add("password", password)
                        .add("device", device == null ? "" : device)
                        .build())
                .build());
        sink.accept("login");
        String token = account.getString("token");
        NinjaCatalog catalog = NinjaCatalog.parse(call(new Request.Builder()
                .url(origin + "/v1/catalog")
                .header("Authorization", "Bearer " + token)
                .get()
                .build()));
        sink.accept("catalog");
        if (preparation != null) preparation.start(catalog);
        JSONObject keys = call(new Request.Builder()
                .url(origin + "/v1/keys")
                .header("Authorization", "Bearer " + token)
                .post(RequestBody.create(new byte[0], null))
                .build());
        sink.accept("keys");
        JSONObject sdk = account.optJSONObject("sdkAuth");
        return new Session(
                catalog,
                sdk == null ? null : new SdkAuth(
                        sdk.getString("serviceUri"),
                        sdk.getString("httpIv"),
                        sdk.getString("apiIv"),
                        sdk.getString("apiKey"),
                        sdk.optString("packageName", ""),
                        sdk.getString("fileId")),
                account.optString("username", username),
                account.optString("domainSuffix", ""),
                new Keys(keys.getString("userId"), keys.getString("peerId"), keys.getString("sessionKey")),
                keys.optString("mkBroker", ""));
    }

    private static JSONObject call(Request request) throws IOException, JSONException {
        try (Response response = HTTP.newCall(request).execute()) {
            ResponseBody body = response.body();
            String text = body == null ? "" : body.string();
            if (!response.isSuccessful()) {
                String code = "";
                try { code = new JSONObject(text).optString("error", ""); }
                catch (JSONException ignored) {
                    // A reply that is not JSON keeps an empty code.
                }
                throw new LoginException(response.code(), code);
            }
            return new JSONObject(text);
        }
    }

    /** A provider's refusal: HTTP status and its error code ("" when the reply has none). */
    static final class LoginException extends IOException {
        final int status;
        final String code;

        LoginException(int status, String code) {
            super("P2P_LOGIN_" + status + (code.isEmpty() ? "" : ":" + code));
            this.status = status;
            this.code = code;
        }
    }

    /** Values the provider's native auth SDK is configured with; null when the login asks none. */
    static final class SdkAuth {
        final String serviceUri, httpIv, apiIv, apiKey, packageName, fileId;

        SdkAuth(String serviceUri, String httpIv, String apiIv, String apiKey,
                String packageName, String fileId) {
            this.serviceUri = serviceUri;
            this.httpIv = httpIv;
            this.apiIv = apiIv;
            this.apiKey = apiKey;
            this.packageName = packageName;
            this.fileId = fileId;
        }
    }

    static final class Keys {
        private final String userId, peerId, sessionKey;

        Keys(String userId, String peerId, String sessionKey) {
            this.userId = userId;
            this.peerId = peerId;
            this.sessionKey = sessionKey;
        }

        String userId() { return userId; }
        String peerId() { return peerId; }
        String sessionKey() { return sessionKey; }
    }

    /** What one login gives: the raw catalogue and everything the engine is configured with. */
    static final class Session {
        private final NinjaCatalog catalog;
        private final SdkAuth sdkAuth;
        private final String effectiveUsername, domainSuffix, mkBroker;
        private final Keys keys;

        Session(NinjaCatalog catalog, SdkAuth sdkAuth, String effectiveUsername,
                String domainSuffix, Keys keys, String mkBroker) {
            this.catalog = catalog;
            this.sdkAuth = sdkAuth;
            this.effectiveUsername = effectiveUsername;
            this.domainSuffix = domainSuffix;
            this.keys = keys;
            this.mkBroker = mkBroker;
        }

        NinjaCatalog catalog() { return catalog; }
        SdkAuth sdkAuth() { return sdkAuth; }
        String effectiveUsername() { return effectiveUsername; }
        String domainSuffix() { return domainSuffix; }
        Keys keys() { return keys; }
        String mkBroker() { return mkBroker; }
    }
}
