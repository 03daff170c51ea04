/*
 * Stands in for the two P2P provider login hosts the live channels log in to: the primary P2P
 * provider (p2p-provider.example, data providers-p2p.json) and the OTT+ provider
 * (ottplus-provider.example, data providers-ott.json). Each host signs in only the accounts in
 * its data: POST /v1/login (form username, password, device) gives a bearer token, or 401
 * invalid_credentials for an unknown user or wrong password, or 403 account_rejected for an
 * account whose status is "rejected"; an account with "sdkAuth" gets the native auth SDK values
 * it must be configured with. GET /v1/catalog gives the catalogue named by the account (tvbus://
 * sources, categories by channel position), and POST /v1/keys the peer keys for the token.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProviderHosts {
    static final String P2P_HOST = "p2p-provider.example";
    static final String OTT_HOST = "ottplus-provider.example";
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Issued bearer tokens: token to "host\nusername". */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    /** Status set by tests over the data's ("active" or "rejected"), keyed "host\nusername". */
    private static final Map<String, String> STATUS = new ConcurrentHashMap<>();

    private ProviderHosts() {}

    static void register() {
        provider(P2P_HOST, "providers-p2p.json");
        provider(OTT_HOST, "providers-ott.json");
    }

    /** Sets an account's status ("active" or "rejected") over what its data says. */
    public static void status(String host, String username, String status) {
        STATUS.put(host + "\n" + username, status);
    }

    private static void provider(String host, String dataFile) {
        StubServer.route(host, "/v1/login", ex -> login(ex, host, dataFile));
        StubServer.route(host, "/v1/catalog", ex -> catalog(ex, host, dataFile));
        StubServer.route(host, "/v1/keys", ex -> keys(ex, host, dataFile));
    }

    private static void login(HttpExchange ex, String host, String dataFile) throws Exception {
        if (!"POST".equals(ex.getRequestMethod())) { StubServer.json(ex, 405, error("method_not_allowed")); return; }
        Map<String, String> form = StubServer.form(ex);
        String username = form.getOrDefault("username", "");
        JSONObject account = account(StubServer.data(dataFile), username);
        if (account == null || !account.getString("password").equals(form.getOrDefault("password", ""))) {
            StubServer.json(ex, 401, error("invalid_credentials"));
            return;
        }
        String status = STATUS.getOrDefault(host + "\n" + username, account.optString("status", "active"));
        if (!"active".equals(status)) {
            StubServer.json(ex, 403, error("account_rejected"));
            return;
        }
        String token = hex(24);
        TOKENS.put(token, host + "\n" + username);
        JSONObject reply = new JSONObject()
                .put("token", token)
                .put("username", account.getString("username"))
                .put("domainSuffix", StubServer.data(dataFile).getString("domainSuffix"));
        if (account.optBoolean("sdkAuth")) {
            reply.put("sdkAuth", new JSONObject()
                    .put("serviceUri", "https://" + host + "/sdk/v1")
                    .put("httpIv", hex(16))
                    .put("apiIv", hex(16))
                    .put("apiKey", hex(32))
                    .put("fileId", hex(8)));
        }
        StubServer.json(ex, 200, reply);
    }

    private static void catalog(HttpExchange ex, String host, String dataFile) throws Exception {
        JSONObject data = StubServer.data(dataFile);
        JSONObject account = bearer(ex, host, data);
        if (account == null) { StubServer.json(ex, 401, error("invalid_token")); return; }
        StubServer.json(ex, 200, data.getJSONObject("catalogs").getJSONObject(account.getString("catalog")));
    }

    private static void keys(HttpExchange ex, String host, String dataFile) throws Exception {
        JSONObject data = StubServer.data(dataFile);
        JSONObject account = bearer(ex, host, data);
        if (account == null || !"POST".equals(ex.getRequestMethod())) {
            StubServer.json(ex, 401, error("invalid_token"));
            return;
        }
        // The user id is stable per account; peer id and session key are new for every session.
        String userId = sha256(host + ":" + account.getString("username")).substring(0, 16);
        StubServer.json(ex, 200, new JSONObject()
                .put("userId", userId)
                .put("peerId", hex(8))
                .put("sessionKey", hex(8))
                .put("mkBroker", data.optString("mkBroker", "")));
    }

    /** The account a live token of this host belongs to, or null. */
    private static JSONObject bearer(HttpExchange ex, String host, JSONObject data) throws Exception {
        String header = StubServer.header(ex, "Authorization");
        if (header == null || !header.startsWith("Bearer ")) return null;
        String owner = TOKENS.get(header.substring(7));
        if (owner == null || !owner.startsWith(host + "\n")) return null;
        String username = owner.substring(host.length() + 1);
        if (!"active".equals(STATUS.getOrDefault(owner, "active"))) return null;
        return account(data, username);
    }

    private static JSONObject account(JSONObject data, String username) throws Exception {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("username").equals(username)) return accounts.getJSONObject(i);
        }
        return null;
    }

    private static JSONObject error(String code) throws Exception {
        return new JSONObject().put("error", code);
    }

    private static String hex(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        StringBuilder out = new StringBuilder();
        for (byte b : value) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    private static String sha256(String value) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder();
        for (byte b : hash) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }
}
